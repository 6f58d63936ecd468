package dev.lanlaro.neuronpc.lang;

import dev.lanlaro.neuronpc.config.PluginFiles;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Chat texts from {@code messages.yml}. Placeholders are given in pairs: the placeholder, then its
 * value.
 */
public final class Messages {

    private static final String FILE = "messages.yml";

    private final JavaPlugin plugin;
    private final PluginFiles files;
    private YamlConfiguration config;

    public Messages(JavaPlugin plugin, PluginFiles files) {
        this.plugin = plugin;
        this.files = files;
        reload();
    }

    /** Re-read {@code messages.yml} from disk. */
    public void reload() {
        files.copyDefault(FILE);
        config = YamlConfiguration.loadConfiguration(files.file(FILE));
    }

    /** Sends the text with the prefix in front. */
    public void send(CommandSender sender, String key, String... placeholders) {
        sender.sendMessage(config.getString("prefix", "") + text(key, placeholders));
    }

    /** Sends the text alone, as for the NPC's own lines. */
    public void sendRaw(CommandSender sender, String key, String... placeholders) {
        sender.sendMessage(text(key, placeholders));
    }

    private String text(String key, String... placeholders) {
        String text = config.getString(key);
        // A key missing from an edited file shows itself, so the gap is easy to find.
        if (text == null) {
            plugin.getLogger().warning("Message '" + key + "' is missing in " + FILE);
            return key;
        }
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            text = text.replace(placeholders[i], placeholders[i + 1]);
        }
        return text;
    }
}
