/*
 * Stand-in for the game's score server, which is not to be had here: a small HTTP server in plain
 * Java that keeps the submitted scores in memory and answers the game's two calls.
 *   GET /backend/globalhighscore1.asp?game=G&series=S
 *       that game's scores, best first, each as "name-score~~", then "{" and their count
 *   GET /backend/submitscore1.asp?game=G&series=S&name=N&score=K
 *       stores the score and answers a short status text (400 when name or score is missing)
 * The game reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so
 * its URLs stay as written. Run: java stubs/ScoreServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    /** Scores by game and series, each kept best first. */
    private static final Map<String, List<Map<String, String>>> SCORES = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/backend/globalhighscore1.asp", exchange -> {
            Map<String, String> query = query(exchange);
            StringBuilder answer = new StringBuilder();
            List<Map<String, String>> list;
            synchronized (SCORES) {
                list = new ArrayList<>(SCORES.getOrDefault(query.get("game") + "/" + query.get("series"), List.of()));
            }
            for (Map<String, String> entry : list) {
                answer.append(entry.get("name")).append('-').append(entry.get("score")).append("~~");
            }
            reply(exchange, 200, answer.append('{').append(list.size()).toString());
        });
        server.createContext("/backend/submitscore1.asp", exchange -> {
            Map<String, String> query = query(exchange);
            String name = query.get("name");
            String score = query.get("score");
            if (name == null || name.isEmpty() || score == null || !score.matches("\\d+")) {
                reply(exchange, 400, "Bad submission");
                return;
            }
            synchronized (SCORES) {
                List<Map<String, String>> list = SCORES.computeIfAbsent(query.get("game") + "/" + query.get("series"),
                        key -> new ArrayList<>());
                int at = 0;
                while (at < list.size() && Long.parseLong(list.get(at).get("score")) >= Long.parseLong(score)) {
                    at++;
                }
                list.add(at, Map.of("name", name, "score", score));
                reply(exchange, 200, "Score " + score + " submitted, rank " + (at + 1));
            }
        });
        server.start();
        System.out.println("score server on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
