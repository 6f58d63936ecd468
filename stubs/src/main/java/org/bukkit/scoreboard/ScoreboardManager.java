package org.bukkit.scoreboard;

/** Stand-in for Bukkit's ScoreboardManager: one main scoreboard. */
public final class ScoreboardManager {

    private final Scoreboard mainScoreboard = new Scoreboard();

    public Scoreboard getMainScoreboard() {
        return mainScoreboard;
    }
}
