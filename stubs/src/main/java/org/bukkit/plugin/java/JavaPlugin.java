package org.bukkit.plugin.java;

import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's JavaPlugin: the main class that the server loads from plugin.yml. */
public abstract class JavaPlugin implements Plugin {

    private final Server server = Bukkit.getServer();
    private final Logger logger = server.createLogger(getClass().getSimpleName());

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    /** A command of this plug-in's plugin.yml, or null when it declares none of that name. */
    public Command getCommand(String name) {
        return server.getCommand(name);
    }

    /** A file bundled in the plug-in, or null. */
    public InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }
}
