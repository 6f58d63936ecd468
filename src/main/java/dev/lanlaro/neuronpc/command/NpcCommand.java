/*
 * Dispatches /neuronpc subcommands after a per-subcommand permission check and offers tab
 * completion for the same tree. Commands that act on one NPC resolve it as the one the player is
 * looking at, so they refuse console senders, while list and reload work for any sender. Spawning
 * and editing return futures, and their results are reported from a task scheduled back on the
 * server thread. Removal also tells the conversation manager, so chats and histories tied to the
 * NPC are dropped.
 */
package dev.lanlaro.neuronpc.command;

import dev.lanlaro.neuronpc.chat.ConversationManager;
import dev.lanlaro.neuronpc.lang.Messages;
import dev.lanlaro.neuronpc.llm.LLMConfig;
import dev.lanlaro.neuronpc.npc.NPC;
import dev.lanlaro.neuronpc.npc.NPCService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Implements the {@code /neuronpc} admin command tree.
 */
public final class NpcCommand implements CommandExecutor, TabCompleter {
    private static final String PLACEHOLDER_NPC = "{npc}";
    private static final String PLACEHOLDER_PERMISSION = "{permission}";

    private final Plugin plugin;
    private final NPCService npcService;
    private final LLMConfig llmConfig;
    private final Messages messages;
    private final ConversationManager conversations;

    public NpcCommand(Plugin plugin,
                      NPCService npcService,
                      LLMConfig llmConfig,
                      Messages messages,
                      ConversationManager conversations) {
        this.plugin = plugin;
        this.npcService = npcService;
        this.llmConfig = llmConfig;
        this.messages = messages;
        this.conversations = conversations;
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage text, and unknown or
     * missing subcommands show the help list instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Subcommand names are matched case-insensitively. Each case runs its handler only when
        // the permission check passes, and that check reports the missing node itself.
        switch (args[0].toLowerCase()) {
            case "create":
                if (checkPermission(sender, "neuronpc.create")) handleCreate(sender, args);
                break;
            case "remove":
                if (checkPermission(sender, "neuronpc.remove")) handleRemove(sender);
                break;
            case "list":
                if (checkPermission(sender, "neuronpc.list")) handleList(sender);
                break;
            case "info":
                if (checkPermission(sender, "neuronpc.info")) handleInfo(sender);
                break;
            case "edit":
                if (checkPermission(sender, "neuronpc.edit")) handleEdit(sender, args);
                break;
            case "memory":
                if (checkPermission(sender, "neuronpc.memory")) handleMemory(sender, args);
                break;
            case "reload":
                if (checkPermission(sender, "neuronpc.reload")) handleReload(sender);
                break;
            default:
                sendHelp(sender);
                break;
        }
        return true;
    }

    /**
     * Sends the no-permission message naming the required node, so callers only need to skip the
     * handler on false.
     */
    private boolean checkPermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        messages.send(sender, "command-no-permission", PLACEHOLDER_PERMISSION, permission);
        return false;
    }

    private void handleCreate(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "command-player-only");
            return;
        }

        boolean lookAtPlayer = llmConfig.defaultLookAtPlayer();
        // A trailing true or false is taken as the look-at flag and removed before the positional
        // parts are read.
        List<String> rest = new ArrayList<>(Arrays.asList(Arrays.copyOfRange(args, 1, args.length)));
        if (!rest.isEmpty()) {
            String last = rest.get(rest.size() - 1);
            if (last.equalsIgnoreCase("true") || last.equalsIgnoreCase("false")) {
                lookAtPlayer = Boolean.parseBoolean(last);
                rest.remove(rest.size() - 1);
            }
        }
        // The positional layout is name, skin, then the rest joined as personality. For example,
        // 'create Bob Notch friendly guard true' gives name Bob, skin Notch, personality 'friendly
        // guard' and look-at true, and a bare 'create' gives Steve with skin Steve and the default
        // personality.
        String name = rest.size() > 0 ? rest.get(0) : "Steve";
        String skin = rest.size() > 1 ? rest.get(1) : name;
        String personality = rest.size() > 2
                ? String.join(" ", rest.subList(2, rest.size()))
                : llmConfig.defaultPersonality();

        // The future may complete off the server thread, so the outcome is reported from a
        // scheduled task, and success echoes the requested name.
        npcService.spawn(player.getLocation(), name, skin, personality, lookAtPlayer).whenComplete((npc, throwable) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (throwable != null) {
                plugin.getLogger().warning("Failed to spawn NPC for " + player.getName() + ": " + throwable.getMessage());
                messages.send(player, "npc-create-failed");
                return;
            }
            messages.send(player, "npc-created", PLACEHOLDER_NPC, name);
        }));
    }

    private void handleRemove(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "command-player-only");
            return;
        }
        // Targets the NPC the player is looking at, passing 20.0 as the search range.
        NPC removed = npcService.findTarget(player, 20.0);
        if (removed == null) {
            messages.send(player, "npc-not-found-looked-at");
            return;
        }
        npcService.remove(removed);
        // Clears every conversation pointing at this NPC and all of its histories.
        conversations.onNpcRemoved(removed);
        messages.send(player, "npc-removed", PLACEHOLDER_NPC, removed.getName());
    }

    private void handleList(CommandSender sender) {
        // Works for any sender, and entries are numbered from 1 in the collection's iteration
        // order.
        Collection<NPC> npcs = npcService.getAll();
        messages.send(sender, "npc-list-title", "{count}", String.valueOf(npcs.size()));
        int index = 1;
        for (NPC npc : npcs) {
            // Falls back to '?' when the handle's world is not a Bukkit World.
            String worldName = npc.getHandle().world() instanceof World world ? world.getName() : "?";
            messages.send(sender, "npc-list-entry", "{index}", String.valueOf(index++), PLACEHOLDER_NPC, npc.getName(), "{world}", worldName);
        }
    }

    private void handleInfo(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "command-player-only");
            return;
        }
        NPC npc = npcService.findTarget(player, 20.0);
        if (npc == null) {
            messages.send(player, "npc-not-found-looked-at");
            return;
        }
        String worldName = npc.getHandle().world() instanceof World world ? world.getName() : "?";
        messages.send(player, "npc-info-title", PLACEHOLDER_NPC, npc.getName());
        messages.send(player, "npc-info-skin", "{skin}", npc.getSkin());
        messages.send(player, "npc-info-personality", "{personality}", npc.getPersonality());
        messages.send(player, "npc-info-look-at", "{value}", String.valueOf(npc.isLookAtPlayer()));
        // Locale.US keeps a dot as the decimal separator whatever the server locale, with two
        // decimals per axis.
        messages.send(player, "npc-info-location", "{world}", worldName,
                "{x}", String.format(Locale.US, "%.2f", npc.getHandle().position().x()),
                "{y}", String.format(Locale.US, "%.2f", npc.getHandle().position().y()),
                "{z}", String.format(Locale.US, "%.2f", npc.getHandle().position().z()));
    }

    private void handleEdit(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "command-player-only");
            return;
        }

        NPC npc = npcService.findTarget(player, 20.0);
        // Needs 'edit <field> <value...>', so at least three arguments, plus an NPC in view, and
        // either failure shows the usage.
        if (npc == null || args.length < 3) {
            messages.send(player, "edit-usage");
            return;
        }

        String field = args[1].toLowerCase();
        // Everything after the field is joined with spaces, so names and personalities may contain
        // several words.
        String value = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        // The current values are copied so the service receives the full set with only the chosen
        // field changed.
        String name = npc.getName();
        String skin = npc.getSkin();
        String personality = npc.getPersonality();
        boolean lookAtPlayer = npc.isLookAtPlayer();

        switch (field) {
            case "name":
                name = value;
                break;
            case "skin":
                skin = value;
                break;
            case "personality":
                personality = value;
                break;
            // Accepts only the literal words true or false, in any case, and anything else aborts
            // without editing.
            case "lookat", "look-at-player":
                if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                    messages.send(player, "edit-boolean");
                    return;
                }
                lookAtPlayer = Boolean.parseBoolean(value);
                break;
            default:
                messages.send(player, "edit-usage");
                return;
        }

        // Reported from a main-thread task, and the success text uses the name of the NPC the
        // future returns, so a rename shows the new name.
        npcService.edit(npc, name, skin, personality, lookAtPlayer).whenComplete((updated, error) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (error != null) {
                messages.send(player, "edit-failed");
                return;
            }
            messages.send(player, "edit-success", PLACEHOLDER_NPC, updated.getName());
        }));
    }

    private void handleMemory(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "command-player-only");
            return;
        }
        // Clears this player's histories with every NPC but leaves an active conversation in
        // place.
        if (args.length > 1 && args[1].equalsIgnoreCase("clear")) {
            conversations.clearHistory(player);
            messages.send(player, "memory-cleared");
            return;
        }
        messages.send(player, "memory-usage");
    }

    /**
     * Reloads the LLM configuration and the message texts, then warns again when no API key is
     * set.
     */
    private void handleReload(CommandSender sender) {
        llmConfig.reload();
        messages.reload();
        messages.send(sender, "reload-done");
        if (!llmConfig.isConfigured()) {
            messages.send(sender, "reload-api-key-missing");
        }
    }

    private void sendHelp(CommandSender sender) {
        messages.send(sender, "help-title");
        messages.send(sender, "help-create");
        messages.send(sender, "help-remove");
        messages.send(sender, "help-list");
        messages.send(sender, "help-info");
        messages.send(sender, "help-edit");
        messages.send(sender, "help-memory");
        messages.send(sender, "help-reload");
    }

    /**
     * Suggests subcommands, then edit fields, the memory clear action, and true or false in the
     * fourth slot of create, which is the look-at flag only when name and skin are both given. The
     * edit list omits the look-at-player alias.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return complete(args[0], List.of("create", "remove", "list", "info", "edit", "memory", "reload"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("edit")) {
            return complete(args[1], List.of("name", "skin", "personality", "lookat"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("memory")) {
            return complete(args[1], List.of("clear"));
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("create")) {
            return complete(args[3], List.of("true", "false"));
        }
        return List.of();
    }

    /**
     * Matches by prefix against the lowercased input, and since the candidates are all lowercase,
     * typed capitals still match.
     */
    private List<String> complete(String input, List<String> values) {
        return values.stream().filter(v -> v.startsWith(input.toLowerCase())).collect(Collectors.toList());
    }
}
