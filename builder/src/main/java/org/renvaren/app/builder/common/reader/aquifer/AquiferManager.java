/*
 * Fetches Aquifer resource collections and writes them to a text file of backslash markers.
 * getResourceContents runs three stages chained through nested listeners: a paged search, then a
 * parallel fetch of each resource's content with retry, then, for study notes only, a parallel
 * fetch of associations. writeAquiferResources wraps that chain, sorts the results and writes the
 * file. Collections marked as GitHub-sourced skip the API and run GitHubAquiferResourceDownloader
 * on a new thread. The two active-call lists are shared between the fetch tasks and
 * cancelAllRequests, and listener callbacks may arrive on worker threads rather than the caller's.
 */
package org.renvaren.app.builder.common.reader.aquifer;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferAvailableLanguage;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferLanguagesForResourceCollectionResponse;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferLicenseInfo;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferPassageAssociation;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferResourceAssociationsResponse;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferResourceResponse;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferResponse;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferSearchResourcesResponse;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferSearchResultsItem;
import org.renvaren.app.builder.common.reader.aquifer.wizard.AddAquiferResourceInfo;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.Encryption;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.library.BookCodes;
import org.renvaren.app.lib.scripture.resources.AquiferCollections;
import org.renvaren.app.lib.scripture.resources.ResourceType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AquiferManager {

	// AQUIFER_KEY_ENCRYPTED is the encrypted version of the Aquifer key.
	// It is decrypted in getAquiferApiKey().
	private static final String AQUIFER_KEY_ENCRYPTED = "k0Tmv7NI+ZJRx/mnfkBDzQrB3Nw/w/EbRVjG3HK+9la1PZ2kc2B79A==";
	/**
	 * Both retry loops treat this status as "wait and try again"; any other unsuccessful status
	 * ends the attempt at once.
	 */
	private static final int HTTP_TOO_MANY_REQUESTS = 429;

	/**
	 * Used only to turn the language code into a language name for the file header.
	 */
	private final Settings mSettings;
	// Keep track of Retrofit Call objects for each ongoing API request, so they can be cancelled.
	// The lists are touched from pool threads and the caller's thread, so they are copy-on-write.
	private final List<Call<AquiferResourceResponse>> mActiveResourceContentCalls = new CopyOnWriteArrayList<>();
	/**
	 * Unlike the content list, this list is also cleared when every association future has
	 * finished; the content list is cleared only by cancelAllRequests.
	 */
	private final List<Call<AquiferResourceAssociationsResponse>> mActiveAssociationCalls = new CopyOnWriteArrayList<>();

	public AquiferManager(Settings settings) {
		mSettings = settings;
	}

	/**
	 * Each stage's listener forwards errors, failures and progress unchanged to the caller's
	 * listener, and only a success moves on to the next stage. The caller therefore gets exactly
	 * one success: the search response, with contents and associations filled in where they were
	 * fetched.
	 */
	public void getResourceContents(String resourceCollectionCode, String languageCode, String bookCode,
									AquiferResponseListener listener) {
		// Set up a listener for after the search results.
		AquiferResponseListener searchListener = new AquiferResponseListener() {
			@Override
			public void onResponseSuccess(AquiferResponse response) {
				// The search response object is carried through the later stages and filled in,
				// rather than a new one being built.
				doAfterSearchResults(resourceCollectionCode, response, listener);
			}
			@Override
			public void onResponseError(String error) {
				listener.onResponseError(error);
			}
			@Override
			public void onFailure(String message) {
				listener.onFailure(message);
			}

			@Override
			public void onProgress(String message, double percent) {
				listener.onProgress(message, percent);
			}
		};

		// Get the search results from Aquifer.
		searchResources(searchListener, resourceCollectionCode, languageCode, bookCode);
	}

	private void doAfterSearchResults(String resourceCollectionCode, AquiferResponse response,
									  AquiferResponseListener listener) {
		// Process the search results.
		List<Integer> resourceIds = response.getSearchResourcesResponse().getItemsAsListOfIds();
		// An empty search ends the chain here, and success is reported with no resource responses
		// attached.
		if (!resourceIds.isEmpty()) {
			// Set up a listener for after the resource contents.
			AquiferResponseListener resourceListener = new AquiferResponseListener() {
				@Override
				public void onResponseSuccess(AquiferResponse resourceResponse) {
					// At this point, all of the resource contents have been combined into a list
					// of AquiferResourceResponse objects.
					response.setResourceResponses(resourceResponse.getResourceResponses());
					// Contents are fully collected before associations are requested, because the
					// association stage reads the resource ids from these responses.
					doAfterGettingResourceContents(resourceCollectionCode, resourceIds, response, listener);
				}
				@Override
				public void onResponseError(String error) {
					listener.onResponseError(error);
				}
				@Override
				public void onFailure(String message) {
					listener.onFailure(message);
				}

				@Override
				public void onProgress(String message, double percent) {
					listener.onProgress(message, percent);
				}
			};

			// Get the resource contents from Aquifer.
			getResourceContentsFromAquifer(resourceCollectionCode, resourceIds, resourceListener);
		} else {
			listener.onResponseSuccess(response);
		}
	}

	/**
	 * The collection's resource type decides this, and it also sets how the progress range is
	 * split between the content and association stages.
	 */
	private boolean needsAssociations(String resourceCollectionCode) {
		ResourceType resourceType = AquiferCollections.getCollectionResourceType(resourceCollectionCode);
		// Study Notes need associations, so are currently the only ones that need them.
		return (resourceType == ResourceType.STUDY_NOTES);
	}

	private void doAfterGettingResourceContents(String resourceCollectionCode, List<Integer> resourceIds,
												AquiferResponse response,
												AquiferResponseListener listener) {
		// Set up a listener for after the resource associations.
		AquiferResponseListener associationListener = new AquiferResponseListener() {
			@Override
			public void onResponseSuccess(AquiferResponse associationResponse) {
				// The argument is ignored, because the association stage writes its results into
				// the resource responses already held by response.
				listener.onResponseSuccess(response);
			}
			@Override
			public void onResponseError(String error) {
				listener.onResponseError(error);
			}
			@Override
			public void onFailure(String message) {
				listener.onFailure(message);
			}

			@Override
			public void onProgress(String message, double percent) {
				listener.onProgress(message, percent);
			}
		};

		if (needsAssociations(resourceCollectionCode)) {
			// Get the resource associations from the search results.
			getResourceAssociations(response, associationListener);
		} else {
			listener.onResponseSuccess(response);
		}
	}

	/**
	 * Resources whose fetch failed appear as null entries in the list given to the listener,
	 * because the retry method returns null instead of throwing.
	 */
	private void getResourceContentsFromAquifer(String resourceCollectionCode, List<Integer> resourceIds,
												AquiferResponseListener listener) {
		String apiKey = getAquiferApiKey();
		AquiferService service = AquiferApiClient.getAquiferService();

		// The onProgress() method receives an optional message string and the percent done
		// (0 - 100, or -1.0 if ongoing with no target value).
		CompletableFuture<List<AquiferResourceResponse>> futureResponses =
				getResourceContentsFromAquifer(resourceCollectionCode, service, apiKey, resourceIds, listener);
		futureResponses.thenAccept(allResponses -> {
			// Create the final AquiferResponse
			AquiferResponse aquiferResponse = new AquiferResponse();
			aquiferResponse.setResourceResponses(allResponses);
			listener.onResponseSuccess(aquiferResponse);
		}).exceptionally(throwable -> {
			// Notify of failure.
			listener.onFailure(throwable.getMessage());
			return null;
		});
	}

	/**
	 * Each call is registered in mActiveResourceContentCalls before its task starts, so
	 * cancelAllRequests can reach it. supplyAsync with no executor runs the tasks on the common
	 * ForkJoinPool.
	 */
	private CompletableFuture<List<AquiferResourceResponse>> getResourceContentsFromAquifer(String resourceCollectionCode,
																   AquiferService service, String apiKey,
																   List<Integer> resourceIds,
																   AquiferResponseListener listener) {
		// Create a Call for each resource Id.
		List<CompletableFuture<AquiferResourceResponse>> futures = new ArrayList<>();
		AtomicInteger completedTasks = new AtomicInteger(0);
		int totalTasks = resourceIds.size();

		for (int resourceId : resourceIds) {
			Call<AquiferResourceResponse> call = service.getResourceAsJson(apiKey, resourceId);
			// The original call is kept only as a template and cancel flag; the retry loop
			// executes clones of it.
			mActiveResourceContentCalls.add(call);

			CompletableFuture<AquiferResourceResponse> future = CompletableFuture.supplyAsync(() ->
					getResourceContentsWithRetry(resourceCollectionCode, resourceId, call,
							completedTasks, totalTasks, listener)
			);

			futures.add(future);
		}

		// Wait for all requests to complete.
		return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
				.thenApply(v -> futures.stream()
						.map(CompletableFuture::join)
						.collect(Collectors.toList()));
	}

	@Nullable
	private AquiferResourceResponse getResourceContentsWithRetry(String resourceCollectionCode, int resourceId,
						Call<AquiferResourceResponse> call, AtomicInteger completedTasks, int totalTasks,
						AquiferResponseListener listener) {
		// Only rate-limit responses use up retries, so at most five 429 waits happen before the
		// task gives up.
		int maxRetries = 5;
		int retryCount = 0;
		// Contents fill progress 0-50 when associations follow and 0-100 otherwise. For example,
		// with maxProgress 50, when 3 of 4 tasks are done the progress is 150 / 4 = 37.5.
		int maxProgress = (needsAssociations(resourceCollectionCode)) ? 50: 100;

		while (retryCount < maxRetries) {
			// A cancelled original means no further attempt is started.
			if (call.isCanceled()) {
				return null;
			}
			try {
				// A Retrofit Call can be executed only once, so each attempt clones the original
				// call.
				Response<AquiferResourceResponse> response = call.clone().execute(); // Blocking call
				if (response.isSuccessful()) {
					// Increment the thread-safe completed task counter.
					int completed = completedTasks.incrementAndGet();
					// The counter is shared across all tasks, so the percent reflects total
					// completion, not this resource's own attempt.
					double percentProgress = (double)(completed * maxProgress) / totalTasks;
					// The onProgress() method receives the percent done (0 - 100).
					listener.onProgress(getString("Aquifer_Progress_Resource_Contents"), percentProgress);
					return response.body(); // Success, return the body
				} else if (response.code() == HTTP_TOO_MANY_REQUESTS) { //429 code means server is busy
					String retryAfterHeader = response.headers().get("retry-after");
					// Default to 15 seconds if header is absent
					int retryAfter = (retryAfterHeader != null) ? Integer.parseInt(retryAfterHeader) + 1 : 15;
					System.out.println("Rate limit exceeded. Retrying after " + retryAfter + " seconds...");
					Thread.sleep(retryAfter * 1000L); // Wait before retrying
					retryCount++;
				} else {
					String errorMessage = " (HTTP response code: " + response.code() + ")";
					System.err.println("Error fetching resource contents with ID: " + resourceId + errorMessage);
					// Non-429 errors are not retried, and the resource becomes a null entry in the
					// result list.
					return null;
				}
			} catch (IOException | InterruptedException e) {
				String errorMessage = " (" + e.getMessage() + ")";
				System.err.println("Error fetching resource contents with ID: " + resourceId + errorMessage);
				// An interrupted sleep is handled like a network error: this resource is abandoned
				// and returns null.
				return null;
			}
		}

		// Max retries reached.
		String errorMessage = " (" + maxRetries + " retries)";
		System.err.println("Max retries reached for resource contents with ID: " + resourceId + errorMessage);
		return null;
	}

	/**
	 * Only the original calls are cancelled, so the retry loops stop before their next attempt. A
	 * content task then yields null and an association task yields its resource unchanged.
	 */
	public void cancelAllRequests() {
		for (Call<AquiferResourceResponse> call : mActiveResourceContentCalls) {
			// The originals are never executed, since the loops run clones, so this check passes
			// for every registered call.
			if (!call.isExecuted()) {
				call.cancel();
			}
		}
		mActiveResourceContentCalls.clear();

		for (Call<AquiferResourceAssociationsResponse> call : mActiveAssociationCalls) {
			if (!call.isExecuted()) {
				call.cancel();
			}
		}
		mActiveAssociationCalls.clear();
	}

	/**
	 * Success always passes resourcesResponse itself, whose resource responses have been updated
	 * in place.
	 */
	private void getResourceAssociations(AquiferResponse resourcesResponse, AquiferResponseListener listener) {
		String apiKey = getAquiferApiKey();
		AquiferService service = AquiferApiClient.getAquiferService();

		// The onProgress() method receives an optional message string and the percent done
		// (0 - 100, or -1.0 if ongoing with no target value).
		CompletableFuture<Void> futureResponses =
				getResourceAssociationsAndAssign(service, apiKey, resourcesResponse, listener);
		futureResponses.thenAccept(responses -> {
			listener.onResponseSuccess(resourcesResponse);
		}).exceptionally(throwable -> {
			// Notify of failure.
			listener.onFailure(throwable.getMessage());
			return null;
		});
	}

	/**
	 * Null content entries, from failed fetches, get no association request. Each non-null entry
	 * gets its own registered call and pool task.
	 */
	private CompletableFuture<Void> getResourceAssociationsAndAssign(AquiferService service,
										  String apiKey, AquiferResponse resourcesResponse,
										  AquiferResponseListener listener) {
		// Create a Call for each resource Id.
		List<CompletableFuture<AquiferResourceResponse>> associationFutures = new ArrayList<>();
		List<AquiferResourceResponse> resourceResponses = resourcesResponse.getResourceResponses();
		AtomicInteger completedTasks = new AtomicInteger(0);
		int totalTasks = resourceResponses.size();

		for (AquiferResourceResponse resourceResponse : resourceResponses) {
			if (resourceResponse != null) {
				// The associations are assigned to the resource response they were requested for.
				int resourceId = resourceResponse.getId();
				Call<AquiferResourceAssociationsResponse> call =
						service.getResourceAssociations(apiKey, resourceId);
				mActiveAssociationCalls.add(call);

				// Each task returns the same resource response object it was given, whether or not
				// the associations were attached.
				CompletableFuture<AquiferResourceResponse> future = CompletableFuture.supplyAsync(() ->
						getResourceAssociationsWithRetry(call, resourceResponse, listener,
								completedTasks, totalTasks)
				);

				associationFutures.add(future);
			}
		}

		// Clearing runs only after every association task has finished.
		return CompletableFuture.allOf(associationFutures.toArray(new CompletableFuture[0]))
				.thenRun(mActiveAssociationCalls::clear)
				.exceptionally(throwable -> {
					// Notify of failure.
					listener.onFailure(throwable.getMessage());
					// After reporting, the future completes with null instead of staying
					// exceptional.
					return null;
				});
	}

	private AquiferResourceResponse getResourceAssociationsWithRetry(
			Call<AquiferResourceAssociationsResponse> call, AquiferResourceResponse resourceResponse,
			AquiferResponseListener listener, AtomicInteger completedTasks, int totalTasks) {
		int maxRetries = 5;
		int retryCount = 0;

		while (retryCount < maxRetries) {
			// A cancelled original means no further attempt is started.
			if (call.isCanceled()) {
				// A cancelled request leaves the resource without associations, but it still
				// counts as a result.
				return resourceResponse;
			}
			try {
				Response<AquiferResourceAssociationsResponse> response = call.clone().execute(); // Blocking call

				if (response.isSuccessful()) {
					AquiferResourceAssociationsResponse associationResponse = response.body();

					// A successful response with an empty body still counts as done for progress,
					// with no associations set.
					if (associationResponse != null) {
						// Passage associations later supply the \ref line and the sort key;
						// resource associations are stored but not written to the file here.
						resourceResponse.setPassageAssociations(associationResponse.getPassageAssociations());
						resourceResponse.setResourceAssociations(associationResponse.getResourceAssociations());
					}

					// Increment the thread-safe completed task counter.
					int completed = completedTasks.incrementAndGet();
					// Associations fill progress 50-100. For example, with 2 of 4 done the
					// progress is 50 + 100 / 4 = 75.
					double percentProgress = 50.0 + (double)(completed * 50) / totalTasks;
					// The onProgress() method receives the percent done (0 - 100).
					listener.onProgress(getString("Aquifer_Progress_Resource_Associations"), percentProgress);

					return resourceResponse; // Success, return the corresponding resource response

				} else if (response.code() == HTTP_TOO_MANY_REQUESTS) { //429 code means server is busy
					String retryAfterHeader = response.headers().get("retry-after");
					// Default to 15 seconds if header is absent.
					int retryAfter = (retryAfterHeader != null) ? Integer.parseInt(retryAfterHeader) + 1 : 15;
					System.out.println("Rate limit exceeded. Retrying after " + retryAfter + " seconds...");
					Thread.sleep(retryAfter * 1000L); // Wait before retrying.
					retryCount++;
				} else {
					System.err.println("Error fetching resource associations with ID: " + getResponseId(resourceResponse));
					return resourceResponse; // Return without associations
				}
			} catch (IOException | InterruptedException e) {
				System.err.println("Error fetching resource associations with ID: " + getResponseId(resourceResponse));
				return resourceResponse; // Return without associations
			}
		}

		System.err.println("Max retries reached for resource associations with ID: " + getResponseId(resourceResponse));
		return resourceResponse; // Return without associations after failed retries
	}

	@NotNull
	private static String getResponseId(AquiferResourceResponse resourceResponse) {
		// Null-safe label used only in log messages.
		return (resourceResponse != null) ? Integer.toString(resourceResponse.getId()) : "[unknown]";
	}

	public void getLanguagesForResourceCollection(String resourceCollectionCode,
												  AquiferResponseListener listener) {
		// GitHub-sourced collections never reach the Aquifer API or need its key.
		if (AquiferCollections.isGitHubSourced(resourceCollectionCode)) {
			getLanguagesForResourceCollectionFromGitHub(resourceCollectionCode, listener);
			return;
		}

		String apiKey = getAquiferApiKey();
		AquiferService service = AquiferApiClient.getAquiferService();


		Call<AquiferLanguagesForResourceCollectionResponse> call =
				service.getLanguagesForResourceCollection(apiKey, resourceCollectionCode);

		// enqueue runs the request asynchronously, so this method returns before either callback
		// fires.
		call.enqueue(new Callback<AquiferLanguagesForResourceCollectionResponse>() {
			@Override
			public void onResponse(@NotNull Call<AquiferLanguagesForResourceCollectionResponse> call,
								   @NotNull Response<AquiferLanguagesForResourceCollectionResponse> response) {

				// Success requires a body as well as a 2xx status; a 2xx status with no body goes
				// to the error branch.
				if (response.isSuccessful() && response.body() != null) {
					AquiferResponse aquiferResponse = new AquiferResponse();
					aquiferResponse.setLanguagesForResourceCollection(response.body());
					listener.onResponseSuccess(aquiferResponse); // Notify success
				} else {
					// Handle error response
					try {
						// The raw error body text is passed through as the error message. If that
						// text cannot be read, the IOException is rethrown unchecked inside the
						// callback instead of reaching the listener.
						listener.onResponseError(response.errorBody().string());
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}

			@Override
			public void onFailure(@NotNull Call<AquiferLanguagesForResourceCollectionResponse> call, Throwable t) {
				listener.onFailure(t.getMessage());
			}
		});
	}

	private void getLanguagesForResourceCollectionFromGitHub(String resourceCollectionCode,
														  AquiferResponseListener listener) {
		// Runs on its own thread so the blocking GitHub listing does not hold up the caller.
		new Thread(() -> {
			String owner = AquiferCollections.getCollectionGitHubOwner(resourceCollectionCode);
			String repo = AquiferCollections.getCollectionGitHubRepo(resourceCollectionCode);
			String basePath = AquiferCollections.getCollectionGitHubBasePath(resourceCollectionCode);
			GitHubAquiferResourceDownloader downloader = new GitHubAquiferResourceDownloader();
			List<String> languageCodes = downloader.listAvailableLanguages(owner, repo, basePath);

			List<AquiferAvailableLanguage> availableLanguages = new ArrayList<>();
			for (String languageCode : languageCodes) {
				// Only the language code is set on each entry, since the GitHub listing gives just
				// codes.
				AquiferAvailableLanguage language = new AquiferAvailableLanguage();
				language.setLanguageCode(languageCode);
				availableLanguages.add(language);
			}

			AquiferLanguagesForResourceCollectionResponse collectionResponse = new AquiferLanguagesForResourceCollectionResponse();
			collectionResponse.setAvailableLanguages(availableLanguages);

			AquiferResponse response = new AquiferResponse();
			response.setLanguagesForResourceCollection(collectionResponse);

			listener.onResponseSuccess(response);
		}).start();
	}

	// The bookCode parameter can be null for all books.
	public void searchResources(AquiferResponseListener listener, String resourceCollectionCode,
								String languageCode, String bookCode) {
		// The onProgress() method receives an optional message string and the percent done
		// (0 - 100, or -1.0 if ongoing with no target value).
		CompletableFuture<List<AquiferResponse>> futureResponses =
				fetchAllSearchResults(resourceCollectionCode, languageCode, bookCode);
		// The total is not known yet, so the percent is -1.0.
		listener.onProgress(getString("Aquifer_Progress_Searching"), -1.0);
		futureResponses.thenAccept(allResponses -> {
			// Combine the items lists.
			AquiferResponse combinedResponse = new AquiferResponse();
			AquiferSearchResourcesResponse combinedSearchResponse = new AquiferSearchResourcesResponse();
			combinedResponse.setSearchResourcesResponse(combinedSearchResponse);
			List<AquiferSearchResultsItem> items = combinedSearchResponse.getItems();
			// Pages are appended in fetch order, so the items keep the server's paging order.
			for (AquiferResponse response : allResponses) {
				items.addAll(response.getSearchResourcesResponse().getItems());
			}
			// Both counts are set to the merged size, so the combined response looks like one page
			// holding every result.
			combinedSearchResponse.setTotalItemCount(items.size());
			combinedSearchResponse.setReturnedItemCount(items.size());
			// Send the combined response back
			listener.onResponseSuccess(combinedResponse);
		}).exceptionally(throwable -> {
			// Notify of failure
			listener.onFailure(throwable.getMessage());
			return null;
		});
	}

	private String getString(String stringId) {
		return StringManager.INSTANCE.getString(stringId);
	}

	/**
	 * Starts at offset 0 with a fresh list that every recursion level appends to and finally
	 * returns.
	 */
	private CompletableFuture<List<AquiferResponse>> fetchAllSearchResults(String resourceCollectionCode,
														 String languageCode, String bookCode) {
		String apiKey = getAquiferApiKey();
		AquiferService service = AquiferApiClient.getAquiferService();

		List<AquiferResponse> allResponses = new ArrayList<>();
		return fetchSearchResultsRecursively(service, apiKey, resourceCollectionCode, languageCode,
				bookCode, 0, allResponses);
	}

	private CompletableFuture<List<AquiferResponse>> fetchSearchResultsRecursively(
				AquiferService service,
				String apiKey,
				String resourceCollectionCode,
				String languageCode,
				String bookCode,
				int offset,
				List<AquiferResponse> accumulatedResponses) {

		// For example, if totalItemCount is 250, requests go out at offsets 0, 100 and 200; at 200
		// the test 300 < 250 fails, so recursion stops after 3 requests. If the total is exactly
		// 100, one request is made.
		int limit = 100; // Records per request.

		return service.searchResources(apiKey, resourceCollectionCode, languageCode, bookCode,
						limit, offset)
				.thenCompose(response -> {
					// A null body ends the whole search, even if earlier pages succeeded.
					if (response != null) {
						// Add the current response to the accumulated list.
						AquiferResponse aquiferResponse = new AquiferResponse();
						aquiferResponse.setSearchResourcesResponse(response);
						accumulatedResponses.add(aquiferResponse);

						int totalRecords = response.getTotalItemCount();

						// Continue fetching if the offset + limit is less than total records.
						if (offset + limit < totalRecords) {
							return fetchSearchResultsRecursively(service, apiKey, resourceCollectionCode,
									languageCode, bookCode, offset + limit, accumulatedResponses);
						}

						return CompletableFuture.completedFuture(accumulatedResponses); // Done
					}
					else {
						// This exception is caught by the exceptionally stage below and reaches
						// searchResources, which reports it through onFailure.
						throw new RuntimeException("Response body is null");
					}
				})
				.exceptionally(throwable -> {
					// Failures are rethrown, not recovered, and each recursion level the failure
					// passes through adds its own "API call failed" wrapper to the message.
					throw new RuntimeException("API call failed: " + throwable.getMessage());
				});
	}

	/**
	 * The key is decrypted again on every call, and each request path calls this once before
	 * building its calls.
	 */
	private String getAquiferApiKey() {
		Encryption encryptor = new Encryption("ENCRYPTION_PASSPHRASE_PLACEHOLDER");
		return encryptor.decrypt(AQUIFER_KEY_ENCRYPTED);
	}

	/**
	 * Resources are fetched for every book (null book code). On success they are sorted, written
	 * to resourcesDir, and then the same response is passed on to the caller.
	 */
	public void writeAquiferResources(String resourceCollectionCode, AddAquiferResourceInfo info,
									  AquiferResponseListener listener, String resourcesDir) {
		if (AquiferCollections.isGitHubSourced(resourceCollectionCode)) {
			writeAquiferResourcesFromGitHub(resourceCollectionCode, info, listener, resourcesDir);
			return;
		}

		// Set up a listener for after the resources have been retrieved.
		AquiferResponseListener resourceListener = new AquiferResponseListener() {
			@Override
			public void onResponseSuccess(AquiferResponse response) {
				sortResources(response.getResourceResponses());
				// Write the resources to a file.
				writeToFileAfterGettingResources(response, resourceCollectionCode, info, resourcesDir);
				listener.onResponseSuccess(response);
			}
			@Override
			public void onResponseError(String error) {
				listener.onResponseError(error);
			}
			@Override
			public void onFailure(String message) {
				listener.onFailure(message);
			}

			@Override
			public void onProgress(String message, double percent) {
				// The onProgress() method receives the percent done (0 - 100).
				listener.onProgress(message, percent);
			}
		};

		// Get the resources for the selected language, for all books.
		getResourceContents(resourceCollectionCode, info.getLanguage(), null, resourceListener);
	}

	/**
	 * The downloader writes the file itself and reports progress through the listener's onProgress
	 * by method reference.
	 */
	private void writeAquiferResourcesFromGitHub(String resourceCollectionCode, AddAquiferResourceInfo info,
										AquiferResponseListener listener, String resourcesDir) {
		new Thread(() -> {
			String owner = AquiferCollections.getCollectionGitHubOwner(resourceCollectionCode);
			String repo = AquiferCollections.getCollectionGitHubRepo(resourceCollectionCode);
			String basePath = AquiferCollections.getCollectionGitHubBasePath(resourceCollectionCode);
			GitHubAquiferResourceDownloader downloader = new GitHubAquiferResourceDownloader();
			int itemCount = downloader.writeResourceCollectionFile(resourceCollectionCode, owner,
												repo, basePath, info.getLanguage(), resourcesDir,
												listener::onProgress);

			// Only the count matters to the caller here: the entries are empty objects, one per
			// written item.
			if (itemCount > 0) {
				// Resources file was written successfully.
				List<AquiferResourceResponse> placeholderResponses = new ArrayList<>();
				for (int i = 0; i < itemCount; i++) {
					placeholderResponses.add(new AquiferResourceResponse());
				}

				AquiferResponse response = new AquiferResponse();
				response.setResourceResponses(placeholderResponses);
				listener.onResponseSuccess(response);
			} else {
				// Language not found on GitHub.
				listener.onFailure(StringManager.INSTANCE.getString("Add_Aquifer_Resource_Wizard_GitHub_Not_Found"));
			}
		}).start();
	}

	/**
	 * Writes a header of '#' lines, then file-setting markers, then one block per non-null
	 * resource, all with CRLF line endings. Nothing is written when there are no resource
	 * responses.
	 */
	private void writeToFileAfterGettingResources(AquiferResponse response, String resourceCollectionCode,
												  AddAquiferResourceInfo info, String resourcesDir) {
		StringBuilder sb = new StringBuilder();
		String NEWLINE = "\r\n";
		if (response.hasResourceResponses()) {
			// Header (comments)
			AquiferResourceResponse resourceResponse = response.getResourceResponses().stream()
					.filter(r -> r != null).findFirst().orElse(null);
			AquiferLicenseInfo licenseInfo = resourceResponse.getGrouping().getLicenseInfo();
			String copyrightDates = licenseInfo.getCopyright().getDates();
			String copyrightHolder = licenseInfo.getCopyright().getHolder().getName();
			String languageCode = info.getLanguage();
			String languageName = mSettings.getLangCodes().getLangNameFromCode(languageCode);

			sb.append("# ").append(licenseInfo.getTitle()).append(" - in ").
					append(languageName).append(NEWLINE);
			sb.append("# Copyright © ").append(copyrightDates);
			sb.append(", ").append(copyrightHolder).append(NEWLINE);
			sb.append("# Retrieved from the Aquifer on ").
					append(getDateStringForComments()).append(NEWLINE);
			sb.append(NEWLINE);

			// File Settings
			String id = getResourceCollectionId(resourceCollectionCode, languageCode);
			sb.append("\\id ").append(id).append(NEWLINE);
			sb.append("\\title ").append(info.getCollectionTitle()).append(NEWLINE);
			sb.append("\\collection ").append(resourceCollectionCode).append(NEWLINE);
			sb.append("\\copyright ").append(copyrightDates).
					append(", ").append(copyrightHolder).append(NEWLINE);
			sb.append("\\lang ").append(languageCode).append(NEWLINE);
			sb.append("\\date ").append(getDateStringForData()).append(NEWLINE);
			sb.append(NEWLINE);

			// Resources
			for (AquiferResourceResponse resource : response.getResourceResponses()) {
				if (resource != null) {
					sb.append("\\rid ").append(resource.getId()).append(NEWLINE);
					// Zero or negative reference ids are left out, so \aid appears only when a
					// positive one exists.
					if (resource.getReferenceId() > 0) {
						sb.append("\\aid ").append(resource.getReferenceId()).append(NEWLINE);
					}
					if (resource.hasLocalizedName()) {
						sb.append("\\rname ").append(resource.getLocalizedName()).append(NEWLINE);
					}
					if (resource.hasPassageAssociations()) {
						// Only the first passage association is written, and it matches the one
						// the sort uses.
						AquiferPassageAssociation association = resource.getPassageAssociations().get(0);
						String ref = association.getUsfmReferenceString();
						sb.append("\\ref ").append(ref).append(NEWLINE);
					}
					List<String> paragraphs = resource.getContentParagraphs();
					// Each content paragraph becomes its own \p line, and a blank line then closes
					// the resource block.
					for (String paragraph : paragraphs) {
						sb.append("\\p ").append(paragraph).append(NEWLINE);
					}
					sb.append(NEWLINE);
				}
			}

			// Write to file
			String resourceFilename = FileUtils.fileSep(resourcesDir,
					getResourceCollectionFilename(id));
			FileUtils.writeToFile(sb.toString(), resourceFilename);
		}
	}

	/**
	 * Orders resources by the first passage association: book sort index, then start chapter, then
	 * start verse. Resources with no associations, and null entries, go to the end.
	 */
	private void sortResources(List<AquiferResourceResponse> responses) {
		if (responses != null) {
			// Create a comparator for sorting resources
			Comparator<AquiferResourceResponse> resourceComparator = (a, b) -> {
				// Handle null or empty passage associations
				if ((a == null || !a.hasPassageAssociations()) &&
						(b == null || !b.hasPassageAssociations())) {
					// Two resources without associations compare equal, so neither is moved ahead
					// of the other.
					return 0; // Both null or empty, so equal
				}
				// Null or empty one comes after the other
				if (a == null || !a.hasPassageAssociations()) {
					return 1;
				}
				if (b == null || !b.hasPassageAssociations()) {
					return -1;
				}
				// Both have associations, compare the book, chapter, and verse
				AquiferPassageAssociation assocA = a.getPassageAssociations().get(0);
				AquiferPassageAssociation assocB = b.getPassageAssociations().get(0);
				// Compare Book Code
				int bookComparison = Integer.compare(BookCodes.getSortIndexFromBookCode(assocA.getStartBookCode()),
						BookCodes.getSortIndexFromBookCode(assocB.getStartBookCode()));
				if (bookComparison != 0) {
					return bookComparison;
				}
				// Compare Chapter
				int chapterComparison = Integer.compare(assocA.getStartChapter(),
						assocB.getStartChapter());
				if (chapterComparison != 0) {
					return chapterComparison;
				}
				// Compare Verse
				return Integer.compare(assocA.getStartVerse(), assocB.getStartVerse());
			};
			// Sort the list
			responses.sort(resourceComparator);
		}
	}

	private String getDateStringForComments() {
		// Get the current date.
		// Format as "Monday, 15 November 2021"
		LocalDate currentDate = LocalDate.now();
		// Locale.ENGLISH keeps the day and month names in English whatever the system locale is.
		// The date uses the system's default time zone.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE, dd MMMM yyyy",
				Locale.ENGLISH);
		return currentDate.format(formatter);
	}

	private String getDateStringForData() {
		// Get the current date.
		// Format as "2022-11-23T23:43:26Z"
		ZonedDateTime utcNow = ZonedDateTime.now(ZoneOffset.UTC);
		return utcNow.format(DateTimeFormatter.ISO_INSTANT);
	}

	public String getResourceCollectionId(String resourceCollectionCode, String languageCode) {
		// The id goes on the \id line and, through getResourceCollectionFilename, into the file
		// name, so both follow from the short name and language.
		return AquiferCollections.getCollectionShortName(resourceCollectionCode) + "-" +
				languageCode;
	}

	public String getResourceCollectionFilename(String id) {
		return "Aquifer-" + id + ".txt";
	}
}
