package dev.lanlaro.neuronpc.npc;

import dev.lanlaro.neuronpc.libs.npclib.api.Npc;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two indexes over the same NPCs: by persistent id, and by the current entity id used for
 * interaction lookups.
 */
public final class NPCManager {

    private final Map<UUID, NPC> npcs = new ConcurrentHashMap<>();

    private final Map<Integer, NPC> npcsByEntityId = new ConcurrentHashMap<>();

    /**
     * The handle must already be set, because its entity id keys the second map.
     */
    public void register(NPC npc) {
        npcs.put(npc.getId(), npc);
        npcsByEntityId.put(npc.getHandle().entityId(), npc);
    }

    public Optional<NPC> findById(UUID id) {
        return Optional.ofNullable(npcs.get(id));
    }

    /** Resolves the entity a player interacted with, if it is one of ours. */
    public NPC findByEntityId(int entityId) {
        return npcsByEntityId.get(entityId);
    }

    /** Swaps the runtime handle of {@code npc} (used when its entity is recreated). */
    public void replaceHandle(NPC npc, Npc<?, ?, ?, ?> handle) {
        // The old id must be read before setHandle. Reading it afterwards would remove the new
        // mapping instead of the stale one.
        npcsByEntityId.remove(npc.getHandle().entityId());
        npc.setHandle(handle);
        npcsByEntityId.put(handle.entityId(), npc);
    }

    public Collection<NPC> getAll() {
        // Live view of the map. It reflects later registrations and removals.
        return npcs.values();
    }

    public void remove(UUID id) {
        NPC npc = npcs.remove(id);
        if (npc == null) {
            return;
        }
        npcsByEntityId.remove(npc.getHandle().entityId());
        npc.getHandle().unlink();
    }

    /** Despawns every NPC and clears the registry. */
    public void removeAll() {
        npcs.values().forEach(npc -> npc.getHandle().unlink());
        npcs.clear();
        npcsByEntityId.clear();
    }
}
