/*
 * Converts values and files into OkHttp request bodies and multipart parts for Retrofit form-data
 * uploads. Scalars become text/plain strings, and objects become JSON through the caller's Gson. A
 * file gets a part whose MIME type is first probed from the file system, then guessed from its
 * extension, and finally set to application/octet-stream. The map helpers put the same converted
 * bodies into a map keyed by form field name.
 */
package org.renvaren.app.lib.common.ai;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Helpers for building multipart form-data parts for Retrofit.
 */
public final class AIParts {
    private AIParts() {}

    private static final MediaType MEDIA_TEXT = MediaType.get("text/plain; charset=utf-8");
    private static final MediaType MEDIA_JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType MEDIA_OCTET = MediaType.get("application/octet-stream");

    // ---------- Plain text ----------
    public static RequestBody text(String v) {
        return RequestBody.create(MEDIA_TEXT, v == null ? "" : v);
    }
    public static RequestBody bool(boolean v) {
        return RequestBody.create(MEDIA_TEXT, v ? "true" : "false");
    }
    public static RequestBody number(Number v) {
        // A null Number is sent as the text "null", because String.valueOf(Object) returns that
        // string.
        return RequestBody.create(MEDIA_TEXT, String.valueOf(v));
    }

    // ---------- JSON-able objects ----------
    public static RequestBody json(Object obj, Gson gson) {
        // Serialization follows the given Gson's settings, and a null obj becomes the JSON literal
        // null.
        return RequestBody.create(MEDIA_JSON, gson.toJson(obj));
    }

    // ---------- Files ----------

    /** Auto-detects MIME using Files.probeContentType, falls back to octet-stream. */
    public static MultipartBody.Part file(String partName, File file) {
        String mime = detectMime(file.toPath());
        return file(partName, file, mime);
    }

    /** Creates a multipart file part with an explicit MIME type. */
    public static MultipartBody.Part file(String partName, File file, String mime) {
        // The body reads the file's bytes when the request is written, not here. The part's
        // filename is the file's own name without its directory.
        RequestBody body = RequestBody.create(file, safeMediaType(mime));
        return MultipartBody.Part.createFormData(partName, file.getName(), body);
    }

    // ---------- Map helpers ----------

    public static void put(Map<String, RequestBody> map, String key, String value) {
        map.put(key, AIParts.text(value));  // may be "" if null
    }
    public static void put(Map<String, RequestBody> map, String key, boolean value) {
        map.put(key, AIParts.bool(value));
    }
    public static void put(Map<String, RequestBody> map, String key, Number value) {
        map.put(key, AIParts.number(value));
    }
    public static void putJson(Map<String, RequestBody> map, String key, Object obj, Gson gson) {
        map.put(key, AIParts.json(obj, gson));
    }

    // ---------- Internals ----------

    private static String detectMime(Path path) {
        // probeContentType can return null or throw, and either way the code moves on to the
        // extension checks.
        try {
            String probed = Files.probeContentType(path);
            if (probed != null) return probed;
        } catch (Exception ignore) {}
        // fallbacks based on extension
        String name = path.getFileName().toString().toLowerCase();
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        return null; // will map to octet-stream
    }

    private static MediaType safeMediaType(String mime) {
        // A null or empty MIME type, or one that MediaType.get rejects, becomes
        // application/octet-stream so the upload still goes ahead.
        if (mime == null || mime.isEmpty()) return MEDIA_OCTET;
        try {
            return MediaType.get(mime);
        } catch (IllegalArgumentException e) {
            return MEDIA_OCTET;
        }
    }
}
