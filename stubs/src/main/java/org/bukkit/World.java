package org.bukkit;

/** Stand-in for a loaded Minecraft world: only its name. */
public final class World {

    private final String name;

    World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
