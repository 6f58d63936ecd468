/*
 * Copies a Location's coordinates, angles and world name into a Position.
 */
package dev.lanlaro.neuronpc.libs.npclib.bukkit.util;

import dev.lanlaro.neuronpc.libs.npclib.api.Position;

import org.bukkit.Location;

/** Stand-in for NPC-Lib's Bukkit helpers. */
public final class BukkitPlatformUtil {

    private BukkitPlatformUtil() {
    }

    public static Position positionFromBukkitModern(Location location) {
        return new Position(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch(),
                location.getWorld().getName());
    }
}
