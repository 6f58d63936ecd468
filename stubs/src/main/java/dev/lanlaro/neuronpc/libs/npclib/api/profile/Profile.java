package dev.lanlaro.neuronpc.libs.npclib.api.profile;

/** Stand-in for NPC-Lib's game profile: a name, and the UUID once it is resolved. */
public record Profile(String name, java.util.UUID uniqueId) {

    /** A profile to be resolved when the npc is built. */
    public static Profile unresolved(String name) {
        return new Profile(name, null);
    }
}
