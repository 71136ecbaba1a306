/*
 * Stand-in for the Gardevex game server's presence endpoint (not rebuilt): a loopback HTTP server
 * answering POST /game/v1/presence with 200 when the Bearer token is the one it was started with,
 * 401 otherwise, and printing each body it gets (the position, when one is sent).
 * Start: java stubs/PresenceServer.java <port> <token>
 */
package com.gardevex;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PresenceServer {
    /** Each body received with the right token, in order. */
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    public final HttpServer server;

    public static void main(String[] args) throws IOException {
        PresenceServer presence = new PresenceServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Presence server at http://127.0.0.1:" + presence.server.getAddress().getPort());
    }

    /** Starts on loopback; port 0 picks a free one. */
    public PresenceServer(int port, String token) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/game/v1/presence", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean known = "POST".equals(exchange.getRequestMethod())
                && ("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"));
            System.out.println((known ? "200 " : "401 ") + body);
            if (known) bodies.add(body);
            exchange.sendResponseHeaders(known ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
    }
}
