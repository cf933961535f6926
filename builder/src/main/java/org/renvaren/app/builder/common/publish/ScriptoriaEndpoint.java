/*
 * Obtains an access token through a browser login that uses a verifier and SHA-256 challenge pair.
 * requestToken sends a HEAD probe to choose between the V2 flow, on the publishing website, and
 * the V1 flow, on a separate authorize URL. Either flow opens the browser, then runs a worker that
 * waits on loopback port 9094 for one redirect carrying a code. On the event thread, the code and
 * the stored verifier are POSTed for a token, which is kept in mToken, and then the caller's
 * Runnable runs. mCodeVerifier and mCallback are shared between the request and the later
 * exchange, so a new request replaces both.
 */
package org.renvaren.app.builder.common.publish;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingWorker;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.HttpUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ScriptoriaEndpoint {

    private static final String OAUTH2_ENDPOINT = "/oauth2";
    /**
     * The port here must match the 9094 that both callback workers bind, or the browser redirect
     * would reach no listener.
     */
    private static final String AUTH0_REDIRECT_URI = "http://localhost:9094/oauth2";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private AppPublishing mAppPublishing;

    /**
     * Generated per request and kept until the code exchange, which must send the same verifier
     * whose hash went out as the challenge.
     */
    private String mCodeVerifier;
    /**
     * Stays null until an exchange succeeds, and a failed exchange leaves the previous value in
     * place.
     */
    private ScriptoriaToken mToken;
    /**
     * Runs on the event thread after the redirect is processed, whether or not a token was
     * obtained, so the callback must check getToken().
     */
    private Runnable mCallback;

    public ScriptoriaEndpoint(AppPublishing appPublishing) {
        mAppPublishing = appPublishing;
    }

    /**
     * isV2Available makes a blocking network call on the calling thread, which can take up to 30
     * seconds to connect plus 30 to read.
     */
    public void requestToken(Runnable callback) {
        if (isV2Available()) {
            requestV2Token(callback);
        } else {
            requestV1Token(callback);
        }
    }

    public boolean isV2Available() {
        String ScriptoriaAuthUrl = String.format("%s/api/auth/token", mAppPublishing.getScriptoriaWebsite());
        boolean result = false;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder().url(ScriptoriaAuthUrl).head().build();
            Response response = client.newCall(request).execute();
            // Any non-2xx reply, or any exception such as a connection failure, leaves result
            // false, which selects the V1 flow.
            result = response.isSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public void requestV2Token(Runnable callback) {
        mCallback = callback;

        mCodeVerifier = code_verifier();
        try {
            // Here the redirect URI is URL-encoded, while the challenge is base64url and needs no
            // encoding.
            String scriptoriaAuthUrl = String.format("%s/api/auth/token?challenge=%s&redirect_uri=%s",
                    mAppPublishing.getScriptoriaWebsite(),
                    code_challenge(mCodeVerifier),
                    URLEncoder.encode(AUTH0_REDIRECT_URI, "UTF-8"));
            FileUtils.viewWebsite(scriptoriaAuthUrl);

            // The listener starts only after the browser is launched. A redirect arriving before
            // accept() is still queued in the socket backlog once the port is bound.
            ScriptoriaCallbackWorker worker = new ScriptoriaCallbackWorker();
            worker.execute();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void requestV1Token(Runnable callback) {
        mCallback = callback;

        mCodeVerifier = code_verifier();
        try {
            // S256 tells the server that the challenge is the SHA-256 digest computed by
            // code_challenge. Audience, scope and client ID are URL-encoded.
            String auth0Url = String.format("%s/authorize?audience=%s&&scope=%s&response_type=code&client_id=%s&code_challenge=%s&code_challenge_method=S256&redirect_uri=%s",
                    mAppPublishing.getScriptoriaAuth0Url(),
                    URLEncoder.encode(mAppPublishing.getScriptoriaAudience(), "UTF-8"),
                    URLEncoder.encode("openid profile email", "UTF-8"),
                    URLEncoder.encode(mAppPublishing.getScriptoriaClientId(), "UTF-8"),
                    code_challenge(mCodeVerifier),
                    AUTH0_REDIRECT_URI);
            FileUtils.viewWebsite(auth0Url);

            Auth0CallbackWorker worker = new Auth0CallbackWorker();
            worker.execute();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public ScriptoriaToken getToken() {
        return mToken;
    }

    /**
     * 32 random bytes encode to 43 base64url characters, because padding is dropped (32 bytes give
     * 42.67 six-bit groups, rounded up to 43).
     */
    protected String code_verifier() {
        SecureRandom sr = new SecureRandom();
        byte[] code = new byte[32];
        sr.nextBytes(code);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String verifier = encoder.encodeToString(code);

        return verifier;
    }

    /**
     * The verifier's ASCII bytes are hashed with SHA-256. The 32-byte digest is then
     * base64url-encoded without padding into 43 characters.
     */
    protected String code_challenge(String verifier) {
        try {
            byte[] bytes = verifier.getBytes("US-ASCII");
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(bytes, 0, bytes.length);
            byte[] digest = md.digest();
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            String challenge = encoder.encodeToString(digest);

            return challenge;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Accepts exactly one connection on the redirect port, answers it, and then closes the server
     * socket.
     */
    protected class Auth0CallbackWorker extends SwingWorker<Integer, String> {
        @Override
        protected Integer doInBackground() throws Exception {
            // Binding to the loopback address means only connections from this machine are
            // accepted. 50 is the backlog of pending connections.
            ServerSocket serverSocket = new ServerSocket(9094, 50, InetAddress.getLoopbackAddress());
            serverSocket.setReuseAddress(true);
            int result = 500;
            // accept blocks the background thread until the browser follows the redirect, and
            // try-with-resources closes the client socket afterwards.
            try (Socket client = serverSocket.accept()) {
                result = this.handleClient(client);
            }

            serverSocket.close();
            serverSocket = null;

            return result;
        }

        protected int handleClient(Socket client) throws IOException {
            BufferedReader br = new BufferedReader(new InputStreamReader(client.getInputStream()));
            StringBuilder requestBuilder = new StringBuilder();
            String line;
            // Reading stops at the first blank line, which ends the HTTP headers, so a request
            // body is never read.
            while (StringUtils.isNotBlank(line = br.readLine())) {
                requestBuilder.append(line + "\r\n");
            }

            String request = requestBuilder.toString();
            String[] requestLines = request.split("\r\n");
            if (requestLines.length > 0) {
                // GET /oauth2?code=... HTTP/1.1
                String[] requestLine = requestLines[0].split(" ");
                if (requestLine.length >= 2) {
                    String path = requestLine[1];
                    int pos = path.indexOf("?");
                    if (path.startsWith(OAUTH2_ENDPOINT) && pos > 0) {
                        String query = path.substring(pos + 1);
                        if (!query.isEmpty()) {
                            // The query is handed to process() on the event thread, and the HTML
                            // reply tells the user the browser window can be closed.
                            this.publish(query);
                            this.sendResponse(client, 200, "<html><head></head><body><h1>Successful Login into Scriptoria 1</h1><p>You can close this window.</p></body></html>");
                            return 200;
                        }
                    }
                }
            }

            // Any request not matching /oauth2 with a non-empty query gets a 400 page instead.
            this.sendResponse(client, 400, "<html><head></head><body><h1>Bad Request</h1></body></html>");

            return 400;
        }

        /**
         * Writes the status line, one header, a blank line separating the headers from the body,
         * then the HTML. Strings are converted with the platform default charset.
         */
        protected void sendResponse(Socket client, int code, String content) throws IOException {
            OutputStream clientOutput = client.getOutputStream();
            clientOutput.write(String.format("HTTP/1.1 %d OK\r\n", code).getBytes());
            clientOutput.write("ContentType: text/html\r\n".getBytes());
            clientOutput.write("\r\n".getBytes());
            clientOutput.write(content.getBytes());
            clientOutput.write("\r\n".getBytes());
            clientOutput.write("\r\n".getBytes());
            clientOutput.flush();
        }

        @Override
        protected void process(List<String> chunks) {
            // will be called on the EDT
            for (String chunk: chunks) {
                try {
                    // Only a query whose "code" key has exactly one value triggers an exchange;
                    // other queries are skipped.
                    Map<String, List<String>> queryParts = HttpUtils.splitQuery(chunk);

                    if (queryParts.containsKey("code")) {
                        List<String> accessCode = queryParts.get("code");
                        if (accessCode.size() == 1) {
                            // The token exchange runs synchronously here, on the event thread.
                            processAuth0AccessCode(accessCode.get(0));
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // The callback runs once per process() call, after all queued chunks are handled.
            mCallback.run();
        }
    }

    /**
     * POSTs the code, the stored verifier, the client ID and the redirect URI as JSON to the V1
     * token URL. A 2xx body is parsed as a V1 token into mToken, and any other result leaves
     * mToken unchanged.
     */
    protected void processAuth0AccessCode(String accessCode) {
        String json = String.format("{\"grant_type\":\"authorization_code\"," +
                        "\"client_id\": \"%s\"," +
                        "\"code_verifier\": \"%s\"," +
                        "\"code\": \"%s\"," +
                        "\"redirect_uri\": \"%s\"}",
                jsonEscape(mAppPublishing.getScriptoriaClientId()), jsonEscape(mCodeVerifier),
                jsonEscape(accessCode), jsonEscape(AUTH0_REDIRECT_URI));
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder().url(mAppPublishing.getScriptoriaAuth0Url() + "/oauth/token")
                .header("accept", "application/json")
                .post(body)
                .build();
        OkHttpClient client = new OkHttpClient();
        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                ScriptoriaToken token = new ScriptoriaToken();
                token.parse(ScriptoriaToken.TokenVersion.V1, response.body().string());
                mToken = token;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works the same way as Auth0CallbackWorker on the same port, but exchanges the code through
     * processScriptoriaAccessCode and reports a different success page.
     */
    class ScriptoriaCallbackWorker extends SwingWorker<Integer, String> {
        @Override
        protected Integer doInBackground() throws Exception {
            ServerSocket serverSocket = new ServerSocket(9094, 50, InetAddress.getLoopbackAddress());
            serverSocket.setReuseAddress(true);
            int result = 500;
            try (Socket client = serverSocket.accept()) {
                result = this.handleClient(client);
            }

            serverSocket.close();
            serverSocket = null;

            return result;
        }

        protected int handleClient(Socket client) throws IOException {
            BufferedReader br = new BufferedReader(new InputStreamReader(client.getInputStream()));
            StringBuilder requestBuilder = new StringBuilder();
            String line;
            while (StringUtils.isNotBlank(line = br.readLine())) {
                requestBuilder.append(line + "\r\n");
            }

            String request = requestBuilder.toString();
            String[] requestLines = request.split("\r\n");
            if (requestLines.length > 0) {
                // GET /oauth2?code=... HTTP/1.1
                String[] requestLine = requestLines[0].split(" ");
                if (requestLine.length >= 2) {
                    String path = requestLine[1];
                    int pos = path.indexOf("?");
                    // For example, "/oauth2?code=xyz" passes this check and yields the query
                    // "code=xyz". A bare "/oauth2" has pos -1 and gets the 400 page.
                    if (path.startsWith(OAUTH2_ENDPOINT) && pos > 0) {
                        String query = path.substring(pos + 1);
                        if (!query.isEmpty()) {
                            this.publish(query);
                            this.sendResponse(client, 200, "<html><head></head><body><h1>Successful Login into Scriptoria 2</h1><p>You can close this window.</p></body></html>");
                            return 200;
                        }
                    }
                }
            }

            this.sendResponse(client, 400, "<html><head></head><body><h1>Bad Request</h1></body></html>");

            return 400;
        }

        protected void sendResponse(Socket client, int code, String content) throws IOException {
            OutputStream clientOutput = client.getOutputStream();
            clientOutput.write(String.format("HTTP/1.1 %d OK\r\n", code).getBytes());
            clientOutput.write("ContentType: text/html\r\n".getBytes());
            clientOutput.write("\r\n".getBytes());
            clientOutput.write(content.getBytes());
            clientOutput.write("\r\n".getBytes());
            clientOutput.write("\r\n".getBytes());
            clientOutput.flush();
        }

        @Override
        protected void process(List<String> chunks) {
            // will be called on the EDT
            for (String chunk: chunks) {
                try {
                    Map<String, List<String>> queryParts = HttpUtils.splitQuery(chunk);

                    if (queryParts.containsKey("code")) {
                        List<String> accessCode = queryParts.get("code");
                        if (accessCode.size() == 1) {
                            // As in the V1 worker, this network exchange runs on the event thread.
                            processScriptoriaAccessCode(accessCode.get(0));
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // Runs even when no code was found, so the caller sees a null or unchanged token.
            mCallback.run();
        }
    }

    /**
     * The V2 exchange sends only the code and the verifier, posting to the website's
     * /api/auth/exchange. A 2xx body is parsed as a V2 token.
     */
    protected void processScriptoriaAccessCode(String accessCode) {
        String json = String.format("{\"code\": \"%s\",\"verify\": \"%s\"}", jsonEscape(accessCode), jsonEscape(mCodeVerifier));
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder().url(mAppPublishing.getScriptoriaWebsite() + "/api/auth/exchange")
                .header("accept", "application/json")
                .post(body)
                .build();
        OkHttpClient client = new OkHttpClient();
        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                ScriptoriaToken token = new ScriptoriaToken();
                token.parse(ScriptoriaToken.TokenVersion.V2, response.body().string());
                mToken = token;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String jsonEscape(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
