/*
 * Stand-in for the remote art (cartoon) service that PBEArtActivity talks to, which cannot be had.
 * A small HTTP server on 127.0.0.1 (JDK HttpServer, images through javax.imageio) that does the
 * real work: it lists its effects, takes a multipart upload of a Base64 image, applies the chosen
 * effect, stores the result and serves it at the link it returns.
 *   GET  /art/effects           -> {"responseCode":"1","artEffects":[{"id":..,"artValue":..},..]}
 *   POST /art/<artValue>/apply  (form field "image": Base64 JPEG/PNG) -> {"link":"<name>.png"}
 *   GET  /art/output/<name>.png -> the stored result
 * Start: java -cp target/classes com.garralia.stubs.ArtServer [port]  (default 8089, the port in
 * res/raw/remote_config.properties); tests start it in-process with port 0 (a free port).
 */
package com.garralia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class ArtServer {
    /** id and art value of each effect; the app looks up a thumbnail drawable named after the value. */
    public static final String[][] EFFECTS = {{"1", "cartoon"}, {"2", "pencil-sketch"}, {"3", "mono"}};

    private final HttpServer server;
    private final Map<String, byte[]> results = new ConcurrentHashMap<>();

    public ArtServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/art/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ArtServer artServer = new ArtServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Art service stand-in on http://127.0.0.1:" + artServer.getPort() + "/art/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/art/".length()).split("/");
        try {
            if (path.length == 1 && path[0].equals("effects")) {
                StringBuilder json = new StringBuilder("{\"responseCode\":\"1\",\"artEffects\":[");
                for (int i = 0; i < EFFECTS.length; i++)
                    json.append(i > 0 ? "," : "").append("{\"id\":\"").append(EFFECTS[i][0])
                            .append("\",\"artValue\":\"").append(EFFECTS[i][1]).append("\"}");
                send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.length == 2 && path[0].equals("output") && results.containsKey(path[1])) {
                send(exchange, 200, "image/png", results.get(path[1]));
            } else if (path.length == 2 && path[1].equals("apply") && exchange.getRequestMethod().equals("POST")) {
                String image = formField(exchange, "image");
                BufferedImage source = image == null ? null
                        : ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(image)));
                if (source == null) {
                    send(exchange, 400, "application/json", "{\"error\":\"no image\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                BufferedImage result = applyEffect(path[0], source);
                if (result == null) {
                    send(exchange, 404, "application/json", "{\"error\":\"unknown effect\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(result, "png", png);
                String name = UUID.randomUUID() + ".png";
                results.put(name, png.toByteArray());
                send(exchange, 200, "application/json", ("{\"link\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The text of one field of a multipart/form-data body, or null. */
    private static String formField(HttpExchange exchange, String name) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0)
            return null;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + type.substring(at + "boundary=".length()).replace("\"", ""))) {
            int split = part.indexOf("\r\n\r\n");
            if (split > 0 && part.substring(0, split).contains("name=\"" + name + "\"")) {
                String value = part.substring(split + 4);
                return value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
            }
        }
        return null;
    }

    /** The styled copy of source, or null for an unknown effect. */
    static BufferedImage applyEffect(String effect, BufferedImage source) {
        int w = source.getWidth(), h = source.getHeight();
        int[] grey = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = source.getRGB(x, y);
                grey[y * w + x] = (((c >> 16) & 255) * 299 + ((c >> 8) & 255) * 587 + (c & 255) * 114) / 1000;
            }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = source.getRGB(x, y), g = grey[y * w + x], edge = edge(grey, w, h, x, y);
                int r, gr, b;
                switch (effect) {
                    case "cartoon": // colours cut to 4 levels, strong edges inked black
                        r = posterize((c >> 16) & 255);
                        gr = posterize((c >> 8) & 255);
                        b = posterize(c & 255);
                        if (edge > 96)
                            r = gr = b = 0;
                        break;
                    case "pencil-sketch": // dark strokes along the edges on white paper
                        r = gr = b = Math.max(0, 255 - edge * 2);
                        break;
                    case "mono":
                        r = gr = b = g;
                        break;
                    default:
                        return null;
                }
                out.setRGB(x, y, (r << 16) | (gr << 8) | b);
            }
        return out;
    }

    private static int posterize(int v) {
        return Math.min(255, v / 64 * 85);
    }

    /** Sobel gradient magnitude of the grey image at x, y (edges clamped). */
    private static int edge(int[] grey, int w, int h, int x, int y) {
        int[] p = new int[9];
        for (int j = -1; j <= 1; j++)
            for (int i = -1; i <= 1; i++)
                p[(j + 1) * 3 + i + 1] = grey[Math.min(h - 1, Math.max(0, y + j)) * w + Math.min(w - 1, Math.max(0, x + i))];
        int gx = p[2] + 2 * p[5] + p[8] - p[0] - 2 * p[3] - p[6];
        int gy = p[6] + 2 * p[7] + p[8] - p[0] - 2 * p[1] - p[2];
        return (int) Math.min(255, Math.sqrt(gx * gx + gy * gy) / 4);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
