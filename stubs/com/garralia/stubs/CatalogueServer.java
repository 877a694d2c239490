/*
 * Stand-in for the online catalogue of other apps that code/ccMActivity's exit dialog reads, which
 * cannot be had. A small HTTP server on 127.0.0.1 (JDK HttpServer) that serves the catalogue JSON
 * file it is given and the icon files that catalogue lists, taken from the catalogue's folder:
 *   GET /playstore/json_file_my_app.php?id=..  -> the catalogue file, as it is on disk
 *   GET /icons/<name>                          -> <catalogue folder>/<name>, when the catalogue names /icons/<name>
 * The catalogue is read at each request, so it may be written after the server has started.
 * Start: java -cp target/classes com.garralia.stubs.CatalogueServer catalogue.json [port]  (default 80,
 * the port of the app's catalogue URL; point that host at 127.0.0.1 to try it); tests start it
 * in-process with port 0 (a free port) and set the activity's url field to it.
 */
package com.garralia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CatalogueServer {
    public static final String CATALOGUE_PATH = "/playstore/json_file_my_app.php";

    private final File catalogue;
    private final HttpServer server;

    public CatalogueServer(File catalogue, int port) throws IOException {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        CatalogueServer catalogueServer = new CatalogueServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
        System.out.println("Catalogue stand-in on http://127.0.0.1:" + catalogueServer.getPort() + CATALOGUE_PATH);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The catalogue's address on this server, for the app's url field. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + CATALOGUE_PATH + "?id=63";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String listed = catalogue.isFile() ? new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8) : null;
        if (listed == null) {
            send(exchange, 404, "text/plain", "no catalogue".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals(CATALOGUE_PATH)) {
            send(exchange, 200, "application/json", listed.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/icons/") && path.indexOf('/', "/icons/".length()) < 0 && listed.contains(path + "\"")) {
            File icon = new File(catalogue.getAbsoluteFile().getParentFile(), path.substring("/icons/".length()));
            if (icon.isFile()) {
                send(exchange, 200, "image/png", Files.readAllBytes(icon.toPath()));
            } else {
                send(exchange, 404, "text/plain", "no icon".getBytes(StandardCharsets.UTF_8));
            }
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
