/*
 * Persists NPC records in npcs.yml under the npcs section, one subsection per UUID key, and keeps
 * the parsed YAML in memory. The constructor creates the file if needed and loads it once; save,
 * delete and saveAll change the in-memory tree and then write the whole tree to disk, while
 * loadAll parses entries back into NpcData. The public methods are synchronized on the instance,
 * so their edits and writes do not interleave.
 */
package dev.lanlaro.neuronpc.npc;

import dev.lanlaro.neuronpc.config.PluginFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class NPCStorage {

    private static final String ROOT = "npcs";

    private final Plugin plugin;

    /**
     * Filled in for entries that have no personality key.
     */
    private final String defaultPersonality;
    private final File file;
    private final YamlConfiguration config;

    public NPCStorage(Plugin plugin, PluginFiles files, String defaultPersonality) {
        this.plugin = plugin;
        this.defaultPersonality = defaultPersonality;
        this.file = files.file("npcs.yml");

        // If creating the file fails, only a warning is logged and construction carries on.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException exception) {
                plugin.getLogger().warning("Could not create npcs.yml: " + exception.getMessage());
            }
        }

        // The file is read only here, so later edits to npcs.yml on disk are not seen by this
        // instance and are overwritten by its next flush.
        this.config = YamlConfiguration.loadConfiguration(file);
    }

    public synchronized Collection<NpcData> loadAll() {
        ConfigurationSection root = config.getConfigurationSection(ROOT);
        // With no npcs section, e.g. in a freshly created empty file, an empty immutable list is
        // returned.
        if (root == null) {
            return List.of();
        }

        Collection<NpcData> result = new ArrayList<>();
        // getKeys(false) lists only the direct children, i.e. the UUID keys, not their fields.
        for (String key : root.getKeys(false)) {
            try {
                result.add(read(root, key));
            } catch (Exception exception) {
                plugin.getLogger().warning("Skipping invalid npc entry '" + key + "': " + exception.getMessage());
            }
        }

        return result;
    }

    public synchronized void save(NpcData data) {
        // Keyed by the UUID string, so saving an existing id overwrites its fields in place rather
        // than adding a second entry.
        String path = ROOT + "." + data.id();

        config.set(path + ".name", data.name());
        config.set(path + ".skin", data.skin());
        config.set(path + ".personality", data.personality());
        config.set(path + ".look-at-player", data.lookAtPlayer());
        config.set(path + ".world", data.world());
        config.set(path + ".x", data.x());
        config.set(path + ".y", data.y());
        config.set(path + ".z", data.z());
        config.set(path + ".yaw", data.yaw());
        config.set(path + ".pitch", data.pitch());

        // Each save rewrites the whole file; saveAll writes only once for a batch.
        flush();
    }

    public synchronized void delete(UUID id) {
        // Setting the section to null removes the whole entry; deleting an unknown id still
        // rewrites the file.
        config.set(ROOT + "." + id, null);
        flush();
    }

    public synchronized void saveAll(Collection<NpcData> data) {
        // Clearing the section first drops every stored NPC that is not in the given collection.
        config.set(ROOT, null);
        for (NpcData npc : data) {
            saveWithoutFlush(npc);
        }
        flush();
    }

    private void saveWithoutFlush(NpcData data) {
        String path = ROOT + "." + data.id();

        config.set(path + ".name", data.name());
        config.set(path + ".skin", data.skin());
        config.set(path + ".personality", data.personality());
        config.set(path + ".look-at-player", data.lookAtPlayer());
        config.set(path + ".world", data.world());
        config.set(path + ".x", data.x());
        config.set(path + ".y", data.y());
        config.set(path + ".z", data.z());
        config.set(path + ".yaw", data.yaw());
        config.set(path + ".pitch", data.pitch());
    }

    private NpcData read(ConfigurationSection root, String key) {
        // A non-UUID key throws IllegalArgumentException here, which loadAll turns into a skipped
        // entry.
        UUID id = UUID.fromString(key);
        String name = Objects.requireNonNull(root.getString(key + ".name"), "name is missing");
        String skin = Objects.requireNonNull(root.getString(key + ".skin"), "skin is missing");
        String personality = root.getString(key + ".personality", this.defaultPersonality);
        // A missing look-at-player reads as true, and missing coordinates or angles read as 0
        // through getDouble.
        boolean lookAtPlayer = root.getBoolean(key + ".look-at-player", true);
        String world = Objects.requireNonNull(root.getString(key + ".world"), "world is missing");

        return new NpcData(
                id, name, skin, personality, lookAtPlayer, world,
                root.getDouble(key + ".x"),
                root.getDouble(key + ".y"),
                root.getDouble(key + ".z"),
                (float) root.getDouble(key + ".yaw"),
                (float) root.getDouble(key + ".pitch"));
    }

    /**
     * Failures are logged, not thrown, so callers cannot tell whether the write succeeded; the
     * in-memory tree keeps the change either way.
     */
    private void flush() {
        try {
            config.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save npcs.yml: " + exception.getMessage());
        }
    }
}
