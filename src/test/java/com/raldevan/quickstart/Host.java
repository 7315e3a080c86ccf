package com.raldevan.quickstart;

import static org.junit.jupiter.api.Assertions.fail;

import com.raldevan.quickstart.core.QuickStartCore;

import host.Client;
import host.Player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The stand-in host as the tests' player uses it: launched once per JVM on the version Surefire gives,
 * with the account Alex, a game dir and a server folder under target/.
 */
public final class Host {
    public static final String VERSION = System.getProperty("minecraft.version", "1.21.11");
    public static final boolean MODERN = VERSION.startsWith("26");
    public static final Path ROOT = Path.of("target", "test-" + VERSION).toAbsolutePath();
    public static final Path GAME = ROOT.resolve("game");
    public static final Path SERVER = ROOT.resolve("server");
    public static final UUID ALEX = UUID.fromString("7d3c5a1e-0b2f-4c8d-9e6a-1f2b3c4d5e6f");

    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();
    private static Player player;

    private Host() {}

    public static synchronized Player player() throws Exception {
        if (player == null) {
            deleteTree(ROOT);
            Files.createDirectories(GAME.resolve("config"));
            Files.createDirectories(SERVER);
            Files.writeString(GAME.resolve("config/quick_start.json"), "{\"serverDir\": \"" + SERVER + "\"}");
            PrintStream console = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    console.write(b);
                    synchronized (PRINTED) {
                        PRINTED.write(b);
                    }
                }
            }, true, StandardCharsets.UTF_8));
            player = Client.launch(VERSION, GAME, "Alex", ALEX);
        }
        return player;
    }

    /** Runs the player's commands in order and returns what they answered, one per line. */
    public static String run(String... commands) throws Exception {
        StringBuilder answers = new StringBuilder();
        for (String command : commands) answers.append(player().run(command)).append('\n');
        return answers.toString();
    }

    /** What the client printed to its console so far. */
    public static String printed() {
        synchronized (PRINTED) {
            return PRINTED.toString(StandardCharsets.UTF_8);
        }
    }

    /** The server folder emptied and laid out anew: server.jar, start.sh and these server.properties lines. */
    public static void freshServerFolder(String... properties) throws IOException {
        useServerDir(SERVER);
        Files.copy(Path.of("target/quick-start-server.jar"), SERVER.resolve("server.jar"));
        Files.copy(Path.of("stubs/start.sh"), SERVER.resolve("start.sh"));
        Files.writeString(SERVER.resolve("server.properties"), String.join("\n", properties) + "\n");
    }

    /** An empty folder, made the mod's server dir. */
    public static void useServerDir(Path dir) throws IOException {
        deleteTree(dir);
        Files.createDirectories(dir);
        QuickStartCore.serverDir = dir.toString();
        QuickStartCore.saveConfig();
    }

    /** A folder holding world data. */
    public static void world(Path dir, String name) throws IOException {
        Files.createDirectories(dir.resolve(name));
        Files.writeString(dir.resolve(name).resolve("level.dat"), "data");
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (condition.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }

    /** The stand-in servers running on this machine, as the sample start.sh starts them. */
    public static Stream<ProcessHandle> serverProcesses() {
        return ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains("server.jar nogui"));
    }

    /** Kills every stand-in server left running and waits until the mod sees none. */
    public static void killServers() throws InterruptedException {
        serverProcesses().forEach(p -> {
                    p.destroyForcibly();
                    p.onExit().join();
                });
        waitFor("the mod to see the server gone", () -> !QuickStartCore.serverBusy());
    }

    public static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return "";
        }
    }

    public static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
