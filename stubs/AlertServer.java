/*
 * Stands in for the app's alerts server, which is not part of this project: GET
 * /api/device/alerts?since=N with a bearer token. Start: java stubs/AlertServer.java PORT TOKEN FILE
 * FILE holds one alert a line, a JSON object with id, severity, kind, message and at (epoch ms); it
 * is read on each request.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlertServer {
    private static final Pattern AT = Pattern.compile("\"at\"\\s*:\\s*(-?\\d+)");
    private static final Pattern SINCE = Pattern.compile("(?:^|&)since=(-?\\d+)");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        System.out.println("Alerts server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Listens on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, String token, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/device/alerts", exchange -> {
            int code = 401;
            String body = "";
            if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                Matcher since = SINCE.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
                long after = since.find() ? Long.parseLong(since.group(1)) : 0L;
                StringJoiner alerts = new StringJoiner(",");
                for (String line : Files.readAllLines(file)) {
                    Matcher at = AT.matcher(line);
                    if (at.find() && Long.parseLong(at.group(1)) > after) alerts.add(line.trim());
                }
                code = 200;
                body = "{\"alerts\":[" + alerts + "],\"now\":" + System.currentTimeMillis() + "}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }
}
