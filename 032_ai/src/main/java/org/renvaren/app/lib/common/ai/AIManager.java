/*
 * Runs a Retrofit call asynchronously and routes its outcome to a ResponseListener. A successful
 * response with a body goes to the subclass's processAsynchronousResponse as a byte stream on a
 * newly started thread. HTTP errors go to onResponseError and transport failures go to onFailure.
 * Each started thread is added to the list returned by getThreads.
 */
package org.renvaren.app.lib.common.ai;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.ResponseBody;

import org.renvaren.app.lib.common.utils.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class AIManager extends BaseAIManager
{
	private List<Thread> mThreads;

	public AIManager(AIProvider provider)
	{
		super(provider);
	}

	protected void callApiAsynchronous(Call<ResponseBody> call, ResponseListener listener, int callType)
	{
		int thisCallType = callType;
		call.enqueue(new Callback<ResponseBody>()
		{
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
			{
				// processing the response takes time, so do it on a new thread
				if (response.isSuccessful() && response.body() != null)
				{
					final Response<ResponseBody> finalResponse = response;
					Runnable runnable = new Runnable()
					{
						@Override
						public void run()
						{
							processAsynchronousResponse(finalResponse.body().byteStream(), listener, thisCallType);
						}
					};
					Thread thread = new Thread(runnable);
					thread.start();
					// The stream reader in AnthropicManager checks Thread.interrupted after each
					// line, so interrupting a recorded thread ends its read loop.
					getThreads().add(thread);
				}
				else
				{
					String errorMessage = response.message();
					// The HTTP reason phrase is preferred. Only when it is blank is the error body
					// read and passed to getErrorMessageFromResponseBody, and if reading that body
					// throws, the blank message is still delivered.
					if (StringUtils.isBlank(errorMessage))
					{
						ResponseBody responseBody = response.errorBody();
						if (responseBody != null)
						{
							try
							{
								String errorJson = responseBody.string();
								errorMessage = getErrorMessageFromResponseBody(errorJson);
							}
							catch (IOException ex)
							{
								//ignore - leave the error as is
							}
						}
					}
					listener.onResponseError(errorMessage);
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t)
			{
				String message;
				// An unresolvable host gets a fixed readable message; any other failure passes on
				// the throwable's own message, which may be null.
				if (t instanceof UnknownHostException)
					message = "Unable to connect to server.";
				else
					message = t.getMessage();
				listener.onFailure(message);
			}
		});
	}

}
