// Stand-in for ksoap2-android's org.ksoap2.SoapFault (SOAP client library, not served by Maven Central).
package org.ksoap2;

import java.io.IOException;

/**
 * A soap:Fault reply; thrown by SoapSerializationEnvelope.getResponse().
 */
public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
    }
}
