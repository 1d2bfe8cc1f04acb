// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope (SOAP client library, not served by Maven Central).
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

/**
 * A SOAP envelope: bodyOut is the request written by write(), bodyIn the reply body element (or a
 * SoapFault) read by parse().
 */
public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** Returns the whole request document. */
    public abstract String write();

    /** Reads a reply document into bodyIn. */
    public abstract void parse(InputStream in) throws IOException;
}
