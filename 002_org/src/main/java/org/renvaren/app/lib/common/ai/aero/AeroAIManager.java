/*
 * Runs a remote forced-alignment job that matches labelled phrases to an audio file, and fetches
 * the service's list of supported languages. Each public request first checks the cached access
 * token. When the token is missing or stale, it fetches a new one before the real call, chaining
 * anonymous ResponseListeners so that one step's success starts the next. A successful alignment
 * submission returns a task id. That id is polled every five seconds on a single-thread scheduler
 * until the task leaves the pending state, and the finished response is kept for
 * getTimingFileLines. The cancelled flag is checked between steps to stop the chain.
 */
package org.renvaren.app.lib.common.ai.aero;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIParts;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.ResponseListener;
import org.renvaren.app.lib.common.langcodes.LangCodes;
import org.renvaren.app.lib.common.media.LabeledPhrase;
import org.renvaren.app.lib.common.media.LabeledPhrases;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AeroAIManager extends AIManager {
	/**
	 * Result of the last finished alignment. It is cleared at the start of each sync and set only
	 * when a poll sees a finished task that has results.
	 */
	private AeroAlignmentResponse mAlignmentResponse;
	/**
	 * Scheduler running the current polling loop; it is replaced each time a new task id arrives.
	 */
	private ScheduledExecutorService mScheduler;
	/**
	 * Languages from the last successful languages request; null while a request is in flight or
	 * after one failed.
	 */
	private LangCodes mLangCodes;
	/**
	 * Epoch milliseconds when the current token was stored; reset to 0 once expiry is detected.
	 */
	private long mTokenTime;
	/**
	 * Set by cancel() and reset by syncTextAndAudio; read before moving to the next step and on
	 * each poll.
	 */
	private boolean mCancelled;
	/**
	 * Compared case-insensitively against the state reported by each status poll.
	 */
	private static final String STATE_PENDING = "PENDING";
	/**
	 * Measured from mTokenTime, so a token stored at time t is used until t + 1,200,000 ms.
	 */
	private static final long TOKEN_LIFE = 20 * 60 * 1000; // 20 minutes

	public AeroAIManager(AIProvider aiProvider) {
		super(aiProvider);
	}

	/*
	 * Sync transcribed phrases with current audio
	 */
	public void syncTextAndAudio(LabeledPhrases phrases, String audioFilename, String langCode,
			ResponseListener listener) {
		// All phrases go into a single inner list, since the request takes a list of per-file
		// phrase lists.
		List<List<Map<String, String>>> transcriptions = getPhrasesAsMap(phrases);
		// Clearing the old result makes getTimingFileLines return an empty list until new results
		// arrive. Clearing the flag keeps an earlier cancel from blocking this run.
		mAlignmentResponse = null;
		mCancelled = false;

		ForcedAlignmentRequest linesRequest = new ForcedAlignmentRequest(
				false,
				false,
				langCode,
				transcriptions
		);
		File audioFile = new File(audioFilename);
		// The audio travels as a separate multipart part named "files", beside the request fields.
		MultipartBody.Part audioFilePart = AIParts.file("files", audioFile);

		// Sits between submission and polling. On success the string is a task id, and polling
		// starts with it unless the run was cancelled; errors and failures go straight to the
		// caller's listener.
		ResponseListener listener2 = new ResponseListener() {
			@Override
			public void onResponseSuccess(String taskId) {
				if (!isCancelled()) {
					getAlignmentResults(taskId, listener);
				}
			}

			@Override
			public void onResponseError(String error) {
				listener.onResponseError(error);
			}

			@Override
			public void onFailure(String error) {
				listener.onFailure(error);
			}
		};

		if (isApiTokenValid()) {
			forceAlignment(linesRequest, audioFilePart, listener2);
		} else {
			// The caller's listener receives token errors, while listener2 takes over once a token
			// has been stored.
			requestTokenBeforeForceAlignment(listener, linesRequest, audioFilePart, listener2);
		}
	}

	/**
	 * True only if a key is set and was stored less than TOKEN_LIFE ago. Example: stored at
	 * 1,000,000 and checked at 2,300,000 gives an elapsed 1,300,000 ≥ 1,200,000, so the key is
	 * cleared and a fresh token is forced. A key present while mTokenTime is still 0 counts as
	 * expired.
	 */
	private boolean isApiTokenValid() {
		boolean result = false;
		if (getProvider().hasApiKey()) {
			// Check token time
			long timeNow = System.currentTimeMillis();
			if (timeNow - mTokenTime < TOKEN_LIFE) {
				result = true;
			} else {
				// Token expired
				getProvider().setApiKey(null);
				mTokenTime = 0;
			}
		}

		return result;
	}

	private void requestTokenBeforeForceAlignment(ResponseListener listener,
			ForcedAlignmentRequest linesRequest, MultipartBody.Part audioFilePart,
			ResponseListener listener2) {
		ResponseListener listener1 = new ResponseListener() {
			@Override
			public void onResponseSuccess(String token) {
				// Storing the token with its issue time lets later calls within TOKEN_LIFE skip
				// the token request.
				getProvider().setApiKey(token);
				mTokenTime = System.currentTimeMillis();
				if (!isCancelled()) {
					forceAlignment(linesRequest, audioFilePart, listener2);
				}
			}

			@Override
			public void onResponseError(String error) {
				listener.onResponseError(error);
			}

			@Override
			public void onFailure(String error) {
				listener.onFailure(error);
			}
		};
		requestAccessToken(listener1);
	}

	/*
	 * AERO API calls
	 */
	private AeroService getService() {
		return AeroApiClient.getAeroService(getProvider());
	}

	/*
	 * Request an AERO access token
	 */
	private void requestAccessToken(ResponseListener listener) {
		// Username and password come from the provider. The reply must carry an access token;
		// otherwise an error is reported instead of success.
		AeroService apiService = getService();
		Call<AeroTokenResponse> call = apiService.getToken(
				getProvider().getUsername(),
				getProvider().getPassword()
		);
		call.enqueue(new Callback<AeroTokenResponse>() {
			@Override
			public void onResponse(@NotNull Call<AeroTokenResponse> call,
									@NotNull Response<AeroTokenResponse> resp) {
				try {
					if (!resp.isSuccessful()) {
						// Reading the error body can throw IOException, which the catch below
						// reports as a failure.
						String err = (resp.errorBody() != null) ? resp.errorBody().string()
								: "HTTP " + resp.code();
						listener.onResponseError("Token request failed: " + err);
						return;
					}

					AeroTokenResponse body = resp.body();
					if (body == null || !body.hasAccessToken()) {
						listener.onResponseError("Token request failed: empty or invalid response.");
						return;
					}

					listener.onResponseSuccess(body.getAccessToken());
				} catch (IOException e) {
					listener.onFailure("Failed to read error/response body: " + e.getMessage());
				}
			}

			@Override
			public void onFailure(@NotNull Call<AeroTokenResponse> call, @NotNull Throwable t) {
				String errorMessage;
				// An unknown host gets a fixed message. Otherwise the throwable's message is used,
				// or its toString when the message is null.
				if (t instanceof UnknownHostException) {
					errorMessage = "Unable to connect to server.";
				} else {
					errorMessage = t.getMessage() != null ? t.getMessage() : t.toString();
				}
				listener.onFailure(errorMessage);
			}
		});
	}

	/*
	 * Request a list of the languages supported by AERO
	 */
	public void requestAvailableLanguages(ResponseListener listener) {
		// Cleared first so that getLanguages returns null until this request succeeds.
		mLangCodes = null;
		if (isApiTokenValid()) {
			requestLanguages(listener);
		} else {
			requestTokenBeforeLanguages(listener);
		}
	}

	private void requestTokenBeforeLanguages(ResponseListener listener) {
		ResponseListener listener1 = new ResponseListener() {
			@Override
			public void onResponseSuccess(String token) {
				getProvider().setApiKey(token);
				mTokenTime = System.currentTimeMillis();
				requestLanguages(listener);
			}

			@Override
			public void onResponseError(String error) {
				listener.onResponseError(error);
			}

			@Override
			public void onFailure(String error) {
				listener.onFailure(error);
			}
		};
		requestAccessToken(listener1);
	}

	private void requestLanguages(ResponseListener listener) {
		AeroService apiService = getService();

		Call<List<AeroLanguage>> call = apiService.getLanguages(
				getProvider().getAuthHeaders()
		);

		call.enqueue(new Callback<List<AeroLanguage>>() {
			@Override
			public void onResponse(@NotNull Call<List<AeroLanguage>> call,
									@NotNull Response<List<AeroLanguage>> resp) {
				// Success needs a 2xx status and a non-null body. The listener receives only "OK",
				// and the list itself is read afterwards through getLanguages.
				if (resp.isSuccessful() && resp.body() != null) {
					List<AeroLanguage> languages = resp.body();
					saveLanguagesAsLangCodes(languages);
					listener.onResponseSuccess("OK");
				} else {
					listener.onResponseError("Request Languages Error: " + resp.code());
				}
			}

			@Override
			public void onFailure(@NotNull Call<List<AeroLanguage>> call, @NotNull Throwable t) {
				String errorMessage;
				if (t instanceof UnknownHostException) {
					errorMessage = "Unable to connect to server.";
				} else {
					errorMessage = t.getMessage() != null ? t.getMessage() : t.toString();
				}
				listener.onFailure(errorMessage);
			}
		});
	}

	/*
	 * Run Force Alignment to map phrases to audio
	 */
	private void forceAlignment(ForcedAlignmentRequest request,
								MultipartBody.Part audioFilePart, ResponseListener listener) {
		AeroService apiService = getService();

		// The request's fields are sent as multipart form parts next to the audio part.
		Call<AeroTaskResponse> call = apiService.forceAlignment(
				getProvider().getAuthHeaders(),
				request.toPartMap(),
				audioFilePart
		);

		call.enqueue(new Callback<AeroTaskResponse>() {
			@Override
			public void onResponse(@NotNull Call<AeroTaskResponse> call, @NotNull Response<AeroTaskResponse> resp) {
				try {
					if (!resp.isSuccessful()) {
						String err = (resp.errorBody() != null) ? resp.errorBody().string()
								: "HTTP " + resp.code();
						listener.onResponseError("Force Alignment request failed: " + err);
						return;
					}

					AeroTaskResponse body = resp.body();
					// A reply without a task id cannot be polled, so it is reported as an error.
					if (body == null || !body.hasTaskId()) {
						listener.onResponseError("Force Alignment failed: empty or invalid response.");
						return;
					}

					listener.onResponseSuccess(body.getTaskId());
				} catch (IOException e) {
					listener.onFailure("Failed to read error/response body: " + e.getMessage());
				}
			}

			@Override
			public void onFailure(@NotNull Call<AeroTaskResponse> call, @NotNull Throwable t) {
				String errorMessage;
				if (t instanceof UnknownHostException) {
					errorMessage = "Unable to connect to server.";
				} else {
					errorMessage = t.getMessage() != null ? t.getMessage() : t.toString();
				}
				listener.onFailure(errorMessage);
			}
		});
	}

	/*
	 * Poll until alignment results are completed
	 */
	private void getAlignmentResults(String taskId, ResponseListener listener) {
		// Any earlier polling loop is shut down first, so only one task is polled at a time. The
		// first poll runs at once, then every 5 seconds. The schedule does not wait for the
		// enqueued HTTP reply, so replies may overlap.
		Runnable task = () -> pollAlignmentStatus(taskId, listener);
		if (mScheduler != null) {
			mScheduler.shutdown();
		}
		mScheduler = Executors.newSingleThreadScheduledExecutor();
		mScheduler.scheduleAtFixedRate(task, 0, 5, TimeUnit.SECONDS);
	}

	private void pollAlignmentStatus(String taskId, ResponseListener listener) {
		// Captures the scheduler that started this poll, so a callback stops its own loop even if
		// mScheduler has been replaced in the meantime.
		ScheduledExecutorService scheduler = mScheduler;
		AeroService apiService = getService();
		Call<AeroAlignmentResponse> call = apiService.getAlignmentStatus(
				getProvider().getAuthHeaders(),
				taskId
		);

		call.enqueue(new Callback<AeroAlignmentResponse>() {
			@Override
			public void onResponse(@NotNull Call<AeroAlignmentResponse> call,
									@NotNull Response<AeroAlignmentResponse> resp) {
				if (resp.isSuccessful() && resp.body() != null) {
					AeroAlignmentResponse result = resp.body();
					// A non-pending state ends the task. The null check keeps a later overlapping
					// reply from reporting again once results are stored.
					if (!isPending(result) && mAlignmentResponse == null) {
						// Alignment complete
						scheduler.shutdown();
						if (result.hasResults()) {
							mAlignmentResponse = result;
							listener.onResponseSuccess("OK");
						} else {
							String errMessage = getAlignmentStatusErrorMessage(result);
							listener.onResponseError(errMessage);
						}
					} else if (isCancelled()) {
						scheduler.shutdown();
					}
				} else {
					// A non-2xx status or an empty body ends polling with an error that carries
					// the status code.
					scheduler.shutdown();
					listener.onResponseError("Force Alignment Status Error: " + resp.code());
				}
			}

			@Override
			public void onFailure(@NotNull Call<AeroAlignmentResponse> call, @NotNull Throwable t) {
				String errorMessage;
				if (t instanceof UnknownHostException) {
					errorMessage = "Unable to connect to server.";
				} else {
					errorMessage = t.getMessage() != null ? t.getMessage() : t.toString();
				}
				// Network failures end polling and are reported once.
				scheduler.shutdown();
				listener.onFailure(errorMessage);
			}
		});
	}

	/**
	 * A null state is not pending, so it ends polling.
	 */
	private static boolean isPending(AeroAlignmentResponse result) {
		return STATE_PENDING.equalsIgnoreCase(result.getState());
	}

	/**
	 * Example: a final state of FAILED gives "Force Alignment failed: FAILED"; a null state keeps
	 * the generic text.
	 */
	private static String getAlignmentStatusErrorMessage(AeroAlignmentResponse result) {
		String errorMessage = "Force Alignment failed: empty or invalid response.";
		if (result.getState() != null) {
			errorMessage = "Force Alignment failed: " + result.getState();
		}

		return errorMessage;
	}

	/*
	 * Get the results as timing file lines
	 */
	public List<String> getTimingFileLines() {
		// Gives one line per result item, in response order, or an empty list if no alignment has
		// finished with results.
		List<String> lines = new ArrayList<>();
		if (mAlignmentResponse != null && mAlignmentResponse.hasResults()) {
			for (AeroAlignmentResultItem result : mAlignmentResponse.getResults()) {
				lines.add(result.getLineForTimingFile());
			}
		}

		return lines;
	}

	/*
	 * Get the languages that AERO provides as list of LangCode objects.
	 */
	public LangCodes getLanguages() {
		return mLangCodes;
	}

	/*
	 * Save the languages that AERO provides as a list of LangCode objects.
	 */
	private void saveLanguagesAsLangCodes(List<AeroLanguage> langList) {
		// Keeps only languages with ASR support, passing the ISO code as both code arguments, then
		// sorts by name. A null list still yields an empty, non-null LangCodes.
		mLangCodes = new LangCodes();
		if (langList != null) {
			for (AeroLanguage aeroLang : langList) {
				if (aeroLang.isAsrSupported()) {
					mLangCodes.addLangCode(aeroLang.getIsoCode(), aeroLang.getIsoCode(),
							aeroLang.getName());
				}
			}
		}
		mLangCodes.sortByLanguageName();
	}

	/**
	 * Builds one key/text map per phrase, in phrase order. A null phrases argument still gives an
	 * outer list holding one empty inner list.
	 */
	private List<List<Map<String, String>>> getPhrasesAsMap(LabeledPhrases phrases) {
		List<List<Map<String, String>>> refDataItems = new ArrayList<>();
		List<Map<String, String>> fileData = new ArrayList<>();
		if (phrases != null) {
			for (LabeledPhrase phrase : phrases) {
				Map<String, String> item = new HashMap<>();
				item.put("key", phrase.getLabel());
				item.put("text", phrase.getPhrase());
				fileData.add(item);
			}
		}

		refDataItems.add(fileData);
		return refDataItems;
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	public void cancel() {
		// Only sets the flag. Calls already enqueued keep running, and the flag takes effect at
		// the next step check or poll.
		mCancelled = true;
	}
}
