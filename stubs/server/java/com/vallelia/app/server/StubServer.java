/*
 * Stand-in for the app's server, which can't be had here. It replaces the three addresses the app
 * posts to through RequestTask: signup (SignupActivity), login (LoginActivity) and error reports
 * (SetOrderActivity, Scheduler). Accounts live in memory as long as it runs.
 * Start it alone:   java stubs/server/java/com/vallelia/app/server/StubServer.java PORT   (0 = a free port)
 * and point the app at it with -Dvallelia.server=http://127.0.0.1:PORT/api/
 * Tests start it in-process: StubServer.start(0), port(), stop().
 */
package com.vallelia.app.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    /** One registered account, keyed by its email. */
    static class Account {
        String email, password, viewName, language, portalID, deviceID, token;
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final List<String> errors = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The Errors values received by sendError, oldest first. */
    public List<String> errors() {
        return new ArrayList<>(errors);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "{}");
            return;
        }
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        switch (path) {
            case "/api/signup": reply(ex, 200, signup(form)); break;
            case "/api/login": reply(ex, 200, login(form)); break;
            case "/api/sendError":
                String report = form.getOrDefault("Errors", "");
                errors.add(report);
                System.out.println("sendError: " + report);
                reply(ex, 200, "{}");
                break;
            default: reply(ex, 404, "{}");
        }
    }

    private synchronized String signup(Map<String, String> form) {
        Account a = new Account();
        a.email = form.getOrDefault("email", "");
        a.password = form.getOrDefault("password", "");
        a.viewName = form.getOrDefault("viewName", "");
        a.language = form.getOrDefault("language", "");
        a.portalID = form.getOrDefault("portalID", "");
        a.deviceID = form.getOrDefault("deviceID", "");
        List<String> messages = new ArrayList<>();
        if (a.email.isEmpty()) messages.add("Please enter an email address.");
        if (a.password.isEmpty()) messages.add("Please enter a password.");
        if (a.viewName.isEmpty()) messages.add("Please enter your name.");
        if (!a.email.isEmpty() && accounts.containsKey(a.email)) messages.add("The email " + a.email + " is already taken.");
        if (!messages.isEmpty()) return error(messages);
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        a.token = token.toString();
        accounts.put(a.email, a);
        return "{\"token\":" + quote(a.token) + "}";
    }

    private String login(Map<String, String> form) {
        Account a = accounts.get(form.getOrDefault("user", ""));
        if (a == null || !a.password.equals(form.getOrDefault("password", ""))) {
            return error(Collections.singletonList("Wrong email or password."));
        }
        return "{\"token\":" + quote(a.token) + "}";
    }

    private static String error(List<String> messages) {
        StringBuilder sb = new StringBuilder("{\"error\":true,\"errors\":[");
        for (int i = 0; i < messages.size(); i++) sb.append(i > 0 ? "," : "").append(quote(messages.get(i)));
        return sb.append("]}").toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server listening on http://127.0.0.1:" + s.port() + "/api/");
    }
}
