/*
 * Turns ordinary chat into LLM conversations: a main-hand right-click on an NPC locks the player
 * onto it, and while locked each chat line is cancelled, checked, and sent as a prompt. The prompt
 * is built from the NPC's system prompt, the stored history for that player and NPC pair, and the
 * new message. Replies arrive asynchronously, and the callback updates the history and sends the
 * reply, with messages dispatched on the server thread. State lives in concurrent maps and a set
 * keyed by player UUID, or by a player:npc string for histories, and is cleared on quit, on NPC
 * removal, or on request.
 */
package dev.lanlaro.neuronpc.chat;

import dev.lanlaro.neuronpc.lang.Messages;
import dev.lanlaro.neuronpc.libs.npclib.api.event.InteractNpcEvent;
import dev.lanlaro.neuronpc.llm.ChatMessage;
import dev.lanlaro.neuronpc.llm.LLMClient;
import dev.lanlaro.neuronpc.llm.LLMConfig;
import dev.lanlaro.neuronpc.npc.NPC;
import dev.lanlaro.neuronpc.npc.NPCManager;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Chat-only conversation bridge between players and NPCs.
 *
 * <p>
 * A player locks onto an NPC by right-clicking it; their normal chat is then
 * intercepted and sent to the LLM backend.
 */
public final class ConversationManager implements Listener {
    private static final String PLACEHOLDER_NPC = "{npc}";
    private static final String PLACEHOLDER_ERROR = "{error}";
    private static final String PLACEHOLDER_REPLY = "{reply}";

    private final LLMConfig config;
    private final LLMClient client;
    private final NPCManager npcManager;
    private final Messages messages;
    private final Plugin plugin;
    /**
     * Maps each player UUID to the UUID of the NPC they are talking to, so a player has one
     * conversation at a time.
     */
    private final Map<UUID, UUID> conversations = new ConcurrentHashMap<>();
    /**
     * Keyed by historyKey, so prefix or suffix matching on the UUID strings selects one player's
     * or one NPC's histories.
     */
    private final Map<String, Deque<ChatMessage>> histories = new ConcurrentHashMap<>();
    /**
     * Holds players with a request in flight; add returning false is how a second message is
     * rejected.
     */
    private final Set<UUID> pendingPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Holds the epoch millisecond at which each player may send again.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public ConversationManager(Plugin plugin,
                               LLMConfig config,
                               LLMClient client,
                               NPCManager npcManager,
                               Messages messages) {
        this.plugin = plugin;
        this.config = config;
        this.client = client;
        this.npcManager = npcManager;
        this.messages = messages;
    }

    public void onNpcInteract(InteractNpcEvent event) {
        if (event.hand() != InteractNpcEvent.Hand.MAIN_HAND) {
            return;
        }
        if (!(event.player() instanceof Player player)) {
            return;
        }

        NPC npc = npcManager.findByEntityId(event.npc().entityId());
        if (npc == null) {
            return;
        }

        // Clicking the NPC already being talked to ends the conversation, while clicking any other
        // NPC replaces the current one because put overwrites the entry.
        UUID current = conversations.get(player.getUniqueId());
        if (current != null && current.equals(npc.getId())) {
            endConversation(player);
            return;
        }

        startConversation(player, npc);
    }

    public void clearHistory(Player player) {
        UUID playerId = player.getUniqueId();
        histories.keySet().removeIf(key -> key.startsWith(playerId.toString()));
    }

    public void clearHistory(NPC npc) {
        histories.keySet().removeIf(key -> key.endsWith(":" + npc.getId()));
    }

    public void onNpcRemoved(NPC npc) {
        conversations.entrySet().removeIf(e -> e.getValue().equals(npc.getId()));
        clearHistory(npc);
    }

    private void startConversation(Player player, NPC npc) {
        conversations.put(player.getUniqueId(), npc.getId());
        send(player, "conversation-started", PLACEHOLDER_NPC, npc.getName());
        send(player, "conversation-started-hint");
        send(player, "conversation-exit-hint");
    }

    private void endConversation(Player player) {
        conversations.remove(player.getUniqueId());
        send(player, "conversation-ended");
    }

    /**
     * LOWEST priority lets this handler cancel the message before other listeners see it, so
     * conversation chat is not broadcast.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID npcId = conversations.get(player.getUniqueId());
        if (npcId == null) {
            return;
        }

        event.setCancelled(true);

        NPC npc = npcManager.findById(npcId).orElse(null);
        if (npc == null) {
            conversations.remove(player.getUniqueId());
            send(player, "conversation-npc-gone");
            return;
        }

        // The exit words are checked before the empty, length and cooldown checks, so leaving
        // works even while on cooldown.
        String message = event.getMessage().trim();
        if (message.equalsIgnoreCase("\u0432\u044b\u0445\u043e\u0434") || message.equalsIgnoreCase("exit")) {
            endConversation(player);
            return;
        }
        if (message.isEmpty()) {
            return;
        }
        if (message.length() > config.maxMessageLength()) {
            send(player, "message-too-long", "{max}", String.valueOf(config.maxMessageLength()));
            return;
        }

        long now = System.currentTimeMillis();
        long availableAt = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (availableAt > now) {
            // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and 1 ms
            // gives 1.
            long seconds = Math.max(1, (availableAt - now + 999) / 1000);
            send(player, "cooldown", "{seconds}", String.valueOf(seconds));
            return;
        }

        if (!config.isConfigured()) {
            sendRaw(player, "llm-not-configured", PLACEHOLDER_NPC, npc.getName());
            sendRaw(player, "llm-not-configured-hint");
            return;
        }

        // The cooldown is set only after this slot is claimed, so a rejected message does not
        // restart the wait. With 3 cooldown seconds, the next message is allowed 3000 ms after
        // now.
        if (!pendingPlayers.add(player.getUniqueId())) {
            sendRaw(player, "npc-still-typing", PLACEHOLDER_NPC, npc.getName());
            return;
        }
        cooldowns.put(player.getUniqueId(), now + config.cooldownSeconds() * 1000L);

        // The history is copied under its lock so a reply callback cannot trim it while the prompt
        // is built, and the new message goes last, after the system prompt and past turns.
        Deque<ChatMessage> history = histories.computeIfAbsent(historyKey(player.getUniqueId(), npc.getId()), k -> new ConcurrentLinkedDeque<>());
        List<ChatMessage> prompt = new ArrayList<>();
        prompt.add(ChatMessage.system(config.buildSystemPrompt(npc.getName(), npc.getPersonality())));
        synchronized (history) {
            prompt.addAll(history);
        }
        prompt.add(ChatMessage.user(message));

        sendRaw(player, "npc-typing", PLACEHOLDER_NPC, npc.getName());

        client.complete(prompt).whenComplete((reply, throwable) -> {
            // Released first, on success or failure, so the player can send again even when the
            // request fails.
            pendingPlayers.remove(player.getUniqueId());

            if (throwable != null) {
                sendRaw(player, "npc-error", PLACEHOLDER_NPC, npc.getName(), PLACEHOLDER_ERROR, rootMessage(throwable));
                return;
            }

            // Only successful exchanges are stored, as a user and assistant pair. The oldest
            // entries are dropped until the size fits maxHistory, so with a limit of 6 and 8
            // entries the first two go.
            synchronized (history) {
                history.addLast(ChatMessage.user(message));
                history.addLast(ChatMessage.assistant(reply));
                while (history.size() > config.maxHistory()) {
                    history.pollFirst();
                }
            }

            sendRaw(player, "npc-reply", PLACEHOLDER_NPC, npc.getName(), PLACEHOLDER_REPLY, reply);
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        conversations.remove(playerId);
        pendingPlayers.remove(playerId);
        cooldowns.remove(playerId);
        histories.keySet().removeIf(key -> key.startsWith(playerId.toString()));
    }

    private String historyKey(UUID playerId, UUID npcId) {
        return playerId + ":" + npcId;
    }

    /**
     * Walks to the innermost cause so the player sees the underlying error text, and falls back to
     * the class name when that cause has no message.
     */
    private String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() != null ? current.getMessage() : current.getClass().getSimpleName();
    }

    private void send(Player player, String key, String... placeholders) {
        runSync(() -> messages.send(player, key, placeholders));
    }

    private void sendRaw(Player player, String key, String... placeholders) {
        runSync(() -> messages.sendRaw(player, key, placeholders));
    }

    /**
     * Chat events and LLM callbacks can run off the main thread, so messages are handed to the
     * scheduler unless this is already the main thread.
     */
    private void runSync(Runnable action) {
        if (Bukkit.isPrimaryThread()) {
            action.run();
        } else {
            plugin.getServer().getScheduler().runTask(plugin, action);
        }
    }
}
