/*
 * Serves files over http on the loopback address only, picking each file through a PathResolver:
 * either the built-in one kept inside a base folder, or one passed in by the caller. start binds
 * the server and sends every request to handle. getServerUrl gives the address to load pages from
 * while it runs, and stop shuts it down so that start can be called again. handle decodes the
 * request path, resolves it, and falls back to index.html for folders. It then streams the whole
 * file or one requested byte range, with a content type taken from the file's extension.
 */
package org.renvaren.app.builder.common.utils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small web server on the loopback address serving local files, so that pages shown in the
 * builder's previews can load their scripts, audio and video over http. Files come from a base
 * folder, or from a resolver that maps each request path to a file (null for none). Byte ranges
 * are served for media.
 */
public class LocalWebServer {

	/**
	 * Maps the path of a request (e.g. "/abc/index.html") to a local file, or null.
	 */
	public interface PathResolver {
		/**
		 * Returning null makes the server answer 404.
		 */
		Path resolve(String requestPath);
	}

	/**
	 * Keyed by the lower-case extension without the dot; other extensions are sent as
	 * application/octet-stream.
	 */
	private static final Map<String, String> CONTENT_TYPES = new HashMap<>();
	static {
		CONTENT_TYPES.put("html", "text/html; charset=utf-8");
		CONTENT_TYPES.put("htm", "text/html; charset=utf-8");
		CONTENT_TYPES.put("js", "text/javascript; charset=utf-8");
		CONTENT_TYPES.put("mjs", "text/javascript; charset=utf-8");
		CONTENT_TYPES.put("css", "text/css; charset=utf-8");
		CONTENT_TYPES.put("json", "application/json");
		CONTENT_TYPES.put("svg", "image/svg+xml");
		CONTENT_TYPES.put("png", "image/png");
		CONTENT_TYPES.put("jpg", "image/jpeg");
		CONTENT_TYPES.put("jpeg", "image/jpeg");
		CONTENT_TYPES.put("gif", "image/gif");
		CONTENT_TYPES.put("webp", "image/webp");
		CONTENT_TYPES.put("mp3", "audio/mpeg");
		CONTENT_TYPES.put("ogg", "audio/ogg");
		CONTENT_TYPES.put("wav", "audio/wav");
		CONTENT_TYPES.put("m4a", "audio/mp4");
		CONTENT_TYPES.put("mp4", "video/mp4");
		CONTENT_TYPES.put("webm", "video/webm");
		CONTENT_TYPES.put("pdf", "application/pdf");
		CONTENT_TYPES.put("woff", "font/woff");
		CONTENT_TYPES.put("woff2", "font/woff2");
		CONTENT_TYPES.put("ttf", "font/ttf");
		CONTENT_TYPES.put("wasm", "application/wasm");
	}

	private final PathResolver mResolver;
	/**
	 * Null before start and after stop; getServerUrl relies on that to return null.
	 */
	private HttpServer mServer;

	public LocalWebServer(String baseDir) {
		Path base = Paths.get(baseDir).toAbsolutePath().normalize();
		mResolver = requestPath -> {
			// Leading slashes are stripped so the path resolves under base instead of replacing
			// it. normalize removes "..", so "/../x" ends up outside base and the check below
			// rejects it.
			Path path = base.resolve(requestPath.replaceFirst("^/+", "")).normalize();
			// nothing outside the base folder is served
			return path.startsWith(base) ? path : null;
		};
	}

	public LocalWebServer(PathResolver resolver) {
		mResolver = resolver;
	}

	/**
	 * Starts serving on the port (0 for any free one).
	 */
	public void start(int port) throws IOException {
		// Backlog 0 leaves the queue length to the system default; binding to the loopback address
		// keeps other machines from reaching the server.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public void stop() {
		if (mServer != null) {
			// Stops at once, without waiting for open exchanges to finish.
			mServer.stop(0);
			mServer = null;
		}
	}

	/**
	 * The address of the server, e.g. "http://127.0.0.1:53412" (no trailing slash).
	 */
	public String getServerUrl() {
		return (mServer != null) ? "http://127.0.0.1:" + mServer.getAddress().getPort() : null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			// Taking the raw path and decoding it through URI turns escapes such as %20 into
			// characters before the resolver sees them; the query string is not part of it.
			String requestPath = URI.create(exchange.getRequestURI().getRawPath()).getPath();
			Path path = (mResolver != null) ? mResolver.resolve(requestPath) : null;
			if (path != null && Files.isDirectory(path)) {
				path = path.resolve("index.html");
			}
			if (path == null || !Files.isRegularFile(path)) {
				// -1 sends the status with no body.
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			long length = Files.size(path);
			long start = 0;
			long end = length - 1;
			int status = 200;
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (range != null) {
				// Only the first match is used. For example "bytes=100-199" on a 1000-byte file
				// gives 100..199, and an end past the file is clamped to 999.
				Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
				if (m.find()) {
					if (!m.group(1).isEmpty()) {
						start = Long.parseLong(m.group(1));
						if (!m.group(2).isEmpty()) {
							end = Math.min(end, Long.parseLong(m.group(2)));
						}
					} else if (!m.group(2).isEmpty()) {
						// Suffix form: "bytes=-300" on a 1000-byte file gives start 700 and end
						// 999; a suffix longer than the file starts at 0.
						start = Math.max(0, length - Long.parseLong(m.group(2)));
					}
					// For example "bytes=1200-" on a 1000-byte file gives start 1200, past end
					// 999, so the answer is 416 with the total length.
					if (start > end) {
						exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
						exchange.sendResponseHeaders(416, -1);
						return;
					}
					status = 206;
					exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
				}
			}
			exchange.getResponseHeaders().set("Content-Type", getContentType(path));
			exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
			exchange.getResponseHeaders().set("Cache-Control", "no-cache");
			// Both ends are inclusive, so 100..199 gives 100 bytes.
			long count = end - start + 1;
			boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
			// For HEAD, -1 sends only the headers; otherwise the exact length is declared before
			// the body.
			exchange.sendResponseHeaders(status, head ? -1 : count);
			if (!head) {
				try (InputStream in = Files.newInputStream(path); OutputStream out = exchange.getResponseBody()) {
					in.skipNBytes(start);
					byte[] buffer = new byte[64 * 1024];
					long remaining = count;
					while (remaining > 0) {
						int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
						// The file ended before count bytes were read, so the loop stops instead
						// of spinning.
						if (n < 0) {
							break;
						}
						out.write(buffer, 0, n);
						remaining -= n;
					}
				}
			}
		} finally {
			// The exchange is closed on every path, including the 404, 416 and exception cases.
			exchange.close();
		}
	}

	private static String getContentType(Path path) {
		String ext = FileUtils.getFilenameExt(path.getFileName().toString()).toLowerCase();
		String type = CONTENT_TYPES.get(ext);
		return (type != null) ? type : "application/octet-stream";
	}
}
