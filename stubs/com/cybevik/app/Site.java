/*
 * STAND-IN, for tests only: the web sites that the app talks to (the CybeVik site with its update
 * feed and apks, and the schools' sites with their alerts.json), which can't be reached here.
 * An HTTP server on this machine serves the files of a folder that the caller fills, under
 * <folder>/<host>/<path>, with their Content-Length, and 404 for a missing file. In the test JVM
 * every https address is routed to it, so the app's own URLs stay as they are; the port that
 * points them here is the "site.port" system property.
 */
package com.cybevik.app;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

final class Site {

    final File root;
    private final HttpServer server;

    Site(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            File f = new File(root, x.getRequestURI().getPath());
            if (!f.isFile()) {
                x.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(f.toPath());
                x.sendResponseHeaders(200, body.length);
                x.getResponseBody().write(body);
            }
            x.close();
        });
        server.start();
        System.setProperty("site.port", "" + server.getAddress().getPort());
        // The factory can be set once per JVM, and each Robolectric sandbox loads this class anew.
        if (System.getProperty("site.routed") == null) {
            System.setProperty("site.routed", "yes");
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger("site.port"),
                            "/" + u.getHost() + u.getFile()).openConnection();
                }
            });
        }
    }

    /** Writes a file that the site then serves at https://host/path. */
    File put(String hostAndPath, byte[] body) throws IOException {
        File f = new File(root, hostAndPath);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body);
        return f;
    }

    void stop() { server.stop(0); }
}
