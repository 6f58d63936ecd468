package org.bukkit.scoreboard;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Bukkit's Scoreboard: its teams by name. */
public final class Scoreboard {

    private final Map<String, Team> teams = new HashMap<>();

    public Team getTeam(String name) {
        return teams.get(name);
    }

    public Team registerNewTeam(String name) {
        Team team = new Team();
        // Overwrites a same-named team; Bukkit throws.
        teams.put(name, team);
        return team;
    }
}
