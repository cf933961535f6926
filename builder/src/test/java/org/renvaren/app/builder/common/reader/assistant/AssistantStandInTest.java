/*
 * Checks that OpenAIManager and AnthropicManager stream a reply from a local StandInServer whose
 * ai folder accepts one key. startServer writes that keys file and sets ai.api.url, and stopServer
 * clears it and stops the server. ask sends a fixed system message and question, then appends each
 * streamed piece until a piece equals "[DONE]" or an error or failure arrives. The returned text
 * therefore holds the whole stream, end marker included, or a prefixed error.
 */
package org.renvaren.app.builder.common.reader.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.ResponseListener;
import org.renvaren.app.lib.common.ai.anthropic.AnthropicManager;
import org.renvaren.app.lib.common.ai.openai.OpenAIManager;

import com.sun.net.httpserver.HttpServer;

import standin.server.StandInServer;

/**
 * The assistant's built-in providers, pointed by ai.api.url at the stand-in server, stream an
 * answer made from the question; a refused key ends in the error the managers report.
 */
public class AssistantStandInTest {

    private HttpServer mServer;

    @Before
    public void startServer() throws Exception {
        // A fresh temporary data root whose ai/keys.txt lists the one key the server accepts.
        java.io.File data = Files.createTempDirectory("ai-standin").toFile();
        new java.io.File(data, "ai").mkdirs();
        Files.writeString(data.toPath().resolve("ai/keys.txt"), "good-key\n");
        mServer = StandInServer.start(0, data, false);
        System.setProperty("ai.api.url", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/ai/");
    }

    @After
    public void stopServer() {
        System.clearProperty("ai.api.url");
        mServer.stop(0);
    }

    @Test
    public void builtInProvidersAnswerTheQuestion() throws Exception {
        // The reply opens by quoting the user's question and ends with the [DONE] piece that ask
        // waits for.
        String openAI = ask(new OpenAIManager(provider(AIProviderService.OPENAI, "good-key")));
        assertTrue(openAI, openAI.startsWith("You asked: \"Who wrote Psalm 23?\""));
        assertTrue(openAI, openAI.endsWith("[DONE]"));
        String anthropic = ask(new AnthropicManager(provider(AIProviderService.ANTHROPIC, "good-key")));
        // The question "Who wrote Psalm 23?" splits on spaces into four words: Who, wrote, Psalm
        // and 23?.
        assertTrue(anthropic, anthropic.contains("has 4 words; the longest is **wrote**."));
        // bad-key is not in keys.txt, so the error callback gets "Unauthorized" and ask prefixes
        // it with "error: ".
        assertEquals("error: Unauthorized", ask(new OpenAIManager(provider(AIProviderService.OPENAI, "bad-key"))));
    }

    /**
     * Builds a provider for the given service with the given key and a fixed model name.
     */
    private static AIProvider provider(AIProviderService service, String key) {
        AIProvider provider = new AIProvider(service);
        provider.setApiKey(key);
        provider.setModel("test-model");
        return provider;
    }

    private static String ask(AIManager manager) throws InterruptedException {
        Messages messages = new Messages();
        messages.add("system", "You answer questions about the Bible.");
        messages.add("user", "Who wrote Psalm 23?");
        StringBuilder answer = new StringBuilder();
        CountDownLatch done = new CountDownLatch(1);
        manager.sendMessages(messages, new ResponseListener() {
            public void onResponseSuccess(String added) {
                answer.append(added);
                // The latch is released only on a piece that is exactly "[DONE]"; that piece is
                // appended first, so the result ends with it.
                if (added.equals("[DONE]")) {
                    done.countDown();
                }
            }
            public void onResponseError(String responseBody) {
                answer.append("error: ").append(responseBody);
                done.countDown();
            }
            public void onFailure(String stack) {
                answer.append("failure: ").append(stack);
                done.countDown();
            }
        }, 0.5f);
        // Waits at most 20 seconds for the stream's end or an error before failing.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return answer.toString();
    }
}
