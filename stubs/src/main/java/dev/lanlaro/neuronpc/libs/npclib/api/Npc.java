package dev.lanlaro.neuronpc.libs.npclib.api;

import dev.lanlaro.neuronpc.libs.npclib.api.profile.Profile;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for NPC-Lib's npc: a player-shaped entity that exists only in the packets sent to clients.
 * Here no client draws it; its platform logs when it spawns and despawns.
 */
public final class Npc<W, P, I, E> {

    public static final String LOOK_AT_PLAYER = "look_at_player";

    private final Platform<W, P, I, E> platform;
    private final int entityId;
    private final Profile profile;
    private final W world;
    private final Position position;
    private final Map<String, Object> flags;

    private Npc(Platform<W, P, I, E> platform, Profile profile, Position position, Map<String, Object> flags) {
        this.platform = platform;
        this.entityId = platform.nextEntityId();
        this.profile = profile;
        this.world = platform.world(position.worldId());
        this.position = position;
        this.flags = flags;
    }

    public int entityId() {
        return entityId;
    }

    public Profile profile() {
        return profile;
    }

    public W world() {
        return world;
    }

    public Position position() {
        return position;
    }

    /** Stops tracking the npc, which despawns it for everyone. */
    public void unlink() {
        platform.untrack(this);
    }

    @Override
    public String toString() {
        return "npc #" + entityId + " '" + profile.name() + "' at " + position.worldId()
                + String.format(" %.2f %.2f %.2f ", position.x(), position.y(), position.z()) + flags;
    }

    public static final class Builder<W, P, I, E> {

        private final Platform<W, P, I, E> platform;
        private final Map<String, Object> flags = new TreeMap<>();
        private Position position;
        private Profile profile;

        Builder(Platform<W, P, I, E> platform) {
            this.platform = platform;
        }

        public Builder<W, P, I, E> position(Position position) {
            this.position = position;
            return this;
        }

        /** Resolves the profile: an offline-mode UUID made from its name. */
        public CompletableFuture<Builder<W, P, I, E>> profile(Profile profile) {
            UUID uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + profile.name()).getBytes(StandardCharsets.UTF_8));
            this.profile = new Profile(profile.name(), uniqueId);
            return CompletableFuture.completedFuture(this);
        }

        public Builder<W, P, I, E> flag(String flag, Object value) {
            flags.put(flag, value);
            return this;
        }

        /** Builds the npc with a new entity id and spawns it. */
        public Npc<W, P, I, E> buildAndTrack() {
            Npc<W, P, I, E> npc = new Npc<>(platform, profile, position, flags);
            platform.track(npc);
            return npc;
        }
    }
}
