/*
 * Holds one NPC's settings (id, name, skin, personality, look-at-player flag) together with the
 * live entity handle that shows it in the world. The id is final, while every other field,
 * including the handle, can be swapped through its setter, so any index keyed by the handle's
 * entity id has to be updated when the handle changes.
 */
package dev.lanlaro.neuronpc.npc;

import dev.lanlaro.neuronpc.libs.npclib.api.Npc;

import java.util.UUID;

public final class NPC {

    /**
     * Stable key for storage and lookup; it stays the same when the handle is replaced.
     */
    private final UUID id;

    private String name;
    private String skin;
    private String personality;
    private boolean lookAtPlayer;

    /** Runtime handle of the spawned entity. */
    private Npc<?, ?, ?, ?> handle;

    /**
     * All values are stored as given; nothing here checks them for null.
     */
    public NPC(UUID id, String name, String skin, String personality, boolean lookAtPlayer, Npc<?, ?, ?, ?> handle) {
        this.id = id;
        this.name = name;
        this.skin = skin;
        this.personality = personality;
        this.lookAtPlayer = lookAtPlayer;
        this.handle = handle;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSkin() {
        return skin;
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }

    public String getPersonality() {
        return personality;
    }

    public void setPersonality(String personality) {
        this.personality = personality;
    }

    public boolean isLookAtPlayer() {
        return lookAtPlayer;
    }

    public void setLookAtPlayer(boolean lookAtPlayer) {
        this.lookAtPlayer = lookAtPlayer;
    }

    public Npc<?, ?, ?, ?> getHandle() {
        return handle;
    }

    public void setHandle(Npc<?, ?, ?, ?> handle) {
        this.handle = handle;
    }
}
