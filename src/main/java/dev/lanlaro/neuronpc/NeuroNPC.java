/*
 * Bootstraps the plugin by building the LLM configuration and client, the conversation manager,
 * and the NPC factory, storage and service, then restoring saved NPCs and registering the chat
 * listener and the /neuronpc command. The construction order follows the dependencies:
 * conversations must exist before the factory, which takes its interaction callback, and the
 * service needs the factory, manager and storage. On disable, spawned NPCs are removed through the
 * service.
 */
package dev.lanlaro.neuronpc;

import dev.lanlaro.neuronpc.chat.ConversationManager;
import dev.lanlaro.neuronpc.command.NpcCommand;
import dev.lanlaro.neuronpc.config.PluginFiles;
import dev.lanlaro.neuronpc.lang.Messages;
import dev.lanlaro.neuronpc.llm.LLMClient;
import dev.lanlaro.neuronpc.llm.LLMConfig;
import dev.lanlaro.neuronpc.npc.NPCFactory;
import dev.lanlaro.neuronpc.npc.NPCManager;
import dev.lanlaro.neuronpc.npc.NPCService;
import dev.lanlaro.neuronpc.npc.NPCStorage;

import java.util.Objects;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point for NeuroNPC.
 *
 * <p>
 * Wires the modules together: configuration, LLM client, NPC spawning
 * (NPCLib), admin commands, and chat-only conversation management around the
 * target NPC.
 */
public final class NeuroNPC extends JavaPlugin {
    /**
     * Held as fields so onDisable can reach the service built during enable.
     */
    private NPCManager npcManager;
    private NPCService npcService;

    @Override
    public void onEnable() {
        PluginFiles files = new PluginFiles(this);

        LLMConfig llmConfig = new LLMConfig(files);
        // A missing key only logs a warning, and the plugin still enables so the key can be added
        // and loaded later with the reload command.
        if (!llmConfig.isConfigured()) {
            getLogger().warning("API key is not set in config/neuronpc/llm.yml! NPC chat will not work until you set it.");
        }
        LLMClient llmClient = new LLMClient(llmConfig);

        npcManager = new NPCManager();
        Messages messages = new Messages(this, files);
        ConversationManager conversations = new ConversationManager(this, llmConfig, llmClient, npcManager, messages);
        // Right-clicks on spawned NPCs are routed into the conversation manager through this
        // callback.
        NPCFactory npcFactory = new NPCFactory(this, conversations::onNpcInteract);
        NPCStorage npcStorage = new NPCStorage(this, files, llmConfig.defaultPersonality());
        npcService = new NPCService(this, npcFactory, npcManager, npcStorage);
        npcService.loadPersisted();

        getServer().getPluginManager().registerEvents(conversations, this);

        NpcCommand command = new NpcCommand(this, npcService, llmConfig, messages, conversations);
        // Throws if the command is absent from plugin.yml, which aborts enabling instead of
        // leaving the command unbound.
        Objects.requireNonNull(getCommand("neuronpc"), "Command /neuronpc is not defined in plugin.yml!").setExecutor(command);
        Objects.requireNonNull(getCommand("neuronpc")).setTabCompleter(command);

        getLogger().info("NeuroNPC enabled successfully!");
    }

    @Override
    public void onDisable() {
        // Null when enabling failed before the service was assigned.
        if (npcService != null) {
            npcService.removeAll();
        }
        getLogger().info("NeuroNPC disabled.");
    }
}
