/*
 * Stand-in for the plain web servers the apps fetch media from: a download audio source's address
 * (GET <address>/<file>, for the scripture app's downloads and the builder's
 * -audio-download-missing-assets-source) and a radio station's stream URL. Serves the files under
 * <data>/files/ at http://127.0.0.1:<port>/files/<path> (GET and HEAD; 404 for what is not there).
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileService implements StandInServer.Service {

    private File mDir;

    @Override
    public void register(HttpServer server, File dataDir) {
        mDir = new File(dataDir, "files");
        server.createContext("/files/", this::serve);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(mDir, path);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (path.contains("..") || !file.isFile() || !(head || "GET".equals(exchange.getRequestMethod()))) {
            StandInServer.send(exchange, 404, "text/plain", ("Not found: " + path).getBytes());
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", AudioBibleService.contentType(file.getName()));
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.transferTo(out);
        }
        exchange.close();
    }
}
