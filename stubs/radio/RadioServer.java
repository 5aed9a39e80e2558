/*
 * Stand-in for the station's stream server and Centova Cast panel: /stream is silence at 128 kbit/s;
 * streaminfo.get, the line "Artist - Title" of the playlist on air, the next every few seconds.
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;

public class RadioServer {
    public final AtomicInteger listeners = new AtomicInteger();
    public final String url;
    private final List<String> playlist;
    private final int seconds;
    private final long start = System.currentTimeMillis();
    private final HttpServer server;

    public RadioServer(String playlistFile, int port, int seconds) throws IOException {
        playlist = Files.readAllLines(Paths.get(playlistFile));
        this.seconds = seconds;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/stream", this::stream);
        server.createContext("/rpc/station/streaminfo.get", this::info);
        server.createContext("/art/", this::art);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new RadioServer(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2])).url);
    }

    public void stop() {
        server.stop(0);
    }

    private static OutputStream answer(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, 0);
        return exchange.getResponseBody();
    }

    private void stream(HttpExchange exchange) throws IOException {
        listeners.incrementAndGet();
        try (OutputStream out = answer(exchange)) {
            while (true) {
                out.write(new byte[4000]);
                out.flush();
                LockSupport.parkNanos(250_000_000);
            }
        } finally {
            listeners.decrementAndGet();
        }
    }

    private void info(HttpExchange exchange) throws IOException {
        int track = (int) ((System.currentTimeMillis() - start) / 1000 / seconds % playlist.size());
        String[] line = playlist.get(track).replace("\\", "\\\\").replace("\"", "\\\"").split(" - ", 2);
        String art = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/art/" + track + ".png";
        try (OutputStream out = answer(exchange)) {
            out.write(("{\"type\":\"result\",\"data\":[{\"track\":{\"artist\":\"" + line[0] + "\",\"title\":\""
                    + line[1] + "\",\"imageurl\":\"" + art + "\"}}]}").getBytes("UTF-8"));
        }
    }

    private void art(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int rgb = Color.HSBtoRGB(Integer.parseInt(path.substring(5, path.length() - 4)) / (float) playlist.size(), 0.7f, 0.9f);
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        try (OutputStream out = answer(exchange)) {
            ImageIO.write(image, "png", out);
        }
    }
}
