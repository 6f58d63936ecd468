package org.bukkit;

import dev.lanlaro.neuronpc.libs.packetevents.packetevents.event.PacketReceiveEvent;
import dev.lanlaro.neuronpc.libs.packetevents.packetevents.protocol.packettype.PacketType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Minecraft server that hosts the plug-in. It reads plugin.yml from the classpath,
 * creates the main class and enables it, keeps one world named "world" and the players that its
 * console names, and runs scheduled tasks on its main thread. Each console line is one action (see
 * the README); all output goes to one stream.
 */
public final class Server {

    private final PrintStream out;
    private final BlockingQueue<Runnable> mainThreadTasks = new LinkedBlockingQueue<>();
    private final Thread mainThread = new Thread(this::runMainThread, "Server thread");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler(mainThreadTasks);
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final World world = new World("world");
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    /** Stand-in for the client connections that a packet library reads. */
    private final List<Consumer<PacketReceiveEvent>> packetListeners = new CopyOnWriteArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private volatile boolean running = true;
    private JavaPlugin plugin;

    /** Starts the main thread and enables the plug-in on it. */
    public Server(PrintStream out) {
        this.out = out;
        Bukkit.server = this;
        mainThread.setDaemon(true);
        mainThread.start();
        onMainThread(this::enablePlugin);
    }

    public static void main(String[] args) throws IOException {
        Server server = new Server(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.run(line)) {
            // Each line has run by now.
        }
        server.stop();
    }

    /** Runs one console line and the tasks that it scheduled; false for {@code stop}. */
    public boolean run(String line) {
        String[] words = line.stripLeading().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "stop" -> {
                    return false;
                }
                case "op" -> player(rest).setOp(true);
                case "console" -> onMainThread(() -> dispatch(console, rest));
                default -> act(player(words[0]), rest);
            }
            onMainThread(() -> {
            });
        } catch (RuntimeException exception) {
            exception.printStackTrace(out);
        }
        return true;
    }

    /** Disables the plug-in; the main thread ends after it. */
    public void stop() {
        onMainThread(() -> {
            plugin.onDisable();
            running = false;
        });
    }

    private void act(Player player, String action) {
        String[] words = action.split(" ", 2);
        String argument = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tab" -> onMainThread(() -> out.println("[" + player.getName() + "] tab: " + tabComplete(player, argument)));
            case "tp" -> {
                String[] numbers = argument.trim().split("\\s+");
                player.teleport(new Location(world, Double.parseDouble(numbers[0]), Double.parseDouble(numbers[1]),
                        Double.parseDouble(numbers[2]), Float.parseFloat(numbers[3]), Float.parseFloat(numbers[4])));
            }
            case "click" -> {
                // A client sends the use-entity packet for the main hand, then for the off hand.
                int entityId = Integer.parseInt(argument.trim());
                for (boolean mainHand : new boolean[]{true, false}) {
                    PacketReceiveEvent packet = new PacketReceiveEvent(PacketType.Play.Client.INTERACT_ENTITY, player, entityId, mainHand);
                    packetListeners.forEach(listener -> listener.accept(packet));
                }
            }
            case "quit" -> onMainThread(() -> {
                pluginManager.callEvent(new PlayerQuitEvent(player));
                players.remove(player.getName());
            });
            default -> {
                if (action.startsWith("/")) {
                    onMainThread(() -> dispatch(player, action));
                } else {
                    chat(player, action);
                }
            }
        }
    }

    /** Fired on the calling thread, never the main one; everyone sees the message unless it is cancelled. */
    private void chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            players.values().forEach(receiver -> receiver.sendMessage("<" + player.getName() + "> " + message));
        }
    }

    private void dispatch(CommandSender sender, String text) {
        String[] words = text.strip().replaceFirst("^/", "").split(" ");
        Command command = commands.get(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command.");
            return;
        }
        command.execute(sender, Arrays.copyOfRange(words, 1, words.length));
    }

    private List<String> tabComplete(CommandSender sender, String text) {
        String[] words = text.replaceFirst("^/", "").split(" ", -1);
        Command command = commands.get(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, Arrays.copyOfRange(words, 1, words.length));
    }

    private Player player(String name) {
        return players.computeIfAbsent(name, key -> new Player(key, new Location(world, 0, 64, 0, 0, 0), out));
    }

    @SuppressWarnings("unchecked")
    private void enablePlugin() {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
            ((Map<String, Object>) description.get("commands")).keySet().forEach(name -> commands.put(name, new Command(name)));
            plugin = Class.forName((String) description.get("main")).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot load the plug-in from plugin.yml", exception);
        }
        plugin.onEnable();
    }

    private void runMainThread() {
        while (running) {
            try {
                mainThreadTasks.take().run();
            } catch (InterruptedException exception) {
                return;
            } catch (RuntimeException exception) {
                exception.printStackTrace(out);
            }
        }
    }

    /** Runs the action on the main thread and waits for it, so the tasks queued before it have run too. */
    private void onMainThread(Runnable action) {
        FutureTask<Void> task = new FutureTask<>(action, null);
        mainThreadTasks.add(task);
        try {
            task.get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException exception) {
            throw exception.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(exception.getCause());
        }
    }

    boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** A command that plugin.yml declares, or null. */
    public Command getCommand(String name) {
        return commands.get(name);
    }

    /** Hands each packet that a client sends to the listener, as a packet library hooked into the connections gets it. */
    public void addPacketListener(Consumer<PacketReceiveEvent> listener) {
        packetListeners.add(listener);
    }

    /** A logger that prints "[name] LEVEL: message" to the server's output. */
    public Logger createLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}
