// Stand-in for the Minecraft dedicated server (a host, see README "Stand-ins"), packaged by the build as
// target/quick-start-server.jar and started from a server folder's start.sh as `java -jar server.jar nogui`.
// It reads server.properties (level-name, server-port, online-mode), creates the world folder with a
// level.dat when it has none, appends to logs/latest.log, listens for players (the line protocol of the
// stand-in client's Connection) and takes `stop` from its console or from a player listed in ops.json.
package host.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DedicatedServer {
    private static final Pattern OP_UUID = Pattern.compile("\"uuid\"\\s*:\\s*\"([^\"]+)\"");
    private static final Path LOG = Path.of("logs", "latest.log");

    private final boolean onlineMode;
    private final ServerSocket listener;
    private final Set<Socket> players = ConcurrentHashMap.newKeySet();

    private DedicatedServer(boolean onlineMode, ServerSocket listener) {
        this.onlineMode = onlineMode;
        this.listener = listener;
    }

    public static void main(String[] args) throws Exception {
        long started = System.nanoTime();
        Properties properties = new Properties();
        Path file = Path.of("server.properties");
        // A missing server.properties just leaves the defaults in place, and no eula.txt is
        // checked; the real server writes a default properties file and will not start until the
        // EULA is accepted.
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(in);
            }
        }
        String level = properties.getProperty("level-name", "").trim();
        if (level.isEmpty()) level = "world";
        int port = Integer.parseInt(properties.getProperty("server-port", "25565").trim());
        boolean onlineMode = !"false".equalsIgnoreCase(properties.getProperty("online-mode", "true").trim());

        // latest.log is appended to across runs, whereas the real server moves the previous log
        // aside when it starts.
        Files.createDirectories(LOG.getParent());
        log("Starting minecraft server (stand-in)");
        log("Loading properties");
        log("Starting Minecraft server on *:" + port);
        ServerSocket listener;
        try {
            listener = new ServerSocket(port);
        } catch (IOException e) {
            log("**** FAILED TO BIND TO PORT!");
            log("The exception was: " + e);
            System.exit(1);
            return;
        }
        log("Preparing level \"" + level + "\"");
        Path world = Path.of(level);
        Files.createDirectories(world);
        if (!Files.exists(world.resolve("level.dat"))) {
            // This level.dat is one line of text, not the NBT file the real server writes.
            Files.writeString(world.resolve("level.dat"), "stand-in level data: " + level + "\n");
        }
        DedicatedServer server = new DedicatedServer(onlineMode, listener);
        log(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - started) / 1e9));
        Thread console = new Thread(server::readConsole, "Server console handler");
        console.setDaemon(true);
        console.start();
        server.acceptPlayers();
    }

    private static synchronized void log(String message) {
        String line = "[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "] [Server thread/INFO]: " + message;
        System.out.println(line);
        try {
            Files.writeString(LOG, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("Could not write " + LOG + ": " + e);
        }
    }

    private void readConsole() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().equals("stop")) stop();
                else if (!line.isBlank()) log("Unknown or incomplete command, see below for error");
            }
        } catch (IOException ignored) {
            // no console: the server keeps running, as the real one does
        }
    }

    private void acceptPlayers() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread player = new Thread(() -> serve(socket), "Player connection");
                player.setDaemon(true);
                player.start();
            } catch (IOException e) {
                // the listener closed: stop() is exiting
            }
        }
    }

    /** One player: "login NAME UUID", then "command TEXT" lines. A port probe that sends nothing is let go. */
    private void serve(Socket socket) {
        String name = null;
        UUID uuid = null;
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.split(" ");
                if (words[0].equals("login") && words.length == 3 && name == null) {
                    // In online mode the UUID the client sends is taken as given; the real server
                    // gets it from the authentication service during login.
                    name = words[1];
                    // the UUID the server knows the player by: the account's when it authenticates, else the offline one
                    uuid = onlineMode ? UUID.fromString(words[2])
                            : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                    players.add(socket);
                    log(name + " joined the game");
                    out.println("Welcome, " + name);
                } else if (words[0].equals("command") && name != null) {
                    String command = line.substring("command ".length()).trim();
                    log(name + " issued server command: /" + command);
                    if (command.equals("stop") && isOp(uuid)) {
                        log("[" + name + ": Stopping the server]");
                        stop();
                    } else {
                        out.println("Unknown or incomplete command, see below for error");
                    }
                }
            }
        } catch (IOException ignored) {
            // the player went away
        }
        if (name != null && players.remove(socket)) log(name + " left the game");
    }

    private static boolean isOp(UUID uuid) {
        try {
            // ops.json is read again on each stop request and only its uuid values are matched, so
            // an entry's level is not looked at; the real server loads the operator list at start
            // and checks permission levels.
            Matcher m = OP_UUID.matcher(Files.readString(Path.of("ops.json")));
            while (m.find()) if (m.group(1).equalsIgnoreCase(uuid.toString())) return true;
        } catch (IOException ignored) {
            // no ops.json: nobody is an operator
        }
        return false;
    }

    private synchronized void stop() {
        // Stopping only closes the sockets and writes the log lines; no world or player data is
        // saved here, though the log says so.
        log("Stopping the server");
        log("Stopping server");
        log("Saving players");
        for (Socket player : players) {
            try {
                player.close();
            } catch (IOException ignored) {
                // already gone
            }
        }
        log("Saving worlds");
        try {
            listener.close();
        } catch (IOException ignored) {
            // already closed
        }
        log("ThreadedAnvilChunkStorage: All dimensions are saved");
        System.exit(0);
    }
}
