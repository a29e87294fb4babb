/*
 * Stand-in for the maker's update center, which can't be had here. It serves the patch files of a
 * folder, each named <internalVersion>-<productVersion>.zip (e.g. 1021-1.0.3.zip), at any path:
 * GET answers the header Version = the highest internal version in the folder; POST with the query
 * parameter version lower than that answers 200 with the headers Version, ProductVersion, PatchMD5
 * (MD5 hex of the file) and the file as body, otherwise 304.
 *
 * Run: java -cp target/classes com.dalrabex.stubs.UpdateCenterStub <port> <folder>
 */
package com.dalrabex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UpdateCenterStub {
    private final HttpServer server;
    private final Path folder;

    public UpdateCenterStub(int port, Path folder) throws IOException {
        this.folder = folder;
        this.server = HttpServer.create(new InetSocketAddress(port), 0);
        this.server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: UpdateCenterStub <port> <folder>");
            System.exit(2);
        }
        new UpdateCenterStub(Integer.parseInt(args[0]), Paths.get(args[1])).start();
        System.out.println("Update center stand-in on port " + args[0] + ", patches from " + args[1]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The MD5 hex sent as PatchMD5. */
    protected String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Path latest = null;
            long latestVersion = 0;
            try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*-*.zip")) {
                for (Path file : files) {
                    String name = file.getFileName().toString();
                    long internal = Long.parseLong(name.substring(0, name.indexOf('-')));
                    if (latest == null || internal > latestVersion) {
                        latest = file;
                        latestVersion = internal;
                    }
                }
            }
            exchange.getResponseHeaders().set("Version", Long.toString(latestVersion));
            if ("GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            String version = query(exchange, "version");
            if (latest == null || version == null || Long.parseLong(version) >= latestVersion) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            String name = latest.getFileName().toString();
            byte[] content = Files.readAllBytes(latest);
            exchange.getResponseHeaders().set("ProductVersion", name.substring(name.indexOf('-') + 1, name.length() - ".zip".length()));
            exchange.getResponseHeaders().set("PatchMD5", md5(content));
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(content);
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }
}
