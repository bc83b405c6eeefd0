/*
 * Listens on a free loopback port chosen at start, so baseUrl and port are read from the bound
 * address. The answer status is read before the body and applies only to POSTs. A /resolve name
 * missing from the table gets Status 3 with no Answer, and any other request gets 404.
 */
package com.ralvitix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the event collector, the push event server and a DNS-over-HTTPS resolver, on
 * loopback. A POST's body is un-gzipped when gzipped; its path, headers and JSON are printed and
 * kept in {@link #received}, and the answer is 200. GET /resolve?name=H answers in the JSON DNS
 * form from the name=address table given at start.
 */
public class StandInServer {

    /** One POST as it arrived. */
    public static class Receipt {
        public final String path;
        public final Map<String, String> headers;
        public final String json;
        public final boolean gzipped;

        Receipt(String path, Map<String, String> headers, String json, boolean gzipped) {
            this.path = path;
            this.headers = headers;
            this.json = json;
            this.gzipped = gzipped;
        }

        @Override
        public String toString() {
            return "POST " + path + "\n" + headers + "\n" + json;
        }
    }

    public final BlockingQueue<Receipt> received = new LinkedBlockingQueue<>();
    private final Map<String, String> table;
    private final HttpServer server;
    private volatile int status = 200;

    public StandInServer(Map<String, String> table) throws IOException {
        this.table = table;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The status that later POSTs are answered with. */
    public void answerWith(int status) {
        this.status = status;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        if ("POST".equals(exchange.getRequestMethod())) {
            int answer = status;
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean gzipped = body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b;
            if (gzipped) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                    body = in.readAllBytes();
                }
            }
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey(), String.join(",", header.getValue()));
            }
            Receipt receipt = new Receipt(uri.getPath(), headers, new String(body, StandardCharsets.UTF_8), gzipped);
            System.out.println("[stand-in] " + receipt);
            received.add(receipt);
            send(exchange, answer, "{}");
        } else if ("/resolve".equals(uri.getPath()) && uri.getQuery() != null && uri.getQuery().startsWith("name=")) {
            String name = uri.getQuery().substring("name=".length());
            String address = table.get(name);
            send(exchange, 200, address == null ? "{\"Status\":3}"
                    : "{\"Status\":0,\"Answer\":[{\"name\":\"" + name + ".\",\"type\":1,\"TTL\":60,\"data\":\"" + address + "\"}]}");
        } else {
            send(exchange, 404, "{}");
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
