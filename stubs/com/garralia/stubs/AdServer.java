/*
 * Reads the data file once in the constructor, so later edits to it are not served; a single root
 * context sends every path to one handler, which picks its answer by request method alone, and an
 * absent app_name matches only apps whose "app" is empty.
 */
package com.garralia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/*
 * Stand-in for the app's ad-settings server, which can not be had here. It serves, from the data
 * file it is given (stubs/data/ads.json), the ad settings on GET and, on a form POST with
 * app_name, the app ad entries of that app. It listens on 127.0.0.1.
 */
public class AdServer {
    private final HttpServer server;
    private final JSONObject data;

    public AdServer(int port, String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] bytes;
        try {
            bytes = answer(exchange).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String answer(HttpExchange exchange) throws Exception {
        if ("POST".equals(exchange.getRequestMethod())) {
            String appName = "";
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && kv[0].equals("app_name")) {
                    appName = URLDecoder.decode(kv[1], "UTF-8");
                }
            }
            JSONArray found = new JSONArray();
            JSONArray apps = data.getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                if (apps.getJSONObject(i).getString("app").equals(appName)) {
                    found.put(apps.getJSONObject(i));
                }
            }
            return new JSONObject().put("get_ad_data", found).toString();
        }
        return new JSONObject().put("response_code", "1").put("ads", data.getJSONObject("ads")).toString();
    }

    /** Starts the server on the port and data file given (defaults: 8765, stubs/data/ads.json). */
    public static void main(String[] args) throws Exception {
        AdServer server = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                args.length > 1 ? args[1] : "stubs/data/ads.json");
        System.out.println("ad-settings stand-in on 127.0.0.1:" + server.port());
    }
}
