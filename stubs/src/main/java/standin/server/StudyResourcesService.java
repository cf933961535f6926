/*
 * Stand-in for the two sources of the scripture builder's study resources (Resource Collections >
 * Add): the resource API (the builder's AquiferService; -Daquifer.api.url=http://127.0.0.1:<port>/aquifer/)
 * and the repository contents API (GitHubContentsApi; -Dgithub.api.url=http://127.0.0.1:<port>/github/repos).
 *
 * Resource API, answering from <data>/aquifer/<collection code>/<language code>/<id>.json (each the
 * resource as resources/{id} gives it; an <id>.associations.json beside it holds its associations):
 *   resources/collections/{code}, resources/search, resources/updates, resources/{id},
 *   resources/{id}/associations; the api-key header must be given (<data>/aquifer/keys.txt, if
 *   there, lists the keys taken).
 * Contents API, answering from the folder tree <data>/github/<owner>/<repo>/...:
 *   repos/{owner}/{repo}/contents/{path} lists a folder (name, path, type, size, download_url) and
 *   /github/raw/{owner}/{repo}/{path} gives a file.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StudyResourcesService implements StandInServer.Service {

    private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ID_FILE = Pattern.compile("(\\d+)\\.json");

    private File mAquiferDir;
    private File mGitHubDir;

    @Override
    public void register(HttpServer server, File dataDir) {
        mAquiferDir = new File(dataDir, "aquifer");
        mGitHubDir = new File(dataDir, "github");
        server.createContext("/aquifer/", this::aquifer);
        server.createContext("/github/", this::gitHub);
    }

    private void aquifer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/aquifer/".length());
        Map<String, String> query = AudioBibleService.query(exchange.getRequestURI().getRawQuery());
        String key = exchange.getRequestHeaders().getFirst("api-key");
        File keys = new File(mAquiferDir, "keys.txt");
        if (key == null || key.isBlank()
                || (keys.isFile() && Files.readAllLines(keys.toPath()).stream().noneMatch(line -> line.trim().equals(key)))) {
            StandInServer.sendJson(exchange, 401, "{\"message\":\"Invalid api-key\"}");
            return;
        }
        String[] parts = path.split("/");
        String json = null;
        if (parts.length == 3 && parts[1].equals("collections")) {
            File collection = new File(mAquiferDir, parts[2]);
            if (collection.isDirectory()) {
                List<String> languages = new ArrayList<>();
                for (File language : AudioBibleService.listFiles(collection)) {
                    if (language.isDirectory()) {
                        languages.add("{\"id\":" + (languages.size() + 1) + ",\"language\":" + AIChatService.quote(language.getName())
                                + ",\"display_name\":" + AIChatService.quote(language.getName()) + ",\"article_count\":"
                                + resources(parts[2], language.getName()).size() + "}");
                    }
                }
                json = "{\"resource_code\":" + AIChatService.quote(parts[2]) + ",\"name\":" + AIChatService.quote(parts[2])
                        + ",\"available_languages\":[" + String.join(",", languages) + "]}";
            }
        }
        else if (parts.length == 2 && (parts[1].equals("search") || parts[1].equals("updates"))) {
            boolean updates = parts[1].equals("updates");
            long since = updates && query.containsKey("timestamp") ? Instant.parse(query.get("timestamp")).toEpochMilli() : 0;
            List<String> items = new ArrayList<>();
            String languageCode = query.getOrDefault("languageCode", "");
            for (File file : resources(query.getOrDefault("resourceCollectionCode", ""), languageCode)) {
                String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
                String bookCode = query.get("bookCode");
                if (file.lastModified() > since && (bookCode == null || text.contains("\"" + bookCode))) {
                    String id = idOf(file);
                    Matcher name = NAME.matcher(text);
                    items.add(updates
                            ? "{\"updateType\":\"Updated\",\"languageCode\":" + AIChatService.quote(languageCode) + ",\"resourceId\":" + id
                              + ",\"timestamp\":\"" + Instant.ofEpochMilli(file.lastModified()) + "\"}"
                            : "{\"id\":" + id + ",\"name\":" + (name.find() ? "\"" + name.group(1) + "\"" : "\"\"")
                              + ",\"mediaType\":\"Text\",\"languageCode\":" + AIChatService.quote(languageCode) + "}");
                }
            }
            int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
            List<String> shown = items.subList(Math.min(offset, items.size()), Math.min(offset + limit, items.size()));
            json = "{\"totalItemCount\":" + items.size() + ",\"returnedItemCount\":" + shown.size() + ",\"offset\":" + offset
                    + ",\"items\":[" + String.join(",", shown) + "]}";
        }
        else if ((parts.length == 2 || (parts.length == 3 && parts[2].equals("associations"))) && parts[1].matches("\\d+")) {
            File file = findResource(parts[1]);
            if (file != null && parts.length == 2) {
                json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            }
            else if (file != null) {
                File associations = new File(file.getParentFile(), parts[1] + ".associations.json");
                json = associations.isFile() ? Files.readString(associations.toPath(), StandardCharsets.UTF_8)
                        : "{\"passage_associations\":[],\"resource_associations\":[]}";
            }
        }
        if (json == null) {
            StandInServer.sendJson(exchange, 404, "{\"message\":\"Not found\"}");
        }
        else {
            StandInServer.sendJson(exchange, 200, json);
        }
    }

    private List<File> resources(String collectionCode, String languageCode) {
        List<File> files = new ArrayList<>();
        if (!collectionCode.isEmpty() && !languageCode.isEmpty()) {
            for (File file : AudioBibleService.listFiles(new File(mAquiferDir, collectionCode + "/" + languageCode))) {
                if (ID_FILE.matcher(file.getName()).matches()) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private File findResource(String id) {
        for (File collection : AudioBibleService.listFiles(mAquiferDir)) {
            for (File language : AudioBibleService.listFiles(collection)) {
                File file = new File(language, id + ".json");
                if (file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }

    private static String idOf(File file) {
        return file.getName().substring(0, file.getName().length() - ".json".length());
    }

    private void gitHub(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/github/".length());
        String[] parts = path.split("/", 5);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/github/";
        if (parts.length >= 4 && parts[0].equals("raw") && !path.contains("..")) {
            File file = new File(mGitHubDir, path.substring("raw/".length()));
            if (file.isFile()) {
                StandInServer.send(exchange, 200, AudioBibleService.contentType(file.getName()), Files.readAllBytes(file.toPath()));
                return;
            }
        }
        else if (parts.length >= 4 && parts[0].equals("repos") && parts[3].equals("contents") && !path.contains("..")) {
            String repoPath = parts.length == 5 ? parts[4].replaceAll("/+$", "") : "";
            File repo = new File(mGitHubDir, parts[1] + "/" + parts[2]);
            File target = repoPath.isEmpty() ? repo : new File(repo, repoPath);
            String prefix = parts[1] + "/" + parts[2] + "/";
            if (target.isDirectory()) {
                List<String> items = new ArrayList<>();
                for (File file : AudioBibleService.listFiles(target)) {
                    items.add(contentItem(base, prefix, repoPath.isEmpty() ? file.getName() : repoPath + "/" + file.getName(), file));
                }
                StandInServer.sendJson(exchange, 200, "[" + String.join(",", items) + "]");
                return;
            }
            if (target.isFile()) {
                StandInServer.sendJson(exchange, 200, contentItem(base, prefix, repoPath, target));
                return;
            }
        }
        StandInServer.sendJson(exchange, 404, "{\"message\":\"Not Found\"}");
    }

    private static String contentItem(String base, String prefix, String path, File file) {
        return "{\"name\":" + AIChatService.quote(file.getName()) + ",\"path\":" + AIChatService.quote(path)
                + ",\"type\":\"" + (file.isDirectory() ? "dir" : "file") + "\",\"size\":" + (file.isDirectory() ? 0 : file.length())
                + ",\"url\":" + AIChatService.quote(base + "repos/" + prefix.replaceFirst("/$", "") + "/contents/" + path)
                + ",\"download_url\":" + (file.isDirectory() ? "null" : AIChatService.quote(base + "raw/" + prefix + path)) + "}";
    }
}
