package dev.lanlaro.neuronpc.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's files, kept in {@code config/neuronpc/} beside the server.
 */
public final class PluginFiles {

    private final JavaPlugin plugin;
    private final File folder = new File("config", "neuronpc");

    public PluginFiles(JavaPlugin plugin) {
        this.plugin = plugin;
        folder.mkdirs();
    }

    public File file(String name) {
        return new File(folder, name);
    }

    /** Copies the bundled resource of that name, unless the file is already there. */
    public void copyDefault(String name) {
        File file = file(name);
        if (file.exists()) {
            return;
        }
        try (InputStream in = plugin.getResource(name)) {
            Files.copy(in, file.toPath());
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not create " + name + ": " + exception.getMessage());
        }
    }
}
