/*
 * Builds a packet-based NPC platform for the plugin and uses it to spawn tracked NPC entities. The
 * constructor ties the platform to the plugin and the packet layer and optionally forwards
 * interact events to a callback. create builds an entity asynchronously and, once it exists,
 * schedules a server-thread task that puts it into a shared scoreboard team with hidden name tags
 * and no collision.
 */
package dev.lanlaro.neuronpc.npc;

import dev.lanlaro.neuronpc.libs.npclib.api.Npc;
import dev.lanlaro.neuronpc.libs.npclib.api.Platform;
import dev.lanlaro.neuronpc.libs.npclib.api.event.InteractNpcEvent;
import dev.lanlaro.neuronpc.libs.npclib.api.profile.Profile;
import dev.lanlaro.neuronpc.libs.npclib.bukkit.BukkitPlatform;
import dev.lanlaro.neuronpc.libs.npclib.bukkit.protocol.BukkitProtocolAdapter;
import dev.lanlaro.neuronpc.libs.npclib.bukkit.util.BukkitPlatformUtil;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class NPCFactory {

    /** Team any npc name is placed in, so vanilla never draws a name tag for it. */
    private static final String HIDDEN_TEAM = "neuronpc_hidden";

    /**
     * Needed later to schedule the scoreboard update on the server thread.
     */
    private final Plugin plugin;
    private final Platform<World, Player, ItemStack, Plugin> platform;

    public NPCFactory(Plugin plugin, Consumer<InteractNpcEvent> onInteract) {
        this.plugin = plugin;
        this.platform = BukkitPlatform
                .bukkitNpcPlatformBuilder()
                .extension(plugin)
                .packetFactory(BukkitProtocolAdapter.packetEvents())
                .actionController(builder -> {
                })
                .build();

        // A null callback is accepted and simply registers no interact handler.
        if (onInteract != null) {
            platform
                    .eventManager()
                    .registerEventHandler(InteractNpcEvent.class, onInteract::accept);
        }
    }

    /**
     * The profile is built unresolved from the given name; the future completes once the entity is
     * built and tracked, while the team update it schedules may run afterwards.
     */
    public CompletableFuture<Npc<World, Player, ItemStack, Plugin>> create(Location location,
                                                                           String name,
                                                                           boolean lookAtPlayer) {
        return platform
                .newNpcBuilder()
                .position(BukkitPlatformUtil.positionFromBukkitModern(location))
                .profile(Profile.unresolved(name))
                .thenApply(builder -> builder.flag(Npc.LOOK_AT_PLAYER, lookAtPlayer))
                .thenApply(Npc.Builder::buildAndTrack)
                .thenApply(npc -> {
                    // Runs inside the future chain, which may finish off the server thread, so
                    // hideNameTag defers its scoreboard work instead of doing it here.
                    hideNameTag(npc);
                    return npc;
                });
    }

    /** Places the NPC in a shared team with {@code NEVER} name tag visibility and no collision. */
    private void hideNameTag(Npc<?, ?, ?, ?> npc) {
        // Scoreboard changes are scheduled with runTask because this method is reached from the
        // asynchronous future chain.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            Team team = scoreboard.getTeam(HIDDEN_TEAM);
            // The team is created on first use and reused afterwards; the options below are set
            // again on every call but always to the same values.
            if (team == null) {
                team = scoreboard.registerNewTeam(HIDDEN_TEAM);
            }
            team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
            team.setOption(Team.Option.COLLISION_RULE, Team.OptionStatus.NEVER);

            // Both the profile UUID string and the profile name are added as entries; the hasEntry
            // checks make a repeated call for the same NPC change nothing.
            String entry = npc.profile().uniqueId().toString();
            if (!team.hasEntry(entry)) {
                team.addEntry(entry);
            }

            // NPCs sharing a name share this entry, so the name is added only once.
            String name = npc.profile().name();
            if (!team.hasEntry(name)) {
                team.addEntry(name);
            }
        });
    }
}
