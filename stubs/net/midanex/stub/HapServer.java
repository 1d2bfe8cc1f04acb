// Stand-in for the call engine's HAP servers (hap<n>.service.example), of which the engine asks, through the SDK's
// Rtcc.jni_getHap, at connect, the document of the user's platform: GET /v3/rtcc/mobile/<platform> is answered with
// a document whose <local addr="..."/> is the address the request came from (which the SDK keeps as the user's IP).
// Other requests are not found. The host serves it through the HTTPS route (stub/HttpsRoute).
package net.midanex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class HapServer implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().startsWith("/v3/rtcc/mobile/")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        final String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        final byte[] document = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<hap>\n  <local addr=\"" + address + "\"/>\n</hap>\n")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, document.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(document);
        }
    }
}
