/*
 * main or start binds the one endpoint on loopback, and handle answers each request with JSON and
 * a status of 200 or 401.
 */
package openrouter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for OpenRouter's chat-completions API on a loopback port. It needs a Bearer key and
 * answers from the request itself: the model, the first line of the system prompt, the last user
 * message and how many messages came.
 */
public final class ChatCompletionsServer {

    private ChatCompletionsServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Chat completions at http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/chat/completions");
    }

    /** Serves on the port (0 for any free one) until stopped. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/chat/completions", ChatCompletionsServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        JsonObject answer = new JsonObject();
        // Any non-blank Bearer key passes, whereas OpenRouter also rejects keys it does not know.
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).isBlank()) {
            status = 401;
            JsonObject error = new JsonObject();
            error.addProperty("message", "No auth credentials found");
            error.addProperty("code", 401);
            answer.add("error", error);
        } else {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray messages = request.getAsJsonArray("messages");
            String system = "";
            String user = "";
            for (JsonElement element : messages) {
                JsonObject message = element.getAsJsonObject();
                String content = message.get("content").getAsString();
                if (system.isEmpty() && message.get("role").getAsString().equals("system")) {
                    system = content.lines().findFirst().orElse("");
                } else if (message.get("role").getAsString().equals("user")) {
                    user = content;
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("role", "assistant");
            // Unlike OpenRouter, no model runs, and the answer holds only choices with a message,
            // without id, usage or finish_reason.
            reply.addProperty("content", "[" + request.get("model").getAsString() + "] " + system + " You said: \""
                    + user + "\" (" + messages.size() + " messages)");
            JsonObject choice = new JsonObject();
            choice.add("message", reply);
            JsonArray choices = new JsonArray();
            choices.add(choice);
            answer.add("choices", choices);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
