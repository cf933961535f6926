/*
 * Stand-in for the outside web services the programs call (these machines reach none of them).
 * One small server on the JDK's com.sun.net.httpserver: each service is a handler class of this
 * package that answers from the files under its folder of the data folder and from what it is sent.
 *
 *   java -cp stubs/target/classes standin.server.StandInServer [--port N] [--data DIR] [--https]
 *
 * --https serves over TLS with a self-signed certificate made at start; the truststore is written
 * to <data>/standin-truststore.p12 (password "changeit"), for -Djavax.net.ssl.trustStore.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

public class StandInServer {

    /** A service: registers its contexts on the server, keeping its files under dataDir. */
    public interface Service {
        void register(HttpServer server, File dataDir);
    }

    /** The services this server answers for; each adds its own line. */
    static Service[] services() {
        return new Service[] {
            new AIChatService(),
            new AudioBibleService(),
            new ContributionsService(),
            new FileService(),
            new StudyResourcesService(),
            new ArclightService(),
            new PublishingService(),
            new DownloadService(),
            new ScriptureEarthService(),
            new ConnectivityCheckService(),
            new YouVersionService(),
        };
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        File data = new File("standin-data");
        boolean https = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--data": data = new File(args[++i]); break;
                case "--https": https = true; break;
                default: throw new IllegalArgumentException("Unknown argument: " + args[i]);
            }
        }
        HttpServer server = start(port, data, https);
        System.out.println("Stand-in server on " + (https ? "https" : "http") + "://127.0.0.1:"
                + server.getAddress().getPort() + "/ data " + data.getAbsolutePath());
    }

    /** Starts the server on the loopback address (port 0: a free port). */
    public static HttpServer start(int port, File dataDir, boolean https) throws Exception {
        dataDir.mkdirs();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (https) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(dataDir)));
            server = httpsServer;
        }
        else {
            server = HttpServer.create(address, 0);
        }
        for (Service service : services()) {
            try {
                service.register(server, dataDir);
            }
            catch (NoClassDefFoundError e) {
                // an optional library of this module (the Android apps' class path lacks them)
                System.out.println("Stand-in left out, " + e.getMessage() + " not on the class path: "
                        + service.getClass().getSimpleName());
            }
        }
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** A key made with the JDK's keytool at first start, kept in the data folder. */
    private static SSLContext sslContext(File dataDir) throws Exception {
        char[] password = "changeit".toCharArray();
        File keyStoreFile = new File(dataDir, "standin-keystore.p12");
        File trustStoreFile = new File(dataDir, "standin-truststore.p12");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        if (!keyStoreFile.exists()) {
            run(keytool, "-genkeypair", "-keystore", keyStoreFile.getPath(), "-storetype", "PKCS12",
                    "-storepass", "changeit", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1");
            File cert = new File(dataDir, "standin.cer");
            run(keytool, "-exportcert", "-keystore", keyStoreFile.getPath(), "-storepass", "changeit",
                    "-alias", "standin", "-file", cert.getPath());
            trustStoreFile.delete();
            run(keytool, "-importcert", "-noprompt", "-keystore", trustStoreFile.getPath(),
                    "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "standin",
                    "-file", cert.getPath());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + output);
        }
    }

    // Helpers for the handlers

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
