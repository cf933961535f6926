/*
 * Stand-in for the online contributions server (the Firebase functions project the dictionary
 * builder exports): GET <url>/health, which the builder's Contributions > Test calls, and
 * POST <url>/upload, where the dictionary app sends each package of contributions as a zip.
 * Its address is https://127.0.0.1:<port>/contributions (the code takes https only: start the
 * server with --https). Each zip received is kept as <data>/contributions/received/<time>-<n>.zip;
 * a body that is not a zip is refused (400).
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipInputStream;

public class ContributionsService implements StandInServer.Service {

    private final AtomicInteger mCount = new AtomicInteger();
    private File mReceivedDir;

    @Override
    public void register(HttpServer server, File dataDir) {
        mReceivedDir = new File(dataDir, "contributions/received");
        server.createContext("/contributions/health", this::health);
        server.createContext("/contributions/upload", this::upload);
    }

    private void health(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod()) && !"HEAD".equals(exchange.getRequestMethod())) {
            StandInServer.sendJson(exchange, 405, "{\"error\":\"method-not-allowed\"}");
            return;
        }
        StandInServer.sendJson(exchange, 200, "{\"status\":\"ok\",\"received\":" + AudioBibleService.listFiles(mReceivedDir).size() + "}");
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.sendJson(exchange, 405, "{\"error\":\"method-not-allowed\"}");
            return;
        }
        byte[] body = StandInServer.readBody(exchange);
        boolean zip;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(body))) {
            zip = in.getNextEntry() != null;
        }
        if (!zip) {
            StandInServer.sendJson(exchange, 400, "{\"error\":\"not-a-zip\"}");
            return;
        }
        mReceivedDir.mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-" + mCount.incrementAndGet() + ".zip";
        Files.write(new File(mReceivedDir, name).toPath(), body);
        System.out.println("Contribution package received: " + new File(mReceivedDir, name));
        StandInServer.sendJson(exchange, 200, "{\"status\":\"ok\",\"file\":\"" + name + "\"}");
    }
}
