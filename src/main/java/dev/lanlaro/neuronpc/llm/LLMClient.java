package dev.lanlaro.neuronpc.llm;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Client for an OpenRouter-style chat-completions endpoint. The settings are read at each call, so
 * a reload applies to the next message.
 */
public final class LLMClient {

    private final LLMConfig config;
    private final HttpClient http = HttpClient.newHttpClient();
    private final Gson gson = new Gson();

    public LLMClient(LLMConfig config) {
        this.config = config;
    }

    /** Completes with the reply's text, or fails with the HTTP status and the server's message. */
    public CompletableFuture<String> complete(List<ChatMessage> messages) {
        JsonObject body = new JsonObject();
        body.addProperty("model", config.model());
        body.add("messages", gson.toJsonTree(messages));

        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(config.url()))
                    .timeout(Duration.ofSeconds(config.timeoutSeconds()))
                    .header("Authorization", "Bearer " + config.apiKey())
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                    .build();
        } catch (IllegalArgumentException exception) {
            // A malformed url in llm.yml fails this message rather than the chat thread.
            return CompletableFuture.failedFuture(exception);
        }
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(this::replyText);
    }

    private String replyText(HttpResponse<String> response) {
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException("HTTP " + response.statusCode() + ": " + errorMessage(response.body()));
        }
        return JsonParser.parseString(response.body()).getAsJsonObject()
                .getAsJsonArray("choices").get(0).getAsJsonObject()
                .getAsJsonObject("message").get("content").getAsString();
    }

    /** The {@code error.message} of a JSON error body, else the body as it came. */
    private static String errorMessage(String body) {
        try {
            return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("error").get("message").getAsString();
        } catch (RuntimeException exception) {
            return body;
        }
    }
}
