// Stand-in for ksoap2-android's org.ksoap2.HeaderProperty (SOAP client library, not served by Maven Central).
package org.ksoap2;

/**
 * One HTTP header line, sent with a request or returned from one.
 */
public class HeaderProperty {
    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
