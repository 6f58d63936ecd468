/*
 * Flat copy of one NPC and where it stands, with the world kept by name and the position and
 * rotation as plain numbers, so the record can be written to npcs.yml and read back.
 */
package dev.lanlaro.neuronpc.npc;

import java.util.UUID;

import org.bukkit.Location;

/** One NPC as {@code npcs.yml} keeps it. */
public record NpcData(UUID id, String name, String skin, String personality, boolean lookAtPlayer,
                      String world, double x, double y, double z, float yaw, float pitch) {

    public static NpcData from(NPC npc, Location location) {
        return new NpcData(npc.getId(), npc.getName(), npc.getSkin(), npc.getPersonality(), npc.isLookAtPlayer(),
                location.getWorld().getName(), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }
}
