/*
 * Stand-in for the ScriptureEarth language API the App Store node's language search calls:
 * GET /api/languages?iso=<ISO 639-3 code> and ?idx=<language index>, answered as JSON:API records
 * from the languages it holds in <data>/scriptureearth/languages.tsv, one a line:
 *
 *   <index> TAB <iso> TAB <language name> TAB <alternate names, ";"-separated> TAB <countries, ";"-separated>
 *
 * The builder reaches it with -Dscriptureearth.api.url=http://127.0.0.1:<port>/api.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Matches rows of the tab-separated languages file, reread on every request and skipped when
 * shorter than three fields or starting with #, by case-insensitive iso or exact idx, and returns
 * each as a JSON:API record whose id is its position in the answer; with neither parameter it
 * answers 400, and a missing file gives an empty data list.
 */
public class ScriptureEarthService implements StandInServer.Service {

    private File mLanguages;

    @Override
    public void register(HttpServer server, File dataDir) {
        mLanguages = new File(dataDir, "scriptureearth/languages.tsv");
        server.createContext("/api/languages", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String iso = null;
        String idx = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query != null) ? query.split("&") : new String[0]) {
            String[] kv = pair.split("=", 2);
            String value = (kv.length == 2) ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8).trim() : "";
            if (kv[0].equals("iso")) {
                iso = value;
            } else if (kv[0].equals("idx")) {
                idx = value;
            }
        }
        if (iso == null && idx == null) {
            StandInServer.send(exchange, 400, "application/vnd.api+json",
                    "{\"errors\":[{\"status\":\"400\",\"title\":\"iso or idx is required\"}]}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String> records = new ArrayList<>();
        List<String> lines = mLanguages.isFile() ? Files.readAllLines(mLanguages.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
        for (String line : lines) {
            String[] f = line.split("\t", -1);
            if (f.length < 3 || line.startsWith("#")) {
                continue;
            }
            if ((iso != null && f[1].equalsIgnoreCase(iso)) || (idx != null && f[0].equals(idx))) {
                records.add(record(records.size(), f[0], f[1], f[2], (f.length > 3) ? f[3] : "", (f.length > 4) ? f[4] : ""));
            }
        }
        StandInServer.send(exchange, 200, "application/vnd.api+json",
                ("{\"data\":[" + String.join(",", records) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /** A language as the service answers it: its id is its place in the answer, its index "idx". */
    private static String record(int id, String idx, String iso, String name, String alternates, String countries) {
        String[] alternateNames = alternates.isEmpty() ? new String[0] : alternates.split(";");
        String[] countryNames = countries.isEmpty() ? new String[0] : countries.split(";");
        return "{\"type\":\"languages\",\"id\":" + id
                + ",\"attributes\":{\"iso\":" + quote(iso) + ",\"num_nav\":0,\"navigation\":{}}"
                + ",\"relationships\":{\"idx\":" + quote(idx)
                + ",\"iso_query_string\":" + quote("iso=" + iso)
                + ",\"idx_query_string\":" + quote("idx=" + idx)
                + ",\"language_name\":{\"en\":" + quote(name) + "}"
                + ",\"alternate_language_count\":" + alternateNames.length
                + ",\"alternate_language_names\":" + numbered(alternateNames)
                + ",\"country_count\":" + countryNames.length
                + ",\"countries_names\":" + numbered(countryNames) + "}}";
    }

    private static String numbered(String[] values) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            json.append(i > 0 ? "," : "").append('"').append(i).append("\":").append(quote(values[i].trim()));
        }
        return json.append('}').toString();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
