/*
 * Runs a forced-alignment job against a remote service. It gets an access token when needed,
 * uploads the audio file with the reference phrases, then polls the task until it leaves the
 * PENDING state and keeps the finished result for getTimingFileLines. It also fetches the
 * service's language list and keeps only ASR-capable languages as LangCodes. Every network call is
 * an asynchronous Retrofit call, and results reach the caller only through ResponseListener
 * callbacks. The token time, cancel flag, current poll task id and stored result are shared
 * between those callbacks and the polling thread. syncTextAndAudio and requestAvailableLanguages
 * each clear their earlier result before starting.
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

/**
 * This class handles making sequential requests to the Aero AI server. This involves
 * authenticating the login credentials and then making a request to the forced-alignment
 * endpoint. This class then polls that server repeatedly waiting for the state of the
 * processing to move from PENDING to a successful state.
 */
public class AeroAIManager extends AIManager {

    /**
     * Replaced on each alignment run. The previous scheduler is shut down before the new one
     * starts.
     */
    private ScheduledExecutorService mScheduler;
    /**
     * Set only by a finished poll reply that carries results. While it is null, getTimingFileLines
     * returns an empty list.
     */
    private AeroAlignmentResponse mAlignmentResponse;
    /**
     * Null until a language request succeeds, and reset to null whenever a new one starts.
     */
    private LangCodes mLangCodes;
    /**
     * Wall-clock milliseconds when the current token was stored. It is reset to 0 when the token
     * expires.
     */
    private long mTokenTime;
    /**
     * Set by cancel and cleared at the start of each syncTextAndAudio. It is checked between steps
     * and does not abort calls already in flight.
     */
    private boolean mCancelled;
    /**
     * Task id of the current poll. Status replies for any other id are dropped.
     */
    private String mPollTaskId;

    private static final String STATE_PENDING = "PENDING";
    /**
     * 20 × 60 × 1000 = 1,200,000 ms, so a token counts as fresh for 20 minutes.
     */
    private static final long TOKEN_LIFE = 20 * 60 * 1000;

    public AeroAIManager(AIProvider provider) {
        super(provider);
    }

    /**
     * Sends the given information for the forced-alignment process and retrieves the results
     * invoking the given response listener.
     *
     * @param phrases media phrases
     * @param audioFilename source audio filename
     * @param lang forced alignment language
     * @param listener response listener
     */
    public void syncTextAndAudio(LabeledPhrases phrases, String audioFilename, String lang,
                                 final ResponseListener listener) {

        // All phrases go into one inner list, and a null phrases gives a single empty inner list.
        List<List<Map<String, String>>> refTexts = getPhrasesAsMap(phrases);
        // Clears the last run's state so an old result is not served and replies for the new task
        // id are accepted.
        mAlignmentResponse = null;
        mCancelled = false;
        mPollTaskId = null;

        // Romanize and S3 upload are both sent as false, and lang becomes the mms_lang form field.
        ForcedAlignmentRequest request = new ForcedAlignmentRequest(false, false, lang, refTexts);

        File mp3 = new File(audioFilename);
        // Sent under the form field "files", with a MIME type chosen by AIParts.
        MultipartBody.Part filePart = AIParts.file("files", mp3);

        // Wraps the caller's listener. The task id from a successful upload starts polling unless
        // cancel was called in the meantime, in which case the caller gets no callback. Errors and
        // failures pass straight through.
        ResponseListener alignmentListener = new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                if (!isCancelled()) {
                    getAlignmentResults(response, listener);
                }
            }
            @Override
            public void onResponseError(String error) {
                listener.onResponseError(error);
            }
            @Override
            public void onFailure(String message) {
                listener.onFailure(message);
            }
        };

        // A fresh token goes straight to the upload. Otherwise a token request runs first and
        // chains into the upload.
        if (isApiTokenValid()) {
            forceAlignment(request, filePart, alignmentListener);
        } else {
            requestTokenBeforeForceAlignment(listener, request, filePart, alignmentListener);
        }
    }

    /**
     * Valid means the provider holds a key obtained less than TOKEN_LIFE ago. For example, with
     * mTokenTime 1,000,000 and now 2,100,000, the difference is 1,100,000 < 1,200,000, so the
     * token is valid. Expiry also clears the provider's key and mTokenTime. A key set some other
     * way while mTokenTime is 0 counts as expired, because now minus 0 exceeds the lifetime.
     */
    private boolean isApiTokenValid() {
        boolean result = false;
        if (getProvider().hasApiKey()) {
            long timeNow = System.currentTimeMillis();
            if (timeNow - mTokenTime < TOKEN_LIFE) {
                result = true;
            } else {
                // Token is too old - let's request a new one.
                getProvider().setApiKey(null);
                mTokenTime = 0;
            }
        }
        return result;
    }

    /**
     * If we don't yet have an API key, make a request for it.
     * Having this key is necessary to make the forced alignment request.
     * If this request is successful, we will save the resulting API token,
     * and then go on to make the initial request for forced alignment.
     *
     * @param listener client response listener
     * @param request forced alignment request
     * @param filePart packaged audio file
     * @param alignmentListener response listener for force alignment request
     */
    private void requestTokenBeforeForceAlignment(final ResponseListener listener,
                                                  final ForcedAlignmentRequest request,
                                                  final MultipartBody.Part filePart,
                                                  final ResponseListener alignmentListener) {

        ResponseListener tokenListener = new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                // The token is stored before the cancel check, so a later run can reuse it even if
                // this run was cancelled.
                getProvider().setApiKey(response);
                mTokenTime = System.currentTimeMillis();
                if (!isCancelled()) {
                    forceAlignment(request, filePart, alignmentListener);
                }
            }
            @Override
            public void onResponseError(String error) {
                listener.onResponseError(error);
            }
            @Override
            public void onFailure(String message) {
                listener.onFailure(message);
            }
        };

        requestAccessToken(tokenListener);
    }

    private AeroService getService() {
        return AeroApiClient.getAeroService(getProvider());
    }
    /**
     * Sends the provider's username and password and passes the access token string to
     * onResponseSuccess. A non-2xx reply reports the error body, or the HTTP code if there is
     * none. A missing or blank token is reported as an error. An IOException while reading a body
     * goes to onFailure.
     */
    private void requestAccessToken(final ResponseListener listener) {

        AeroService service = getService();

        Call<AeroTokenResponse> call = service.getToken(getProvider().getUsername(), getProvider().getPassword());
        call.enqueue(new Callback<AeroTokenResponse>() {
            public void onResponse(@NotNull Call<AeroTokenResponse> call, @NotNull Response<AeroTokenResponse> resp) {
                try {
                    if (!resp.isSuccessful()) {
                        String err = (resp.errorBody() != null)
                                ? resp.errorBody().string()
                                : ("HTTP " + resp.code());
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
            public void onFailure(@NotNull Call<AeroTokenResponse> call, @NotNull Throwable t) {
                // UnknownHostException gets a fixed message. Other failures use the exception's
                // message, or its toString when the message is null.
                String msg = t instanceof UnknownHostException
                        ? "Unable to connect to server."
                        : (t.getMessage() != null ? t.getMessage() : t.toString());
                listener.onFailure(msg);
            }
        });
    }

    /**
     * Clears the cached languages first, so getLanguages returns null until this request succeeds.
     */
    public void requestAvailableLanguages(final ResponseListener listener) {
        mLangCodes = null;
        if (isApiTokenValid()) {
            requestLanguages(listener);
        } else {
            requestTokenBeforeLanguages(listener);
        }
    }

    private void requestTokenBeforeLanguages(final ResponseListener listener) {

        ResponseListener tokenListener = new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                getProvider().setApiKey(response);
                mTokenTime = System.currentTimeMillis();
                // Unlike the alignment path, this step runs whether or not cancel was called.
                requestLanguages(listener);
            }
            @Override
            public void onResponseError(String error) {
                listener.onResponseError(error);
            }
            @Override
            public void onFailure(String message) {
                listener.onFailure(message);
            }
        };

        requestAccessToken(tokenListener);
    }

    private void requestLanguages(final ResponseListener listener) {
        AeroService service = getService();

        Call<List<AeroLanguage>> call = service.getLanguages(getProvider().getAuthHeaders());
        call.enqueue(new Callback<List<AeroLanguage>>() {
            public void onResponse(@NotNull Call<List<AeroLanguage>> call, @NotNull Response<List<AeroLanguage>> resp) {
                // The list is stored in mLangCodes. The listener only gets "OK", and callers read
                // the languages through getLanguages.
                if (resp.isSuccessful() && resp.body() != null) {
                    List<AeroLanguage> body = resp.body();
                    saveLanguagesAsLangCodes(body);
                    listener.onResponseSuccess("OK");
                } else {
                    // A 2xx reply with no body is also reported as an error here.
                    listener.onResponseError("Request Languages Error: " + resp.code());
                }
            }
            public void onFailure(@NotNull Call<List<AeroLanguage>> call, @NotNull Throwable t) {
                String msg = t instanceof UnknownHostException
                        ? "Unable to connect to server."
                        : (t.getMessage() != null ? t.getMessage() : t.toString());
                listener.onFailure(msg);
            }
        });
    }

    /**
     * Uploads the form fields and the audio part with the auth headers. On success the listener
     * receives the server's task id, which the wrapping listener in syncTextAndAudio passes to
     * getAlignmentResults.
     */
    private void forceAlignment(ForcedAlignmentRequest request, MultipartBody.Part filePart,
                                final ResponseListener listener) {

        AeroService service = getService();

        Call<AeroTaskResponse> call = service.forceAlignment(getProvider().getAuthHeaders(), request.toPartMap(), filePart);
        call.enqueue(new Callback<AeroTaskResponse>() {
            public void onResponse(@NotNull Call<AeroTaskResponse> call, @NotNull Response<AeroTaskResponse> resp) {
                try {
                    if (!resp.isSuccessful()) {
                        String err = (resp.errorBody() != null)
                                ? resp.errorBody().string()
                                : ("HTTP " + resp.code());
                        listener.onResponseError("Force Alignment request failed: " + err);
                        return;
                    }
                    AeroTaskResponse body = resp.body();
                    if (body == null || !body.hasTaskId()) {
                        listener.onResponseError("Force Alignment failed: empty or invalid response.");
                        return;
                    }
                    listener.onResponseSuccess(body.getTaskId());

                } catch (IOException e) {
                    listener.onFailure("Failed to read error/response body: " + e.getMessage());
                }
            }
            public void onFailure(@NotNull Call<AeroTaskResponse> call, @NotNull Throwable t) {
                String msg = t instanceof UnknownHostException
                        ? "Unable to connect to server."
                        : (t.getMessage() != null ? t.getMessage() : t.toString());
                listener.onFailure(msg);
            }
        });
    }

    private void getAlignmentResults(String taskId, final ResponseListener listener) {

        // Each tick only enqueues a status call and does not wait for its reply. Ticks run every 5
        // seconds, starting at once, until a reply handler shuts the scheduler down. Several
        // status calls can therefore be in flight at the same time.
        Runnable pollTask = () -> {
            pollAlignmentStatus(taskId, listener);
        };

        // Each run creates a new scheduler; an earlier one still polling is shut down first, and
        // replies for other task ids are ignored.
        mPollTaskId = taskId;
        if (mScheduler != null) {
            mScheduler.shutdown();
        }
        mScheduler = Executors.newSingleThreadScheduledExecutor();
        mScheduler.scheduleAtFixedRate(pollTask, 0, 5, TimeUnit.SECONDS);
    }

    private void pollAlignmentStatus(String taskId, final ResponseListener listener) {

        // Captured now so that each reply stops the scheduler that issued it, even after a later
        // run has replaced mScheduler.
        ScheduledExecutorService scheduler = mScheduler;
        AeroService service = getService();

        Call<AeroAlignmentResponse> call = service.getAlignmentStatus(getProvider().getAuthHeaders(), taskId);

        call.enqueue(new Callback<AeroAlignmentResponse>() {
            public void onResponse(@NotNull Call<AeroAlignmentResponse> call, @NotNull Response<AeroAlignmentResponse> resp) {
                if (!taskId.equals(mPollTaskId)) {
                    return;
                }
                if (resp.isSuccessful() && resp.body() != null) {
                    AeroAlignmentResponse body = resp.body();
                    // Once a result is stored, later finished replies from calls already in flight
                    // skip this branch and do not report again.
                    if (!isPending(body) && mAlignmentResponse == null) {
                        // Time to cancel the slow polling.
                        scheduler.shutdown();

                        if (body.getResults() == null) {
                            listener.onResponseError("Force Alignment failed: " + body.getState());
                        } else {
                            mAlignmentResponse = body;
                            listener.onResponseSuccess("OK");
                        }
                    } else if (isCancelled()) {
                        scheduler.shutdown();
                    }
                } else {
                    // Stop polling on error.
                    scheduler.shutdown();
                    listener.onResponseError("Force Alignment Status Error: " + resp.code());
                }
            }

            // A network failure ends polling and is reported once.
            public void onFailure(@NotNull Call<AeroAlignmentResponse> call, @NotNull Throwable t) {
                if (!taskId.equals(mPollTaskId)) {
                    return;
                }
                String msg = t instanceof UnknownHostException
                        ? "Unable to connect to server."
                        : (t.getMessage() != null ? t.getMessage() : t.toString());
                scheduler.shutdown();
                listener.onFailure(msg);
            }
        });
    }

    /**
     * The comparison ignores case, so "pending" or "Pending" keeps polling. A null state counts as
     * not pending, and with no results it is reported as "Force Alignment failed: null".
     */
    private static boolean isPending(AeroAlignmentResponse body) {
        return STATE_PENDING.equalsIgnoreCase(body.getState());
    }

    /**
     * Builds one tab-separated line per result item, in the server's order. The list is empty when
     * no result is stored.
     */
    public List<String> getTimingFileLines() {
        List<String> lines = new ArrayList<>();
        if (mAlignmentResponse != null) {
            // The results list comes straight from the server; a finished response without results
            // is never stored.
            for (AeroAlignmentResultItem item : mAlignmentResponse.getResults()) {
                lines.add(item.getLineForTimingFile());
            }
        }
        return lines;
    }

    public LangCodes getLanguages() {
        return mLangCodes;
    }

    /**
     * Keeps only languages flagged for ASR, passing the ISO code as both code arguments, then
     * sorts by language name. A null list gives an empty LangCodes.
     */
    private void saveLanguagesAsLangCodes(List<AeroLanguage> langList) {
        mLangCodes = new LangCodes();
        if (langList != null) {
            for (AeroLanguage aeroLanguage : langList) {
                if (aeroLanguage.isAsrSupported()) {
                    mLangCodes.addLangCode(aeroLanguage.getIsoCode(), aeroLanguage.getIsoCode(),
                            aeroLanguage.getName());
                }
            }
        }
        mLangCodes.sortByLanguageName();
    }

    /**
     * The outer list always holds exactly one inner list, with one key/text map per phrase in
     * iteration order.
     */
    private List<List<Map<String, String>>> getPhrasesAsMap(LabeledPhrases phrases) {

        // Phrases ends up looking like this:
        //  [
        //    [
        //      { "key": "blah.wav#1", "text": "It is very hard to believe I am getting so old." },
        //      { "key": "blah.wav#2", "text": "I wish I was even older yet." }
        //    ]
        //  ]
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
    /**
     * Only sets the flag. Calls already enqueued still complete, and the flag is checked after the
     * token, after the upload and during polling.
     */
    public void cancel() {
        mCancelled = true;
    }
}
