/*
 * Sends a prompt to the Anthropic messages endpoint as a streaming request and turns the event
 * stream into listener callbacks. sendMessages moves the first system message into its own request
 * field, clears the response state and queues the call through AIManager. AIManager then calls
 * processAsynchronousResponse on a worker thread, which parses only data lines that follow a
 * content_block_delta event into text chunks and reports DONE on message_stop.
 */
package org.renvaren.app.lib.common.ai.anthropic;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import okhttp3.ResponseBody;

import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIMessage;
import org.renvaren.app.lib.common.ai.AIMessages;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.ResponseListener;
import org.renvaren.app.lib.common.utils.StringUtils;

import retrofit2.Call;

public class AnthropicManager extends AIManager
{
	// API version sent in the anthropic-version header
	private static final String ANTHROPIC_VERSION = "2023-06-01";

	public AnthropicManager(AIProvider provider)
	{
		super(provider);
	}

	private AnthropicService getService()
	{
		return AnthropicApiClient.getAnthropicService(getProvider());
	}

	private String getVersion()
	{
		return ANTHROPIC_VERSION;
	}

	public void sendMessages(Messages promptMessages, ResponseListener listener, float temperature, String assistantId)
	{
		AIMessages messages = new AIMessages(promptMessages);
		String system = "";

		// the system message is sent on its own, not in the message list
		AIMessage systemMessage = messages.getSystemMessage();
		if (systemMessage != null)
		{
			system = systemMessage.getContent();
			// Only the first system message is moved out; any later system messages stay in the
			// list with their role.
			messages.remove(systemMessage);
		}
		AnthropicMessagesRequest messagesRequest = new AnthropicMessagesRequest(getTextModel(), system, messages, temperature, true);
		// Cleared before the call is queued, so state from an earlier response does not carry into
		// this one.
		getResponseState().clear();
		AnthropicService service = getService();
		Call<ResponseBody> call = service.getMessageStreaming(getProvider().getApiKey(), getVersion(), messagesRequest);
		callApiAsynchronous(call, listener, 0);
	}

	@Override
	protected void processAsynchronousResponse(InputStream inputStream, ResponseListener listener, int callType)
	{
		try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8))
		{
			try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader))
			{
				Gson gson = new Gson();
				// event holds the name from the last event line and decides how the following data
				// line is treated; because it starts empty, data lines before any event line are
				// skipped.
				String line = "", event = "";
				while ((line = bufferedReader.readLine()) != null)
				{
					// the stream consists of "event:" lines, each followed by a "data:" line
					if (StringUtils.isNotBlank(line))
					{
						if (line.startsWith("event:"))
						{
							// For example, "event: content_block_delta" becomes
							// "content_block_delta".
							event = line.replaceFirst("event: ", "").trim();
							// DONE is delivered as an ordinary onResponseSuccess string, and
							// reading still continues until the stream ends.
							if (event.equals("message_stop"))
								listener.onResponseSuccess(AnthropicMessagesResponse.DONE);
						}
						else if (line.startsWith("data:"))
						{
							String data = line.replaceFirst("data: ", "").trim();
							if (StringUtils.isNotBlank(data))
							{
								if (event.equals("content_block_delta"))
								{
									// A false result means the data parsed to null and an error
									// was already reported, so reading stops.
									boolean success = handleMessagesResponse(gson, data, listener);
									if (!success)
										break;
								}
							}
						}
					}
					// Checked after every line, so interrupting the worker thread ends the loop;
					// Thread.interrupted also clears the flag.
					if (Thread.interrupted())
						break;
				}
				inputStream.close();
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			listener.onResponseError("Error reading assistant stream");
		}
	}

	private boolean handleMessagesResponse(Gson gson, String data, ResponseListener listener)
	{
		boolean success = true;
		AnthropicContentDelta content;
		// A JSON syntax error is swallowed and success stays true, so unparseable lines are
		// skipped without ending the stream. Only a null parse result, as for the literal null,
		// stops it.
		try
		{
			// try to parse it as a content delta
			content = gson.fromJson(data, AnthropicContentDelta.class);
			if (content != null)
			{
				String contentText = content.getDeltaText();
				if (contentText != null && !contentText.isEmpty())
					listener.onResponseSuccess(contentText);
			}
			else
			{
				// nothing could be parsed, so report an error
				listener.onResponseError("Error reading assistant stream");
				success = false;
			}
		}
		catch (JsonSyntaxException ex)
		{
			// it failed, so we've received a line of stream that we ignore
		}
		return success;
	}
}
