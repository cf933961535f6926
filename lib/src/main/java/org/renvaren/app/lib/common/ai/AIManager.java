/*
 * Adds shared HTTP plumbing for service managers. It has an asynchronous call helper that hands
 * successful response streams to worker threads, a token request sent with Basic credentials built
 * from the provider's client id and secret, and helpers that turn error responses and throwables
 * into messages. Calls started through callApiAsynchronous are tracked in mActiveCalls. That lets
 * stopThreads cancel any still running before the base class stops its worker threads. The token
 * call itself comes from getAuthToken.
 */
package org.renvaren.app.lib.common.ai;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.lib.common.ai.gloo.AuthTokenResponse;
import org.renvaren.app.lib.common.utils.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class AIManager extends BaseAIManager {
	/**
	 * Touched only through the synchronized helpers below, so calls can be added, removed and
	 * cancelled from different threads.
	 */
	private final List<Call<ResponseBody>> mActiveCalls = new ArrayList<>();

	public AIManager(AIProvider aiProvider) {
		super(aiProvider);
	}

	protected void callApiAsynchronous(Call<ResponseBody> call, ResponseListener listener) {
		// Registered before enqueue so that stopThreads can cancel the call even before any
		// callback runs.
		addActiveCall(call);
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> resp) {
				// Removed first on every outcome, so the list holds only calls still in flight.
				removeActiveCall(call);
				if (resp.isSuccessful() && resp.body() != null) {
					// The body stream is consumed on a new thread, and the thread is added to
					// getThreads so stopThreads can reach it.
					Runnable runnable = new Runnable() {
						public void run() {

							// Extract byte stream and process response
							InputStream inputStream = resp.body().byteStream();
							processAsynchronousResponse(inputStream, listener);
						}
					};
					Thread thread = new Thread(runnable);
					thread.start();
					getThreads().add(thread);
				} else {
					// The HTTP status message is preferred. Only when it is blank is the error
					// body read and parsed, and a read failure leaves the blank message.
					String errorMessage = resp.message();
					if (StringUtils.isBlank(errorMessage)) {
						ResponseBody responseBody = resp.errorBody();
						if (responseBody != null) {
							try {
								// Extract the error message from the error body
								String errorJson = responseBody.string();
								errorMessage = getErrorMessageFromResponseBody(errorJson);
							} catch (IOException e) {
								//nothing to report.
							}
						}
					}
					listener.onResponseError(errorMessage);
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				removeActiveCall(call);
				// Cancelling through stopThreads makes the call fail, and that case is dropped so
				// no error reaches the listener.
				if (call.isCanceled()) {
					// Ignore failure due to cancellation
					return;
		        }

				String errorMessage;
				if (t instanceof UnknownHostException) {
					errorMessage = "Unable to connect to server.";
				} else {
					errorMessage = t.getMessage();
				}
				listener.onFailure(errorMessage);
			}
		});
	}

	protected void requestAuthToken(ResponseListener listener) {
		// Missing credentials are reported as a response error without any network call.
		if (!getProvider().hasClientId() || !getProvider().hasClientSecret()) {
			listener.onResponseError("Auth Token Error: Missing Client id or Client secret.");
		} else {
			String authHeader = Credentials.basic(getClientId(), getClientSecret());

			Call<AuthTokenResponse> call = getAuthToken(authHeader);
			call.enqueue(new Callback<AuthTokenResponse>() {
				@Override
				public void onResponse(@NotNull Call<AuthTokenResponse> call,
						@NotNull Response<AuthTokenResponse> resp) {
					// Accepted only with a 2xx status and a non-blank token. The token is stored
					// as the provider's API key before the listener sees it.
					if (resp.isSuccessful() && resp.body() != null
							&& StringUtils.isNotBlank(resp.body().getAccessToken())) {
						String authToken = resp.body().getAccessToken();
						getProvider().setApiKey(authToken);
						listener.onResponseSuccess(authToken);
					} else {
						listener.onResponseError(getResponseErrorMessage("Auth Token Error", resp));
					}
				}

				@Override
				public void onFailure(@NotNull Call<AuthTokenResponse> call, @NotNull Throwable t) {
					listener.onFailure(getFailureMessage(t));
				}
			});
		}
	}

	protected Call<AuthTokenResponse> getAuthToken(String authHeader) {
		return null;
	}

	private String getClientSecret() {
		return getProvider().getClientSecret();
	}

	private String getClientId() {
		return getProvider().getClientId();
	}

	@Override
	public void stopThreads() {
		cancelActiveCalls();
		super.stopThreads();
	}

	private synchronized void addActiveCall(Call<ResponseBody> call) {
		mActiveCalls.add(call);
	}

	private synchronized void removeActiveCall(Call<ResponseBody> call) {
		mActiveCalls.remove(call);
	}

	/**
	 * Skips calls already cancelled, then empties the list so a later stop starts clean.
	 */
	private synchronized void cancelActiveCalls() {
		for (Call<ResponseBody> call : mActiveCalls) {
			// Cancel any call still running
			if (!call.isCanceled()) {
				call.cancel();
			}
		}
		mActiveCalls.clear();
	}

	protected static String getResponseErrorMessage(String title, Response<?> resp) {
		// Example: title "Auth Token Error", status 401 and body "bad creds" give "Auth Token
		// Error: 401: bad creds". A blank body leaves only the code.
		String result = title + ": " + resp.code();
		String error = getErrorBody(resp.errorBody());
		if (StringUtils.isNotBlank(error)) {
			result += ": " + error;
		}

		return result;
	}

	/**
	 * A null or unreadable body gives an empty string rather than an exception.
	 */
	protected static String getErrorBody(ResponseBody errorBody) {
		String result = "";
		if (errorBody != null) {
			try {
				result = errorBody.string();
			} catch (IOException e) {
				result = "";
			}
		}

		return result;
	}

	/**
	 * An unknown host gets a fixed message. Otherwise the throwable's message is used, or its
	 * toString when the message is null.
	 */
	protected static String getFailureMessage(Throwable t) {
		String result;
		if (t instanceof UnknownHostException) {
			result = "Unable to connect to server.";
		} else if (t.getMessage() != null) {
			result = t.getMessage();
		} else {
			result = t.toString();
		}

		return result;
	}
}
