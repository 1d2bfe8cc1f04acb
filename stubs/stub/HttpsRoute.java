// Stand-in for the way out to the outside HTTPS servers that the libraries call by fixed names (Facebook's Graph API,
// the call engine's HAP servers): the HTTPS proxy that the JVM's setting https.proxyHost/https.proxyPort points at.
// It accepts CONNECT only for the hosts a stand-in serves (serve), speaks TLS to the client with the certificate that
// scripts/https-keystore.sh makes (the keystore named by the setting https.route.keystore; the tests' JVM trusts its
// certificate), and hands each request to the handler of the host the request names. Every other host is refused.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HttpsRoute {

    private static final String PASSWORD = "stand-ins";

    private static final ThreadFactory DAEMONS = task -> {
        final Thread thread = new Thread(task, "https-route");
        thread.setDaemon(true);
        return thread;
    };

    private final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();
    private ServerSocket proxy;
    private HttpsServer server;

    /** Starts the proxy and the TLS server behind it on free ports of 127.0.0.1. */
    public HttpsRoute start() throws IOException {
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(DAEMONS));
        server.start();
        proxy = new ServerSocket(0, 50, loopback);
        DAEMONS.newThread(() -> {
            while (!proxy.isClosed()) {
                try {
                    final Socket client = proxy.accept();
                    DAEMONS.newThread(() -> tunnel(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        return this;
    }

    public int port() {
        return proxy.getLocalPort();
    }

    /** Requests for host (a name the certificate carries) reach handler from now on. */
    public void serve(String host, HttpHandler handler) {
        hosts.put(host.toLowerCase(Locale.ROOT), handler);
    }

    private static SSLContext tls() throws IOException {
        try (InputStream in = new FileInputStream(System.getProperty("https.route.keystore"))) {
            final KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD.toCharArray());
            final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, PASSWORD.toCharArray());
            final SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** CONNECT host:port for a served host joins the client to the TLS server; any other request is refused. */
    private void tunnel(Socket client) {
        try {
            final InputStream in = client.getInputStream();
            final OutputStream out = client.getOutputStream();
            final String[] request = head(in).split(" ");
            // Any request other than CONNECT is refused. A JVM only sends CONNECT to an
            // https.proxyHost proxy, so plain proxied requests never reach here.
            final String authority = request.length > 1 && request[0].equals("CONNECT") ? request[1] : "";
            // The port in the CONNECT target is dropped. Unlike a real proxy, which opens the port
            // it is asked for, every served host reaches the one local TLS server whatever port
            // the client named.
            final String host = authority.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            if (!hosts.containsKey(host)) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                client.close();
                return;
            }
            final Socket target = new Socket(server.getAddress().getAddress(), server.getAddress().getPort());
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            DAEMONS.newThread(() -> pipe(target, client)).start();
            pipe(client, target);
        } catch (IOException e) {
            close(client);
        }
    }

    /** The request line of the proxy request; its headers are read and dropped. */
    private static String head(InputStream in) throws IOException {
        final ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b, ended = 0;                  // how much of the blank line's "\r\n\r\n" has been read
        while (ended < 4 && (b = in.read()) != -1) {
            head.write(b);
            ended = b == "\r\n\r\n".charAt(ended) ? ended + 1 : b == '\r' ? 1 : 0;
        }
        return head.toString(StandardCharsets.US_ASCII.name()).split("\r\n", 2)[0];
    }

    private static void pipe(Socket from, Socket to) {
        final byte[] buffer = new byte[8192];
        try {
            final InputStream in = from.getInputStream();
            final OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the other side closed the tunnel
        }
        close(from);
        close(to);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        final String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        final HttpHandler handler = hosts.get(host);
        if (handler != null) {
            handler.handle(exchange);
            return;
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

}
