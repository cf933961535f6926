/*
 * Stand-in for the connectivity check the apps' internet check asks (InternetCheck: GET
 * generate_204, online only on an empty 204 answer): GET /generate_204 answers 204 with no body
 * and Content-Length 0.
 * The apps reach it with the setting internet.check.url=http://127.0.0.1:<port>/generate_204.
 */
package standin.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

public class ConnectivityCheckService implements StandInServer.Service {

    @Override
    public void register(HttpServer server, File dataDir) {
        server.createContext("/generate_204", exchange -> {
            // the check asks for an empty 204 with its length given as 0, as the service answers
            exchange.getResponseHeaders().set("Content-Length", "0");
            StandInServer.send(exchange, 204, null, new byte[0]);
        });
    }
}
