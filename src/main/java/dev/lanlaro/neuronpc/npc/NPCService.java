package dev.lanlaro.neuronpc.npc;

import dev.lanlaro.neuronpc.libs.npclib.api.Position;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public final class NPCService {

    private final Plugin plugin;
    private final NPCFactory npcFactory;
    private final NPCManager npcManager;
    private final NPCStorage npcStorage;

    public NPCService(Plugin plugin, NPCFactory npcFactory, NPCManager npcManager, NPCStorage npcStorage) {
        this.plugin = plugin;
        this.npcFactory = npcFactory;
        this.npcManager = npcManager;
        this.npcStorage = npcStorage;
    }

    /** Creates a brand-new NPC and persists it. */
    public CompletableFuture<NPC> spawn(Location location, String name, String skin, String personality,
                                        boolean lookAtPlayer) {
        // Storage is written only after the entity exists. If creation fails, nothing is saved and
        // the future completes exceptionally.
        return create(UUID.randomUUID(), name, skin, personality, lookAtPlayer, location)
                .thenApply(npc -> {
                    npcStorage.save(NpcData.from(npc, location));
                    return npc;
                });
    }

    /**
     * Finds the NPC a player is "looking at", by scanning all NPCs in the
     * player's world and keeping the one that is most directly along the view.
     */
    public NPC findTarget(Player player, double maxDistance) {
        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection().normalize();

        NPC best = null;
        double bestScore = Double.MAX_VALUE;

        for (NPC npc : npcManager.getAll()) {
            // Skips NPCs whose world is not a Bukkit World or differs from the player's world.
            if (!(npc.getHandle().world() instanceof World world) || !world.equals(player.getWorld())) {
                continue;
            }

            Position pos = npc.getHandle().position();

            // Offset from the player's eye to the NPC's position.
            double dx = pos.x() - eye.getX();
            double dy = pos.y() - eye.getY();
            double dz = pos.z() - eye.getZ();

            double horizontalSq = dx * dx + dz * dz;
            // Cheap horizontal cut first; each sample height is then checked against the full 3D
            // distance.
            if (horizontalSq > maxDistance * maxDistance) {
                continue;
            }

            // Best alignment with the view among three sample heights on the body.
            double dot = -1;
            // The samples are heights above the NPC's position. Starting dot at -1 means an NPC
            // with every sample skipped always fails the cone test.
            for (double up : new double[]{0.3, 0.9, 1.6}) {
                double sampleDy = dy + up;
                double distance = Math.sqrt(horizontalSq + sampleDy * sampleDy);
                // A zero distance is skipped to avoid dividing by zero.
                if (distance == 0 || distance > maxDistance) {
                    continue;
                }
                double cosine = (dx * direction.getX() + sampleDy * direction.getY() + dz * direction.getZ()) / distance;
                if (cosine > dot) {
                    dot = cosine;
                }
            }

            // ~32° cone; the score combines horizontal distance and misalignment.
            if (dot < 0.85) {
                continue;
            }
            // Lower is better. For example, 3 blocks away at dot 0.86 scores 3 + 1.4 = 4.4 and
            // beats 4 blocks at dot 0.95, scoring 4 + 0.5 = 4.5, so closeness can outweigh aim.
            // Returns null when nothing passes.
            double score = Math.sqrt(horizontalSq) + (1 - dot) * 10;
            if (score < bestScore) {
                bestScore = score;
                best = npc;
            }
        }

        return best;
    }

    /** Removes an NPC from this server and from storage. */
    public void remove(NPC npc) {
        // Storage is cleared before the entity is unlinked. Removing an unknown id from the
        // manager does nothing.
        npcStorage.delete(npc.getId());
        npcManager.remove(npc.getId());
    }

    public Collection<NPC> getAll() {
        return npcManager.getAll();
    }

    /**
     * Applies new settings to an existing NPC and persists them. A fresh entity
     * is created at the current position, the old one is unlinked and the
     * tracked handle is swapped.
     */
    public CompletableFuture<NPC> edit(NPC npc, String name, String skin, String personality, boolean lookAtPlayer) {
        Location location = new Location(
                (World) npc.getHandle().world(),
                npc.getHandle().position().x(),
                npc.getHandle().position().y(),
                npc.getHandle().position().z(),
                npc.getHandle().position().yaw(),
                npc.getHandle().position().pitch());

        // The new entity is built before the old one goes away, so a failed creation leaves the
        // NPC as it was. The skin string is passed as the profile name.
        return npcFactory.create(location, skin, lookAtPlayer)
                .thenApply(handle -> {
                    // The old handle is unlinked before replaceHandle, which still reads its
                    // entity id to drop the stale index entry.
                    npc.getHandle().unlink();

                    npc.setName(name);
                    npc.setSkin(skin);
                    npc.setPersonality(personality);
                    npc.setLookAtPlayer(lookAtPlayer);
                    npcManager.replaceHandle(npc, handle);

                    npcStorage.save(NpcData.from(npc, location));
                    return npc;
                });
    }

    /** Restores all persisted NPCs whose worlds are loaded. */
    public void loadPersisted() {
        for (NpcData data : npcStorage.loadAll()) {
            World world = Bukkit.getWorld(data.world());
            // The entry stays in storage, so it can be restored once the world is loaded.
            if (world == null) {
                plugin.getLogger().warning("Could not restore npc '" + data.name() + "': world '"
                        + data.world() + "' is not loaded");
                continue;
            }

            Location location = new Location(world, data.x(), data.y(), data.z(), data.yaw(), data.pitch());
            // Creation is asynchronous, so this method returns before the NPCs exist. Each failure
            // is only logged.
            create(data.id(), data.name(), data.skin(), data.personality(), data.lookAtPlayer(), location)
                    .whenComplete((npc, throwable) -> {
                        if (throwable != null) {
                            plugin.getLogger().warning("Could not restore npc '" + data.name() + "': "
                                    + throwable.getMessage());
                        }
                    });
        }
    }

    /** Despawn everything without touching storage. */
    public void removeAll() {
        npcManager.removeAll();
    }

    /**
     * Keeps the given id, so a restored NPC maps back to the same storage entry.
     */
    private CompletableFuture<NPC> create(UUID id, String name, String skin, String personality,
                                          boolean lookAtPlayer, Location location) {
        return npcFactory.create(location, skin, lookAtPlayer).thenApply(handle -> {
            NPC npc = new NPC(id, name, skin, personality, lookAtPlayer, handle);
            npcManager.register(npc);
            return npc;
        });
    }
}
