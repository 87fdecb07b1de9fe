package com.peldevia.melodies.watermelodies.streesrelief;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/**
 * An HTTP server on 127.0.0.1 for the web lists, tracks and status pages that the tests fetch.
 * As the proxy of the JVM's web requests, it also answers for the web addresses that the app names.
 */
final class LocalServer {

    private final HttpServer server;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /**
     * Answer requests for the path with the body, of that content type.
     *
     * @return the address of the path on this server.
     */
    String serve(String path, String type, Supplier<String> body) {
        server.createContext(path, exchange -> {
            // The supplier runs on each request, not at serve() time, so a test can record app
            // state at the moment of the fetch.
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length is the byte count of the UTF-8 body, which can differ from the string's
            // char count.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Only the plain-HTTP proxy is set. Contexts match on the path alone, so a proxied request for
     * any host with a served path gets this server's body.
     */
    void proxyTheWeb() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    void stop() {
        // The proxy properties are cleared so later tests connect directly again.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
