package dev.lanlaro.neuronpc.libs.npclib.bukkit;

import dev.lanlaro.neuronpc.libs.npclib.api.Platform;
import dev.lanlaro.neuronpc.libs.npclib.bukkit.protocol.BukkitProtocolAdapter;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** Stand-in for NPC-Lib's Bukkit platform builder. */
public final class BukkitPlatform {

    private Plugin extension;
    private BukkitProtocolAdapter packetFactory;

    private BukkitPlatform() {
    }

    public static BukkitPlatform bukkitNpcPlatformBuilder() {
        return new BukkitPlatform();
    }

    public BukkitPlatform extension(Plugin extension) {
        this.extension = extension;
        return this;
    }

    public BukkitPlatform packetFactory(BukkitProtocolAdapter packetFactory) {
        this.packetFactory = packetFactory;
        return this;
    }

    /** No client draws the npcs here, so there are no automatic actions to configure. */
    public BukkitPlatform actionController(Consumer<Object> configuration) {
        return this;
    }

    /** Spawns and despawns are logged through the extension plug-in's logger. */
    public Platform<World, Player, ItemStack, Plugin> build() {
        Platform<World, Player, ItemStack, Plugin> platform = new Platform<>(Bukkit::getWorld, extension.getLogger()::info);
        packetFactory.initialize(platform);
        return platform;
    }
}
