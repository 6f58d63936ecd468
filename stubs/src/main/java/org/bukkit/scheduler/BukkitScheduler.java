package org.bukkit.scheduler;

import java.util.concurrent.BlockingQueue;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's scheduler: tasks run in order on the server's main thread. */
public final class BukkitScheduler {

    private final BlockingQueue<Runnable> mainThreadTasks;

    public BukkitScheduler(BlockingQueue<Runnable> mainThreadTasks) {
        this.mainThreadTasks = mainThreadTasks;
    }

    public void runTask(Plugin plugin, Runnable task) {
        mainThreadTasks.add(task);
    }
}
