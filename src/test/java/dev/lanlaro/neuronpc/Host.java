package dev.lanlaro.neuronpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bukkit.Server;

/** The stand-in server with NeuroNPC loaded from plugin.yml, and what it prints. */
final class Host implements AutoCloseable {

    static final Path CONFIG = Path.of("config", "neuronpc");

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final Server server = new Server(new PrintStream(bytes, true, StandardCharsets.UTF_8));
    private int read;

    /** Starts on an empty config folder. */
    static Host fresh() throws IOException {
        if (Files.exists(CONFIG)) {
            try (Stream<Path> files = Files.walk(CONFIG)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        return new Host();
    }

    /** Runs console lines; returns what was printed since the last call. */
    String run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
        return next();
    }

    /** Waits until the output since the last call holds the text, and returns it. */
    String await(String text) throws InterruptedException {
        for (int i = 0; i < 200 && !bytes.toString(StandardCharsets.UTF_8).substring(read).contains(text); i++) {
            Thread.sleep(50);
        }
        return next();
    }

    static void edit(String file, String key, String value) throws IOException {
        Path path = CONFIG.resolve(file);
        Files.writeString(path, Files.readString(path).replaceAll("(?m)^" + key + ":.*$", key + ": " + value));
    }

    private String next() {
        String all = bytes.toString(StandardCharsets.UTF_8);
        String text = all.substring(read);
        read = all.length();
        return text;
    }

    @Override
    public void close() {
        server.stop();
    }
}
