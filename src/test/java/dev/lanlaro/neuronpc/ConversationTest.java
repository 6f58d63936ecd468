/*
 * End-to-end checks of talking to NPCs through a local chat-completions server that starts once
 * for the class. Each test builds its own host with withNpcs, which rewrites llm.yml, reloads and
 * places Bob and Ann. The host's run returns only the output printed since the previous call, and
 * await polls for a reply that arrives later on another thread.
 */
package dev.lanlaro.neuronpc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;

import openrouter.ChatCompletionsServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConversationTest {

    private static HttpServer chat;
    private static String url;

    @BeforeAll
    static void startChatCompletions() throws Exception {
        // Port 0 lets the system pick a free port, so the url below is built from the port
        // actually bound.
        chat = ChatCompletionsServer.start(0);
        url = "http://127.0.0.1:" + chat.getAddress().getPort() + "/api/v1/chat/completions";
    }

    @AfterAll
    static void stopChatCompletions() {
        chat.stop(0);
    }

    /** Bob (entity 1) at 0 64 0 and Ann (entity 2) at 5 64 0; llm.yml points at the stand-in. */
    private static Host withNpcs(String url, int cooldownSeconds) throws Exception {
        // fresh empties the config folder and starts the server, which writes the default files;
        // the edits below therefore rewrite the key lines of a default llm.yml.
        Host host = Host.fresh();
        Host.edit("llm.yml", "url", url);
        Host.edit("llm.yml", "api-key", "sk-test");
        Host.edit("llm.yml", "cooldown-seconds", String.valueOf(cooldownSeconds));
        // With a limit of 20, the 30-character message in rejectedMessagesGetTheirLines is
        // refused.
        Host.edit("llm.yml", "max-message-length", "20");
        // The reload must come first so that the edited settings apply; entity ids follow creation
        // order, so Bob is 1 and Ann, created after the teleport, is 2.
        host.run("op Alex", "Alex /neuronpc reload", "Alex /neuronpc create Bob Notch a grumpy smith",
                "Alex tp 5 64 0 0 0", "Alex /neuronpc create Ann");
        return host;
    }

    @Test
    void talkRemembersUntilMemoryClearOrQuit() throws Exception {
        try (Host host = withNpcs(url, 0)) {
            assertTrue(host.run("Alex click 1").contains("[Alex] [NeuroNPC] You are now talking to Bob."));
            assertTrue(host.run("Alex hello").contains("[Alex] Bob is typing..."));
            // await polls up to 200 times, 50 ms apart, so it gives up after about 10 s and
            // returns whatever arrived.
            String reply = host.await("<Bob>");
            // The chat server's answer, as asserted, echoes the model, the system prompt built
            // from Bob's name and personality, the last user text and the message count: 2 here is
            // the system prompt plus "hello".
            assertTrue(reply.contains("[Alex] <Bob> [poolside/laguna-xs-2.1:free] You are an NPC named \"Bob\". "
                    + "Your personality: a grumpy smith. You said: \"hello\" (2 messages)"), reply);
            host.run("Alex and now?");
            // The second request carries 4 messages: the system prompt, "hello", Bob's reply and
            // "and now?".
            assertTrue(host.await("<Bob>").contains("(4 messages)"));
            assertTrue(host.run("Alex /neuronpc memory clear").contains("forgotten"));
            host.run("Alex again");
            // After memory clear only the system prompt and "again" are sent, so the count is back
            // to 2.
            assertTrue(host.await("<Bob>").contains("(2 messages)"));
            // Nobody else's chat is taken.
            assertTrue(host.run("Bea hi all").contains("[Alex] <Bea> hi all"));

            host.run("Alex quit");
            // After quitting, Alex's chat is no longer taken, so it shows as a normal chat line.
            assertTrue(host.run("Alex back").contains("[Alex] <Alex> back"));
            host.run("op Alex", "Alex click 1", "Alex hi");
            // Rejoining starts a new history, so the count is again 2.
            assertTrue(host.await("<Bob>").contains("(2 messages)"));
        }
    }

    @Test
    void clicksStartSwitchAndEnd() throws Exception {
        try (Host host = withNpcs(url, 0)) {
            host.run("Alex click 1");
            // Clicking another NPC switches to it, and clicking the same NPC a second time ends
            // the talk.
            assertTrue(host.run("Alex click 2").contains("You are now talking to Ann."));
            assertTrue(host.run("Alex click 2").contains("Conversation ended."));
            assertTrue(host.run("Alex free").contains("[Alex] <Alex> free"));
            host.run("Alex click 2");
            // The surrounding spaces and the upper case still end the conversation.
            assertTrue(host.run("Alex  EXIT ").contains("Conversation ended."));
            // Alex and Bea both talk to Bob, so his removal has to end two conversations.
            host.run("Alex click 1", "Bea click 1");
            // Bob's removal unlocks both.
            host.run("Alex tp 0 64 -5 0 0");
            assertTrue(host.run("Alex /neuronpc remove").contains("NPC Bob removed."));
            assertTrue(host.run("Bea still here?").contains("[Bea] <Bea> still here?"));
            assertTrue(host.run("Alex click 1", "Alex me too").contains("[Alex] <Alex> me too"));
        }
    }

    @Test
    void rejectedMessagesGetTheirLines() throws Exception {
        // A 30 s cooldown lets the second message in a row hit it.
        try (Host host = withNpcs(url, 30)) {
            host.run("Alex click 1");
            // A message refused for its length does not start the cooldown, so the "hello" after
            // it is still answered.
            assertTrue(host.run("Alex this is far too long a message").contains("at most 20 characters"));
            host.run("Alex hello");
            host.await("<Bob>");
            assertTrue(host.run("Alex hello again").contains("Wait 30 s before your next message."));
            // This value counts as no key at all.
            Host.edit("llm.yml", "api-key", "OPENROUTER_API_KEY");
            host.run("console /neuronpc reload");
            // The conversation is restarted after the reload, so the next message is sent under
            // the new settings.
            host.run("Alex quit", "Alex click 1");
            String unset = host.run("Alex hello");
            assertTrue(unset.contains("[Alex] Bob cannot answer: the server has no API key set.")
                    && unset.contains("set api-key in config/neuronpc/llm.yml"), unset);
        }
    }

    @Test
    void failedRequestsReportTheirCause() throws Exception {
        // Accepts connections but never answers, so a request stays in flight until it times out.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
             Host host = withNpcs("http://127.0.0.1:" + silent.getLocalPort() + "/", 0)) {
            // A 1 s timeout keeps the wait inside await's 10 s limit.
            Host.edit("llm.yml", "timeout-seconds", "1");
            host.run("Alex /neuronpc reload", "Alex click 1", "Alex one");
            // A second message sent while the first is still in flight is refused rather than
            // queued.
            assertTrue(host.run("Alex two").contains("[Alex] Bob is still answering your last message."));
            String timedOut = host.await("could not answer");
            assertTrue(timedOut.contains("[Alex] Bob could not answer: ") && timedOut.contains("timed out"), timedOut);

            // The same server under another path answers 404, which the reply reports with its
            // status.
            Host.edit("llm.yml", "url", url.replace("/api/v1/chat/completions", "/elsewhere"));
            host.run("Alex /neuronpc reload", "Alex three");
            String notFound = host.await("could not answer");
            assertTrue(notFound.contains("Bob could not answer: HTTP 404"), notFound);
        }
    }
}
