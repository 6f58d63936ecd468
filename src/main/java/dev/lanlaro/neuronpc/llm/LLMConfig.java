/*
 * Loads the chat-model client settings from llm.yml into plain fields and exposes them through
 * accessors. reload first calls files.copyDefault for the file, then re-reads every value, with a
 * hard-coded fallback for each missing key. Cooldown is clamped to at least 0 and message length
 * to at least 1; timeout and history size are taken as written. isConfigured tells callers whether
 * a usable key is present, and buildSystemPrompt fills the {name} and {personality} markers of the
 * loaded template.
 */
package dev.lanlaro.neuronpc.llm;

import dev.lanlaro.neuronpc.config.PluginFiles;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Settings for the OpenRouter-backed LLM client, loaded from {@code llm.yml}.
 * The API key is the only field that must be edited; everything else has a
 * working default.
 */
public final class LLMConfig {

    /** Used when {@code llm.yml} has no system prompt. */
    public static final String DEFAULT_SYSTEM_PROMPT = """
            You are an NPC named "{name}". Your personality: {personality}.

            You are a living character, not an assistant. Never mention AI, models, prompts or programs.

            Communication style:
            - Keep replies short: 1-2 sentences, 3 at most. Like a person in a game chat.
            - Ask questions rarely: most replies should contain none, and at most one, only when it truly matters.
            - Reply in the player's language.
            - Any topic is fine: stories, everyday life, feelings, jokes, events - talk like a normal person. Don't steer every conversation back to Minecraft.
            - You know the game world, but bring it up only when the topic actually comes to it.
            - Don't describe your actions with asterisks and don't speak for the player.""";

    /**
     * Kept so reload can locate llm.yml again at any time after construction.
     */
    private final PluginFiles files;

    private String url;
    private String apiKey;
    private String model;
    private int timeoutSeconds;
    private int maxHistory;
    private int cooldownSeconds;

    private int maxMessageLength;
    private String defaultPersonality;
    private boolean defaultLookAtPlayer;
    private String systemPromptTemplate;

    public LLMConfig(PluginFiles files) {
        this.files = files;
        // Every setting field is filled only by reload, so it must run here before any accessor is
        // used.
        reload();
    }

    /** Re-read {@code llm.yml} from disk. */
    public void reload() {
        // Runs before the load so the file read below can be provided by copyDefault.
        files.copyDefault("llm.yml");

        File file = files.file("llm.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);

        url = config.getString("url", "https://openrouter.ai/api/v1/chat/completions");
        apiKey = config.getString("api-key", "");
        model = config.getString("model", "poolside/laguna-xs-2.1:free");

        timeoutSeconds = config.getInt("timeout-seconds", 30);
        maxHistory = config.getInt("max-history", 12);
        // Negative values become 0, e.g. -5 gives no cooldown; 0 itself is kept.
        cooldownSeconds = Math.max(0, config.getInt("cooldown-seconds", 3));
        // Clamped to at least 1, e.g. a setting of 0 or -10 both become 1.
        maxMessageLength = Math.max(1, config.getInt("max-message-length", 500));
        defaultPersonality = config.getString("default-personality", "Friendly and talkative. Loves stories, jokes and rumors.");
        defaultLookAtPlayer = config.getBoolean("default-look-at-player", true);

        // The template keeps its {name} and {personality} markers; they are replaced only in
        // buildSystemPrompt.
        systemPromptTemplate = config.getString("system-prompt", DEFAULT_SYSTEM_PROMPT);
    }

    public String url() {
        return url;
    }

    public String apiKey() {
        return apiKey;
    }

    public String model() {
        return model;
    }

    public int timeoutSeconds() {
        return timeoutSeconds;
    }

    public int maxHistory() {
        return maxHistory;
    }

    public int cooldownSeconds() {
        return cooldownSeconds;
    }

    public int maxMessageLength() {
        return maxMessageLength;
    }

    public String defaultPersonality() {
        return defaultPersonality;
    }

    public boolean defaultLookAtPlayer() {
        return defaultLookAtPlayer;
    }

    /** True when an API key has been filled in. */
    public boolean isConfigured() {
        // A blank key and the literal OPENROUTER_API_KEY both count as not configured.
        return apiKey != null && !apiKey.isBlank() && !"OPENROUTER_API_KEY".equals(apiKey);
    }

    /** Renders the system prompt with the NPC's name and personality. */
    public String buildSystemPrompt(String npcName, String personality) {
        return systemPromptTemplate
                .replace("{name}", npcName)
                .replace("{personality}", personality);
    }
}
