// Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE (SOAP client library, not served by Maven Central).
package org.ksoap2.transport;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Posts a SOAP envelope to one URL over HttpURLConnection.
 */
public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * Sends the envelope with the SOAPAction header and the given HeaderProperty list, reads the
     * reply into the envelope and returns the reply headers as HeaderProperty (the status line
     * comes back with a null key). A 500 reply is read too, as it carries the soap:Fault.
     */
    public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException {
        byte[] request = envelope.write().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(request.length);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", soapAction);
            if (headers != null) {
                for (Object o : headers) {
                    HeaderProperty header = (HeaderProperty) o;
                    if (header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            int status = connection.getResponseCode();
            List<HeaderProperty> replyHeaders = new ArrayList<HeaderProperty>();
            for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
                for (String value : e.getValue()) {
                    replyHeaders.add(new HeaderProperty(e.getKey(), value));
                }
            }
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            try (InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream()) {
                envelope.parse(in);
            }
            return replyHeaders;
        } finally {
            connection.disconnect();
        }
    }
}
