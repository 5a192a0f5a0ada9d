/*
 * Stand-in for the artwork server, which can't be had here. It serves cover images from a folder:
 * a request is answered with the file named after the 8 lower-case hex digits that one segment of
 * its path carries. The app reaches it through the JVM's proxy settings.
 *
 * java -cp target/classes artwork.ArtworkServer <port> <cover folder>
 */
package artwork;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class ArtworkServer {
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String key = "?";
            for (String segment : exchange.getRequestURI().getPath().split("/")) {
                if (segment.matches("[0-9a-f]{8}")) {
                    key = segment;
                }
            }
            try {
                answer(exchange, key.equals("?") ? null : new File(folder, key));
            } finally {
                exchange.close();
                System.out.println("cover " + key + ": " + exchange.getResponseCode());
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File cover) throws IOException {
        if (cover == null || !cover.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        // HTTP dates have whole seconds
        long modified = cover.lastModified() / 1000 * 1000;
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null) {
            try {
                if (ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified) {
                    exchange.sendResponseHeaders(304, -1);
                    return;
                }
            } catch (DateTimeParseException e) {
                // an unreadable date asks for the file
            }
        }
        byte[] data = Files.readAllBytes(cover.toPath());
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(modified), ZoneOffset.UTC)));
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Artwork server on 127.0.0.1:" + args[0] + " serving " + args[1]);
    }
}
