package org.vellavel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.vellavel.model.AudioItems;
import org.vellavel.model.FilesetIdItem;
import org.vellavel.model.Filesets;
import org.vellavel.model.TimestampItems;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DBP4 {

	/*
	 * NOTE: This class requires retrofit2 and okhttp3 libraries.
	 */

	// Base API Url
	static final String BASE_URL = "https://4.dbt.io";
	final String url;
	final String apiKey;
	final DBP4Service service;
	final boolean logging;

	OkHttpClient serviceClient = null;
	OkHttpClient downloadClient = null;
	
	/**
	 * Creates a new API instance
	 */
	public DBP4(String url, String apiKey, boolean logging) {
		// A blank or unparsable url falls back to the dbp4.api.url setting, else BASE_URL.
		this.url = isValidUrl(url) ? url : System.getProperty("dbp4.api.url", BASE_URL);
		this.apiKey = apiKey;
		// url and logging must be assigned before createService, which builds the service client
		// from them.
		this.logging = logging;
		this.service = createService();
	}
	
	/**
	 * Valid means non-blank and accepted by HttpUrl.parse, which takes only http and https URLs.
	 */
	private boolean isValidUrl(String url) {
		boolean result = false;
		if (isNotBlank(url)) {
			HttpUrl checkUrl = HttpUrl.parse(url);
			result = checkUrl != null;
		}
		return result;
	}
	
	public DBP4(String url, String apiKey) {
		this(url, apiKey, false);
	}

	private static boolean isNotBlank(String str) {
		boolean result;
		if (str == null) {
			result = false;
		} else {
			// Strings of only whitespace count as blank.
			result = !str.isEmpty() && !str.trim().isEmpty();
		}
		return result;
	}

	/**
	 * Creates a new HashMap to hold query parameters
	 */
	public HashMap<String, String> emptyOptions() {
		return new HashMap<String, String>();
	}

	public String getApiKey() {
		return apiKey;
	}

	/**
	 * Gets the Retrofit client service.
	 */
	public DBP4Service getService() {
		return service;
	}

	/**
	 * Creates the Retrofit client.
	 */
	protected DBP4Service createService() {
		Retrofit retrofit = new Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create()).client(getServiceClient()).build();
		return retrofit.create(DBP4Service.class);
	}

	/**
	 * Gets OkHttpClient object for use with the Retrofit service.
	 */
	protected OkHttpClient getServiceClient() {
		if (serviceClient == null) {
			// Every service request gets the v and key headers. The key is read again for each
			// request.
			OkHttpClient.Builder builder = new OkHttpClient().newBuilder().addInterceptor(new Interceptor() {
				@Override
				public Response intercept(Interceptor.Chain chain) throws IOException {
					Request originalRequest = chain.request();

					// Create authenticated request
					Request.Builder builder = originalRequest.newBuilder()
						.header("v", "4")
						.header("key", getApiKey());

					Request newRequest = builder.build();
					return chain.proceed(newRequest);
				}
			});

			if (logging) {
				HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
				interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
				// Keep the API key out of the logs
				interceptor.redactHeader("key");
				builder.addInterceptor(interceptor);
			}
			serviceClient = builder.build();
		}

		return serviceClient;
	}

	/**
	 * Gets OkHttpClient object to use with downloading files from non-API URLs.
	 */
	protected OkHttpClient getDownloadClient() {
		if (downloadClient == null) {
			// This client adds no v or key header, unlike the service client.
			OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

			if (logging) {
				HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
				interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
				// Logs full bodies, and no header is redacted here.
				builder.addInterceptor(interceptor);
			}
			downloadClient = builder.build();
		}

		return downloadClient;
	}

	/**
	 *  Downloads a file from a file URL.
	 *
	 * @param url the file download URL
     * @param callback callback method to be executed on complete
     */
	public void downloadFile(String url, Callback callback) {
		Request request = new Request.Builder().url(url).build();
		getDownloadClient().newCall(request).enqueue(callback);
	}

	/**
	 * Downloads a file from a file URL and saves it to the target filename.
	 *
	 * @param url The file download URL.
	 * @param targetFilename The file to save the download to.
	 * @param progressListener listener for progress and cancellation; may be null
	 * @return The number of bytes read.
	 */
	public long downloadFile(String url, String targetFilename, DownloadProgressListener progressListener) throws IOException, InterruptedException {
		long fileSize = 0;
		Request request = new Request.Builder().url(url).build();
		// try-with-resources closes the response on every path, including cancellation and error
		// statuses.
		try (Response response = getDownloadClient().newCall(request).execute()) {
			if (response.isSuccessful()) {
				okhttp3.ResponseBody responseBody = response.body();
				if (responseBody != null) {
					File targetFile = new File(targetFilename);
					File parentDir = targetFile.getParentFile();
					if (parentDir != null) {
						parentDir.mkdirs();
					}

					try (InputStream in = responseBody.byteStream(); FileOutputStream out = new FileOutputStream(targetFile)) {
						byte[] buffer = new byte[65536]; // 64kb
						int len = 0;
						// Loops until read returns -1. A read of 0 bytes just goes round again.
						while ((len = in.read(buffer)) >= 0) {
							// Cancellation is checked after each read, so at most one 64 KB chunk
							// is read but not written. The partly written file is closed, not
							// deleted.
							if (progressListener != null && progressListener.isCancelled()) {
								throw new InterruptedException();
							}

							out.write(buffer, 0, len);
							fileSize += len;
							if (progressListener != null) {
								// Gets the running total, not the size of this chunk.
								progressListener.onBytesDownloaded(fileSize);
							}
						}
					}
				} else {
					throw new IOException("Empty response body");
				}
			} else {
				throw new IOException("HTTP " + response.code());
			}
		}

		return fileSize;
	}

	/**
	 * Synchronously get list of pages of /languages response body as string
	 * @param countryCode country code filter or null
	 * @return list of string response bodies or empty list if not successful. 
	 */
	public List<String> getLanguageResponsePages(String countryCode) {
		return getPagedResponseBodies(service.getLanguages(countryCode));
	}

	/**
	 * Synchronously get /languages?language_code=[languageCode] response body as string
	 * @param languageCode language code
	 * @return string response body or empty string if not successful
	 */
	public String getLanguageResponseForLanguageCode(String languageCode) {
		return executeResponseBody(service.getLanguagesByLanguageCode(languageCode)).getBody();
	}

	/**
	 * Synchronously get /languages/[language_id] response body as string
	 * @param languageId language id
	 * @return string response body or empty string if not successful
	 */
	public String getLanguageResponse(String languageId) {
		return executeResponseBody(service.getLanguage(languageId)).getBody();
	}

	/**
	 * Synchronously get list of pages of /bibles response body as string
	 * @param media media type (e.g., "text_plain" or "audio")
	 * @param languageCode language code
	 * @return list of string response bodies or empty list if not successful
	 */
	public List<String> getBibleResponsePages(String media, String languageCode) {
		return getPagedResponseBodies(service.getBibles(media, languageCode));
	}

	/**
	 * Get fileset(s) matching the given parameters
	 *
	 * @param filesetId fileset to retrieve
	 * @param type type of fileset (e.g., "audio" or "text_plain")
	 * @param bookId book identifier
	 * @param chapterId chapter number
	 * @param options additional options
	 * @param callback callback method to be executed on complete
     */
	public void getFilesets(String filesetId, String type, String bookId, String chapterId, HashMap<String, String> options, retrofit2.Callback<Filesets> callback) {
		// These go into the caller's map, so the entries stay there if the map is reused.
		if (bookId != null) {
			options.put("book_id", bookId);
		}
		if (chapterId != null) {
			options.put("chapter_id", chapterId);
		}

		Call<Filesets> call = service.getFilesets(filesetId, type, options);
		call.enqueue(callback);
	}

	/**
	 * Get a list of audio items in a bulk call for a bible
	 *
	 * @param filesetId fileset id
	 * @param callback callback method to be executed on complete
     */
	public void getBulkAudioItems(String filesetId, retrofit2.Callback<AudioItems> callback) {
		Call<AudioItems> call = service.getAudioItems(filesetId);
		call.enqueue(callback);
	}

	/**
	 * Synchronously get list of audio items in a bulk call
	 *
	 * @param filesetId fileset id
	 * @return list of audio items or null if not successful
	 */
	public AudioItems fetchBulkAudioItems(String filesetId) {
		AudioItems result = null;
		try {
			// Returns null on an error status, an empty body or an exception. UnknownHostException
			// and InterruptedIOException, which includes timeouts, are not logged.
			retrofit2.Response<AudioItems> response = service.getAudioItems(filesetId).execute();
			if (response.isSuccessful()) {
				result = response.body();
			}
		} catch (UnknownHostException | InterruptedIOException e) {
			// No Internet available, suppress stack trace
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	public TimestampItems fetchTimestamps(String filesetId, String bookId, int chapter) {
		TimestampItems result = null;
		try {
			retrofit2.Response<TimestampItems> response = service.getTimestamps(filesetId, bookId, chapter).execute();
			if (response.isSuccessful()) {
				result = response.body();
			}
		} catch (UnknownHostException | InterruptedIOException e) {
			// No Internet available, suppress stack trace
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	public List<FilesetIdItem> fetchTimestampFilesets() {
		List<FilesetIdItem> result = new ArrayList<FilesetIdItem>();
		try {
			retrofit2.Response<List<FilesetIdItem>> response = service.getTimestampFilesets().execute();
			// Returns an empty list, never null.
			if (response.isSuccessful() && response.body() != null) {
				result = response.body();
			}
		} catch (UnknownHostException | InterruptedIOException e) {
			// No Internet available, suppress stack trace
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Get status code from streaming request on a fileset.
	 *
	 * @param filesetId fileset id
	 * @return status code (200 = has permissions, 401 = not authorized, 403 = forbidden, 500 = misc error)
     */
	public int checkStreamPermission(String filesetId) {
		Call<Void> call = service.checkStreamPermission(filesetId);
		try {
			// Make a HEAD request to the fileset.
			// Return status code indicating if streaming is authorized.
			retrofit2.Response<Void> response = call.execute();
			// Any HTTP status is returned as is, errors included. Only an exception leads to 500,
			// so 500 can also mean no connection.
			return response.code();
		} catch (UnknownHostException | InterruptedIOException e) {
			// No Internet available, suppress stack trace
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 500;
	}

	/**
	 * Get status code from download request on a fileset.
	 *
	 * @param filesetId fileset id
     * @return status code (200 = has permissions, 401 = not authorized, 403 = forbidden, 500 = misc error)
     */
	public int checkDownloadPermission(String filesetId) {
		Call<Void> call = service.checkDownloadPermission(filesetId);
		try {
			// Make a HEAD request to the download url of the fileset.
			// Return status code indicating if downloading is authorized.
			retrofit2.Response<Void> response = call.execute();
			return response.code();
		} catch (UnknownHostException | InterruptedIOException e) {
			// No Internet available, suppress stack trace
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 500;
	}

	/**
	 * Get a url to stream an audio item from a fileset
	 *
	 * @param filesetId fileset id
	 * @param bookId book id for the content to download
	 * @param chapter chapter number for the content to download
	 * @param callback callback method to be executed on complete
     */
	public void getStreamAudioItem(String filesetId, String bookId, int chapter, retrofit2.Callback<ResponseBody> callback) {
		Call<ResponseBody> call = service.getStreamAudioItem(filesetId, bookId, chapter);
		call.enqueue(callback);
	}

	/**
	 * Get a url to download an audio item from a fileset
	 *
	 * @param filesetId fileset id
	 * @param bookId book id for the content to download
	 * @param chapter chapter number for the content to download
     * @param callback callback method to be executed on complete
     */
	public void getDownloadAudioItem(String filesetId, String bookId, int chapter, retrofit2.Callback<ResponseBody> callback) {
		Call<ResponseBody> call = service.getDownloadAudioItem(filesetId, bookId, chapter);
		call.enqueue(callback);
	}

	private List<String> getPagedResponseBodies(Call<ResponseBody> call) {
		List<String> result = new ArrayList<String>();
		boolean done = false;
		// Stops at the first blank body and returns the pages fetched so far. A failed first call
		// gives an empty list.
		while (! done && call != null) {
			DbpResponse dbpResponse = executeResponseBody(call);
			if (isNotBlank(dbpResponse.getBody())) {
				result.add(dbpResponse.getBody());

				// Add additional pages as needed
				String nextPageUrl = getNextPageUrl(dbpResponse.getBody(), dbpResponse.getRequestUrl());
				if (isNotBlank(nextPageUrl)) {
					// The next-page URL may be absolute or relative; Retrofit's @Url resolves a
					// relative one against the base URL.
					call = service.getUrl(nextPageUrl);
				} else {
					done = true;
				}
			} else {
				done = true;
			}
		}

		return result;
	}

	private DbpResponse executeResponseBody(Call<ResponseBody> call) {
		String result = "";
		// The request URL is kept so getNextPageUrlFromPageCounts can set the page parameter on
		// it.
		String requestUrl = call.request().url().toString();
		try {
			retrofit2.Response<ResponseBody> response = call.execute();
			if (response.isSuccessful()) {
				// try-with-resources closes the body after string() has read it.
				try (okhttp3.ResponseBody responseBody = response.body()) {
					// Read response body
					if (responseBody != null) {
						result = responseBody.string();
					}
				}
			}
		} catch (UnknownHostException | InterruptedIOException e) {
			// No Internet available, suppress stack trace
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The body is an empty string on any failure, which the paging loop treats as the last
		// page.
		return new DbpResponse(requestUrl, result);
	}

	private String getNextPageUrl(String responseBody, String requestUrl) {
		String nextPageUrl = "";

		// Get the url for the next page from the meta / pagination element
		JsonParser parser = new JsonParser();
		// JSON may escape '/' as '\/'. Unescaping before parsing keeps the URLs readable.
		JsonObject json = parser.parse(responseBody.replace("\\/", "/"));
		if (json != null) {
			JsonObject meta = json.getValueAsObject("meta");
			if (meta != null) {
				JsonObject pagination = meta.getValueAsObject("pagination");
				if (pagination != null) {
					// Order of lookup: next_page_url, then next, then the page counts.
					nextPageUrl = pagination.getValueAsString("next_page_url");
					if (! isNotBlank(nextPageUrl)) {
						nextPageUrl = pagination.getValueAsString("next");
					}

					// Otherwise build the url from the page counts
					if (! isNotBlank(nextPageUrl)) {
						nextPageUrl = getNextPageUrlFromPageCounts(requestUrl, pagination);
					}
				}
			}
		}

		return nextPageUrl;
	}

	private String getNextPageUrlFromPageCounts(String requestUrl, JsonObject pagination) {
		String nextPageUrl = "";
		int nextPage;
		String currentPageStr = pagination.getValueAsString("current_page");
		String totalPagesStr = pagination.getValueAsString("total_pages");
		String lastPageStr = pagination.getValueAsString("last_page");
		if (isNotBlank(currentPageStr)) {
			nextPage = Integer.parseInt(currentPageStr);
			// total_pages takes precedence over last_page.
			String lastPageValue = isNotBlank(totalPagesStr) ? totalPagesStr : lastPageStr;
			if (isNotBlank(lastPageValue)) {
				int lastPage = Integer.parseInt(lastPageValue);

				// If there is another page, set up the next url to request
				HttpUrl currentUrl = HttpUrl.parse(requestUrl);
				// With current_page 2 and total_pages 5, this builds the request URL with page=3,
				// replacing any existing page parameter. With current_page 5 nothing is built and
				// paging stops.
				if (++nextPage <= lastPage && currentUrl != null) {
					nextPageUrl = currentUrl.newBuilder()
							.setQueryParameter("page", Integer.toString(nextPage))
							.build().toString();
				}
			}
		}

		return nextPageUrl;
	}

	/**
	 * Pairs a response body with the URL that produced it.
	 */
	private static class DbpResponse {
		private final String mRequestUrl;
		private final String mBody;

		public DbpResponse(String requestUrl, String body) {
			mRequestUrl = requestUrl;
			mBody = body;
		}

		public String getRequestUrl() {
			return mRequestUrl;
		}

		public String getBody() {
			return mBody;
		}
	}

	/**
	 * isCancelled is polled once per chunk read. onBytesDownloaded gets the cumulative byte count.
	 */
	public interface DownloadProgressListener {

		boolean isCancelled();

		void onBytesDownloaded(long bytesDownloaded);
	}

	/**
	 * The getters build a client if none exists, so this may create one only to shut it down.
	 * Setting the fields to null makes later getter calls build fresh clients.
	 */
	public void shutdownAndWaitClients() {
		waitClient(getServiceClient(), "service");
		serviceClient = null;

		waitClient(getDownloadClient(), "download");
		downloadClient = null;
	}

	private void waitClient(OkHttpClient client, String type)  {
		// shutdown() stops new dispatches and returns without waiting for running calls. evictAll
		// closes idle pooled connections.
		client.dispatcher().executorService().shutdown();
		client.connectionPool().evictAll();
	}
}
