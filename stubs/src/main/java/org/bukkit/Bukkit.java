package org.bukkit;

import org.bukkit.scoreboard.ScoreboardManager;

/** Stand-in for Bukkit's static access to the one running server (see {@link Server}). */
public final class Bukkit {

    static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** True on the server's main thread only, where scheduled tasks run. */
    public static boolean isPrimaryThread() {
        return server.isMainThread();
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static ScoreboardManager getScoreboardManager() {
        return server.getScoreboardManager();
    }
}
