/*
 * Stand-in for the licence validation server named by the JAD's AMAMRCVerifyURL.
 * The real server can't be had here. This one listens on 127.0.0.1 and refuses every request:
 * it answers 403 with a body that carries no validation code, so MrcValidator never reads a grant.
 *
 * Run: java stubs/LicenceServer.java [port]   (default port 8089)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LicenceServer implements HttpHandler {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new LicenceServer());
        server.start();
        System.out.println("licence stand-in refusing on http://127.0.0.1:" + port + "/");
    }

    public void handle(HttpExchange exchange) throws IOException {
        System.out.println("refused " + exchange.getRequestURI());
        byte[] body = "refused".getBytes("US-ASCII");
        exchange.sendResponseHeaders(403, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
