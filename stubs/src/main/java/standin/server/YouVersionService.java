/*
 * Stand-in for the YouVersion Platform API (lib's YouVersionService / YouVersionPlatformManager:
 * the scripture builder's Add Books > YouVersion Platform pages and the scripture app's Layout >
 * Add Bible; -Dyouversion.api.url=http://127.0.0.1:<port>/youversion/v1/). Answers from the files
 * under <data>/youversion/ (tab-separated, one item a line; blank lines and lines starting with #
 * are skipped):
 *   languages.tsv      id (language tag), English name, name in the language, countries
 *                      (comma-separated codes), text direction (ltr or rtl), speaking population
 *   bibles.tsv         Bible id (a number), language tag, abbreviation, title, title in the
 *                      language, copyright, organization id
 *   organizations.tsv  organization id, name
 *   licenses.tsv       optional: license id, name, Bible ids (comma-separated)
 *   bibles/<id>/<BOOK>.<chapter>.html, <BOOK>.INTRO.html
 *                      a chapter's (or the book introduction's) passage, as the service's html
 *                      format gives it (divs with the paragraph style, yv-v verse spans)
 *   bibles/<id>/books.tsv  optional: book id, title, full title, abbreviation, canon; gives the
 *                      books' order and names (a book without it is listed by its id)
 *   keys.txt           optional: the app keys taken (one a line)
 * Calls (each with an x-yvp-app-key header): languages (page_size, a number or *, page_token,
 * country, bibles_available, fields[]), languages/{id}, bibles (language_ranges[]), bibles/{id},
 * bibles/{id}/books (canon), bibles/{id}/passages/{BOOK.CHAPTER|BOOK.INTRO}, licenses,
 * organizations/{id}. A key that keys.txt does not list is answered 401; a blank key (the
 * program's own admin key, which this build cannot decrypt) is taken. The connect-app path, at
 * the host's root: POST /auth/token (client_credentials, Basic key and secret) gives a bearer
 * token, and POST /admin/developers/{id}/apps:connect with it connects an app key and package.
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
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a YouVersion-style REST API over the JDK HTTP server, answering from tab-separated and
 * HTML files under the youversion folder of the data directory. The register method must run
 * first: it sets the folder that every lookup reads, and it binds the API path, the token path and
 * the developer-apps path to three handlers. Each request reads the files again, so edits show up
 * without a restart. The token handler stores each bearer token it issues in a shared concurrent
 * set, which the connect handler then checks. Lists are assembled as JSON text by hand, and
 * missing items are answered 404.
 */
public class YouVersionService implements StandInServer.Service {

    private static final String API = "/youversion/v1/";
    private static final int PAGE_SIZE = 25;
    private static final Pattern PASSAGE_FILE = Pattern.compile("(?i)([0-9A-Z]{3})\\.(\\d+|INTRO)\\.html");
    private static final Pattern VERSE = Pattern.compile("class=\"yv-v\"\\s+v=\"(\\d+)\"");

    private File mDir;
    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();

    @Override
    public void register(HttpServer server, File dataDir) {
        mDir = new File(dataDir, "youversion");
        server.createContext(API, this::handle);
        server.createContext("/auth/token", this::token);
        server.createContext("/admin/developers/", this::connect);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(API.length());
        Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
        if (!keyTaken(exchange.getRequestHeaders().getFirst("x-yvp-app-key"))) {
            StandInServer.sendJson(exchange, 401, "{\"message\":\"Invalid app key\"}");
            return;
        }
        String[] parts = path.split("/");
        String json = null;
        if (path.equals("languages")) {
            String country = first(query, "country");
            boolean withBibles = "true".equals(first(query, "bibles_available"));
            List<String> items = new ArrayList<>();
            for (String[] language : rows("languages.tsv", 6)) {
                if ((country == null || Arrays.asList(language[3].toUpperCase().split("\\s*,\\s*")).contains(country.toUpperCase()))
                        && (!withBibles || !biblesOf(language[0]).isEmpty())) {
                    items.add(languageJson(language, query.get("fields[]")));
                }
            }
            json = page(items, first(query, "page_size"), first(query, "page_token"));
        }
        else if (parts.length == 2 && parts[0].equals("languages")) {
            for (String[] language : rows("languages.tsv", 6)) {
                if (language[0].equalsIgnoreCase(parts[1])) {
                    json = languageJson(language, null);
                }
            }
        }
        else if (path.equals("bibles")) {
            String range = first(query, "language_ranges[]");
            List<String> items = new ArrayList<>();
            for (String[] bible : rows("bibles.tsv", 7)) {
                if (range == null || range.equals("*") || bible[1].equalsIgnoreCase(range)
                        || bible[1].toLowerCase().startsWith(range.toLowerCase() + "-")) {
                    items.add(bibleJson(bible));
                }
            }
            json = "{\"data\":[" + String.join(",", items) + "],\"total_size\":" + items.size() + "}";
        }
        else if (parts.length >= 2 && parts[0].equals("bibles")) {
            String[] bible = bible(parts[1]);
            if (bible == null) {
                json = null;
            }
            else if (parts.length == 2) {
                json = bibleJson(bible);
            }
            else if (parts.length == 3 && parts[2].equals("books")) {
                String canon = first(query, "canon");
                List<String> items = new ArrayList<>();
                for (String[] book : books(bible[0])) {
                    if (canon == null || canon.equalsIgnoreCase(book[4])) {
                        items.add(bookJson(bible[0], book));
                    }
                }
                json = "{\"data\":[" + String.join(",", items) + "]}";
            }
            else if (parts.length == 4 && parts[2].equals("passages")) {
                File file = passageFile(bible[0], parts[3]);
                if (file != null) {
                    String content = Files.readString(file.toPath(), StandardCharsets.UTF_8).replace("\uFEFF", "").trim();
                    String[] reference = parts[3].split("\\.");
                    String title = reference[0].toUpperCase();
                    for (String[] book : books(bible[0])) {
                        if (book[0].equals(title) && !book[1].isEmpty()) {
                            title = book[1];
                        }
                    }
                    json = "{\"id\":" + AIChatService.quote(parts[3].toUpperCase()) + ",\"content\":" + AIChatService.quote(content)
                            + ",\"reference\":" + AIChatService.quote(title + " " + (reference[1].equalsIgnoreCase("INTRO") ? "Introduction" : reference[1])) + "}";
                }
            }
        }
        else if (path.equals("licenses")) {
            List<String> items = new ArrayList<>();
            for (String[] license : rows("licenses.tsv", 3)) {
                items.add("{\"id\":" + number(license[0]) + ",\"name\":" + AIChatService.quote(license[1]) + ",\"version\":1,\"bible_ids\":["
                        + String.join(",", Arrays.stream(license[2].split("\\s*,\\s*")).filter(id -> !id.isEmpty()).map(YouVersionService::number).toList()) + "]}");
            }
            json = "{\"data\":[" + String.join(",", items) + "]}";
        }
        else if (parts.length == 2 && parts[0].equals("organizations")) {
            for (String[] organization : rows("organizations.tsv", 2)) {
                if (organization[0].equals(parts[1])) {
                    json = "{\"id\":" + AIChatService.quote(organization[0]) + ",\"name\":" + AIChatService.quote(organization[1]) + "}";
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

    /** POST /auth/token: a client-credentials grant with the admin key and secret (Basic). */
    private void token(HttpExchange exchange) throws IOException {
        String body = new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String[] credentials = new String[0];
        if (authorization != null && authorization.startsWith("Basic ")) {
            try {
                credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            }
            catch (IllegalArgumentException e) {
                credentials = new String[0];
            }
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.sendJson(exchange, 405, "{\"error\":\"method_not_allowed\"}");
        }
        else if (credentials.length != 2 || credentials[0].isBlank() || credentials[1].isBlank() || !keyTaken(credentials[0])) {
            StandInServer.sendJson(exchange, 401, "{\"error\":\"invalid_client\"}");
        }
        else if (!"client_credentials".equals(first(query(body), "grant_type"))) {
            StandInServer.sendJson(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
        }
        else {
            // Issued tokens are added to the set and never removed, so they keep working for as
            // long as the process runs, even though the reply says they expire in 3600 seconds; a
            // real OAuth 2.0 token endpoint stops honouring a token once its lifetime ends.
            String token = UUID.randomUUID().toString();
            mTokens.add(token);
            StandInServer.sendJson(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"scope\":\"admin\"}");
        }
    }

    /** POST /admin/developers/{id}/apps:connect: connects an app key (and package) to the developer. */
    private void connect(HttpExchange exchange) throws IOException {
        String body = new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8);
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String appKey = jsonString(body, "child_app_key");
        String packageName = jsonString(body, "package_name");
        if (!"POST".equals(exchange.getRequestMethod()) || parts.length != 5 || !parts[4].equals("apps:connect")) {
            StandInServer.sendJson(exchange, 404, "{\"message\":\"Not found\"}");
        }
        else if (authorization == null || !authorization.startsWith("Bearer ") || !mTokens.contains(authorization.substring(7).trim())
                || !keyTaken(exchange.getRequestHeaders().getFirst("x-yvp-app-key"))) {
            StandInServer.sendJson(exchange, 401, "{\"message\":\"Invalid or expired token\"}");
        }
        else if (appKey == null || appKey.isBlank() || packageName == null || packageName.isBlank()) {
            StandInServer.sendJson(exchange, 400, "{\"message\":\"child_app_key and package_name are required\"}");
        }
        else if (!keyTaken(appKey)) {
            StandInServer.sendJson(exchange, 404, "{\"message\":\"App not found\"}");
        }
        else {
            StandInServer.sendJson(exchange, 200, "{\"developer_id\":" + AIChatService.quote(parts[3]) + ",\"child_app_key\":"
                    + AIChatService.quote(appKey) + ",\"package_name\":" + AIChatService.quote(packageName) + "}");
        }
    }

    /** A missing header is refused; a blank key is the program's own; others as keys.txt says. */
    private boolean keyTaken(String key) throws IOException {
        File keys = new File(mDir, "keys.txt");
        // When keys.txt is absent, any key that is present is taken, including an unknown one,
        // whereas the real service refuses keys it has not issued. Only a missing header is
        // refused.
        return key != null && (key.isBlank() || !keys.isFile()
                || Files.readAllLines(keys.toPath(), StandardCharsets.UTF_8).stream().anyMatch(line -> line.trim().equals(key.trim())));
    }

    private String languageJson(String[] language, List<String> fields) {
        Map<String, String> values = new TreeMap<>();
        values.put("id", AIChatService.quote(language[0]));
        values.put("language", AIChatService.quote(language[0].split("-")[0]));
        StringBuilder names = new StringBuilder("{\"en\":" + AIChatService.quote(language[1]));
        if (!language[2].isEmpty() && !language[0].equals("en")) {
            names.append(",").append(AIChatService.quote(language[0])).append(":").append(AIChatService.quote(language[2]));
        }
        values.put("display_names", names.append("}").toString());
        List<String> countries = new ArrayList<>();
        for (String country : language[3].split("\\s*,\\s*")) {
            if (!country.isEmpty()) {
                countries.add(AIChatService.quote(country.toUpperCase()));
            }
        }
        values.put("countries", "[" + String.join(",", countries) + "]");
        values.put("text_direction", AIChatService.quote(language[4].isEmpty() ? "ltr" : language[4].toLowerCase()));
        values.put("speaking_population", number(language[5]));
        List<String[]> bibles = biblesOf(language[0]);
        if (!bibles.isEmpty()) {
            values.put("default_bible_id", number(bibles.get(0)[0]));
        }
        List<String> items = new ArrayList<>();
        for (Map.Entry<String, String> value : values.entrySet()) {
            if (fields == null || fields.contains(value.getKey())) {
                items.add("\"" + value.getKey() + "\":" + value.getValue());
            }
        }
        return "{" + String.join(",", items) + "}";
    }

    private String bibleJson(String[] bible) throws IOException {
        List<String> bookIds = new ArrayList<>();
        for (String[] book : books(bible[0])) {
            bookIds.add(AIChatService.quote(book[0]));
        }
        return "{\"id\":" + number(bible[0]) + ",\"language_tag\":" + AIChatService.quote(bible[1]) + ",\"abbreviation\":"
                + AIChatService.quote(bible[2]) + ",\"localized_abbreviation\":" + AIChatService.quote(bible[2]) + ",\"title\":"
                + AIChatService.quote(bible[3]) + ",\"localized_title\":" + AIChatService.quote(bible[4].isEmpty() ? bible[3] : bible[4])
                + ",\"copyright\":" + AIChatService.quote(bible[5]) + (bible[6].isEmpty() ? "" : ",\"organization_id\":" + AIChatService.quote(bible[6]))
                + ",\"books\":[" + String.join(",", bookIds) + "]}";
    }

    private String bookJson(String bibleId, String[] book) throws IOException {
        List<String> chapters = new ArrayList<>();
        String intro = null;
        for (String chapter : chapters(bibleId, book[0])) {
            String passageId = book[0] + "." + chapter;
            if (chapter.equals("INTRO")) {
                intro = "{\"id\":\"INTRO\",\"passage_id\":" + AIChatService.quote(passageId) + ",\"title\":\"Introduction\"}";
                continue;
            }
            List<String> verses = new ArrayList<>();
            Matcher verse = VERSE.matcher(Files.readString(passageFile(bibleId, passageId).toPath(), StandardCharsets.UTF_8));
            while (verse.find()) {
                verses.add("{\"id\":" + AIChatService.quote(verse.group(1)) + ",\"passage_id\":" + AIChatService.quote(passageId + "." + verse.group(1))
                        + ",\"title\":" + AIChatService.quote(verse.group(1)) + "}");
            }
            chapters.add("{\"id\":" + AIChatService.quote(chapter) + ",\"passage_id\":" + AIChatService.quote(passageId) + ",\"title\":"
                    + AIChatService.quote(chapter) + ",\"verses\":[" + String.join(",", verses) + "]}");
        }
        return "{\"id\":" + AIChatService.quote(book[0]) + ",\"title\":" + AIChatService.quote(book[1].isEmpty() ? book[0] : book[1])
                + (book[2].isEmpty() ? "" : ",\"full_title\":" + AIChatService.quote(book[2]))
                + (book[3].isEmpty() ? "" : ",\"abbreviation\":" + AIChatService.quote(book[3]))
                + (book[4].isEmpty() ? "" : ",\"canon\":" + AIChatService.quote(book[4].toLowerCase()))
                + ",\"chapters\":[" + String.join(",", chapters) + "]" + (intro == null ? "" : ",\"intro\":" + intro) + "}";
    }

    private String[] bible(String id) throws IOException {
        for (String[] bible : rows("bibles.tsv", 7)) {
            if (bible[0].equals(id)) {
                return bible;
            }
        }
        return null;
    }

    private List<String[]> biblesOf(String languageTag) {
        try {
            return rows("bibles.tsv", 7).stream().filter(bible -> bible[1].equalsIgnoreCase(languageTag)).toList();
        }
        catch (IOException e) {
            return List.of();
        }
    }

    /** The Bible's books: books.tsv's, in its order, then those with passages that it lacks. */
    private List<String[]> books(String bibleId) throws IOException {
        List<String[]> books = new ArrayList<>(rows("bibles/" + bibleId + "/books.tsv", 5));
        books.forEach(book -> book[0] = book[0].toUpperCase());
        for (File file : AudioBibleService.listFiles(new File(mDir, "bibles/" + bibleId))) {
            Matcher matcher = PASSAGE_FILE.matcher(file.getName());
            String id = matcher.matches() ? matcher.group(1).toUpperCase() : null;
            if (id != null && books.stream().noneMatch(book -> book[0].equals(id))) {
                books.add(new String[] { id, "", "", "", "" });
            }
        }
        return books;
    }

    /** A book's passages: INTRO first, then the chapters in number order. */
    private List<String> chapters(String bibleId, String bookId) {
        List<String> chapters = new ArrayList<>();
        for (File file : AudioBibleService.listFiles(new File(mDir, "bibles/" + bibleId))) {
            Matcher matcher = PASSAGE_FILE.matcher(file.getName());
            if (matcher.matches() && matcher.group(1).equalsIgnoreCase(bookId)) {
                chapters.add(matcher.group(2).matches("\\d+") ? String.valueOf(Integer.parseInt(matcher.group(2))) : "INTRO");
            }
        }
        chapters.sort((a, b) -> a.equals("INTRO") ? -1 : b.equals("INTRO") ? 1 : Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));
        return chapters;
    }

    private File passageFile(String bibleId, String passage) {
        String[] reference = passage.split("\\.");
        if (reference.length == 2) {
            for (File file : AudioBibleService.listFiles(new File(mDir, "bibles/" + bibleId))) {
                Matcher matcher = PASSAGE_FILE.matcher(file.getName());
                if (matcher.matches() && matcher.group(1).equalsIgnoreCase(reference[0])
                        && (matcher.group(2).equalsIgnoreCase(reference[1])
                            || (matcher.group(2).matches("\\d+") && reference[1].matches("\\d+")
                                && Integer.parseInt(matcher.group(2)) == Integer.parseInt(reference[1])))) {
                    return file;
                }
            }
        }
        return null;
    }

    /** One page of items; page_size "*" gives all, the page token is the index of the next item. */
    private static String page(List<String> items, String pageSize, String pageToken) {
        int from = pageToken != null && pageToken.matches("\\d+") ? Math.min(Integer.parseInt(pageToken), items.size()) : 0;
        int size = "*".equals(pageSize) ? items.size() : pageSize != null && pageSize.matches("\\d+") ? Math.max(1, Integer.parseInt(pageSize)) : PAGE_SIZE;
        int to = Math.min(items.size(), from + size);
        return "{\"data\":[" + String.join(",", items.subList(from, to)) + "],\"next_page_token\":"
                + (to < items.size() ? "\"" + to + "\"" : "null") + ",\"total_size\":" + items.size() + "}";
    }

    private static String number(String text) {
        return text.matches("\\d+") ? text : "0";
    }

    private static String jsonString(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? AIChatService.unquote(matcher.group(1)) : null;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** The query's parameters; a repeated one (fields[]) keeps all its values. */
    private static Map<String, List<String>> query(String rawQuery) {
        Map<String, List<String>> query = new TreeMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), k -> new ArrayList<>())
                            .add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private List<String[]> rows(String name, int columns) throws IOException {
        List<String[]> rows = new ArrayList<>();
        File file = new File(mDir, name);
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.replace("\uFEFF", "");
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
