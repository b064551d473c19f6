/*
 * Stand-in for the graph server, which can't be had here. GET /device/graph with
 * "Authorization: Bearer <key>" answers 200 application/json with the graph stored for that key,
 * the file <key>.json in the folder it is given, and 401 for a missing or unknown key. It prints
 * a line for each request. Run: java GraphServer.java <port> <folder>
 */
package com.dorriza.loremyr;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class GraphServer {
    private GraphServer() {}

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("graph server: http://127.0.0.1:" + args[0] + ", graphs in " + args[1]);
    }

    static HttpServer start(int port, Path graphs) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/device/graph", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            Path graph = key == null ? null : graphs.resolve(key + ".json");
            byte[] body = graph != null && Files.isRegularFile(graph) ? Files.readAllBytes(graph) : null;
            int code = body != null ? 200 : 401;
            System.out.println(exchange.getRequestMethod() + " /device/graph key " + key + ": " + code);
            if (body != null) exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, body != null ? body.length : -1);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
