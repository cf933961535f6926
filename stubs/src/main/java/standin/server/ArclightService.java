/*
 * Stand-in for the film-clip video API the scripture builder's video wizard calls (the builder's
 * ArclightVideoManager; -Darclight.api.url=http://127.0.0.1:<port>/arclight). Answers from the
 * files under <data>/arclight/:
 *   languages.tsv           one media language a line: language id, iso3 code, name, country
 *                           codes (comma-separated), tab-separated
 *   metadata-languages.tsv  one metadata language a line: tag, name
 *   titles.tsv              one clip title a line: media component id (e.g. 1_jf6101-0-0), tag, title
 *                           (a clip without one is titled in English, else by its id)
 * Calls: v2/media-countries/{country}, v2/metadata-language-tags, v2/media-components?ids=,
 * v2/media-components/{id}/languages/{language id} (gives the player's session id) and
 * videoPlayerUrl (a small player page naming the clip). Each v2 call needs an apiKey.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArclightService implements StandInServer.Service {

    private File mDir;

    @Override
    public void register(HttpServer server, File dataDir) {
        mDir = new File(dataDir, "arclight");
        server.createContext("/arclight/", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/arclight/".length());
        Map<String, String> query = AudioBibleService.query(exchange.getRequestURI().getRawQuery());
        if (path.equals("videoPlayerUrl")) {
            String refId = query.getOrDefault("refId", "");
            String page = "<!DOCTYPE html><html><head><title>" + refId + "</title></head><body><p>Video clip " + refId
                    + " (session " + query.getOrDefault("apiSessionId", "") + ")</p></body></html>";
            StandInServer.send(exchange, refId.isEmpty() ? 404 : 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (query.getOrDefault("apiKey", "").isBlank()) {
            StandInServer.sendJson(exchange, 401, "{\"message\":\"apiKey is required\"}");
            return;
        }
        String[] parts = path.split("/");
        String json = null;
        if (parts.length == 3 && parts[1].equals("media-countries")) {
            List<String> items = new ArrayList<>();
            for (String[] language : rows("languages.tsv", 4)) {
                if (Arrays.asList(language[3].toUpperCase().split("\\s*,\\s*")).contains(parts[2].toUpperCase())) {
                    items.add("{\"languageId\":" + AIChatService.quote(language[0]) + ",\"iso3\":" + AIChatService.quote(language[1])
                            + ",\"name\":" + AIChatService.quote(language[2]) + "}");
                }
            }
            json = "{\"countryId\":" + AIChatService.quote(parts[2].toUpperCase()) + ",\"_embedded\":{\"mediaLanguages\":["
                    + String.join(",", items) + "]}}";
        }
        else if (path.equals("v2/metadata-language-tags")) {
            List<String> items = new ArrayList<>();
            for (String[] language : rows("metadata-languages.tsv", 2)) {
                items.add("{\"tag\":" + AIChatService.quote(language[0]) + ",\"name\":" + AIChatService.quote(language[1]) + "}");
            }
            json = "{\"_embedded\":{\"metadataLanguageTags\":[" + String.join(",", items) + "]}}";
        }
        else if (path.equals("v2/media-components")) {
            List<String> items = new ArrayList<>();
            List<String> ids = Arrays.asList(query.getOrDefault("ids", "").split(","));
            String tag = query.getOrDefault("metadataLanguageTags", "en").split(",")[0];
            List<String[]> titles = rows("titles.tsv", 3);
            for (String id : ids) {
                // the title in the language asked for, else in English, else the component's id
                String text = id;
                for (String[] title : titles) {
                    if (title[0].equals(id) && (title[1].equals(tag) || (title[1].equals("en") && text.equals(id)))) {
                        text = title[2];
                    }
                }
                if (!id.isEmpty()) {
                    items.add("{\"mediaComponentId\":" + AIChatService.quote(id) + ",\"title\":" + AIChatService.quote(text) + "}");
                }
            }
            json = "{\"_embedded\":{\"mediaComponents\":[" + String.join(",", items) + "]}}";
        }
        else if (parts.length == 5 && parts[1].equals("media-components") && parts[3].equals("languages")) {
            for (String[] language : rows("languages.tsv", 4)) {
                if (language[0].equals(parts[4])) {
                    json = "{\"mediaComponentId\":" + AIChatService.quote(parts[2]) + ",\"languageId\":" + AIChatService.quote(parts[4])
                            + ",\"apiSessionId\":\"" + Integer.toHexString((parts[2] + "/" + parts[4]).hashCode()) + "\"}";
                }
            }
        }
        if (json == null) {
            StandInServer.sendJson(exchange, 404, "{\"message\":\"Not found\"}");
        }
        else {
            StandInServer.sendJson(exchange, 200, json);
        }
    }

    private List<String[]> rows(String name, int columns) throws IOException {
        List<String[]> rows = new ArrayList<>();
        File file = new File(mDir, name);
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    String[] row = Arrays.copyOf(line.split("\t"), columns);
                    for (int i = 0; i < columns; i++) {
                        row[i] = row[i] == null ? "" : row[i].trim();
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
