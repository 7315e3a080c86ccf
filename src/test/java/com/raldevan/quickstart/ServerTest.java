/*
 * Starts, stops and watches the server through the client, using a server that start.sh launches
 * from the server folder. The results are read from the server's logs/latest.log, the
 * quick_start.lock file, servers.json and QuickStartCore's static fields. setUp resets the folder,
 * servers.json and the localhostAdded and skipConfirmation flags. tearDown leaves any joined game,
 * backs out of two screens and kills whatever server remains. Some tests start processes directly,
 * running start.sh by hand and once a second client fed commands through its stdin, with daemon
 * threads draining their output.
 */
package com.raldevan.quickstart;

import static com.raldevan.quickstart.Host.SERVER;
import static com.raldevan.quickstart.Host.read;
import static com.raldevan.quickstart.Host.run;
import static com.raldevan.quickstart.Host.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevan.quickstart.core.QuickStartCore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Jobs 6, 7 and 8: starting the server, stopping it, and watching it, with the stand-in server. */
@Tag("layers")
class ServerTest {
    /**
     * The server writes "Done (" here once it is up; the hand-start waits on that.
     */
    private static final Path LOG = SERVER.resolve("logs/latest.log");
    /**
     * The lock exists while the mod counts the server as launched by it. The tests see it after a
     * launch and see it gone after a stop or an outside kill.
     */
    private static final Path LOCK = SERVER.resolve("quick_start.lock");

    @BeforeEach
    void setUp() throws Exception {
        Host.player();
        Host.freshServerFolder("level-name=world");
        // With servers.json gone and localhostAdded false, the launch test can see the mod add
        // exactly one list entry.
        Files.deleteIfExists(Host.GAME.resolve("servers.json"));
        QuickStartCore.localhostAdded = false;
        QuickStartCore.skipConfirmation = false;
    }

    @AfterEach
    void tearDown() throws Exception {
        // Leaves a joined game before closing screens and killing, so the next test starts on no
        // screen with no server.
        run("leave", "escape", "escape");
        Host.killServers();
    }

    /** Launches the level-name world from the picker and waits until the mod sees the server up. */
    private static void startServer() throws Exception {
        Host.world(SERVER, "world");
        // Launch uses the selected row, which is the level-name world "world" listed first.
        run("multiplayer", "click Start Server", "click Launch");
        waitFor("the server to come up", () -> QuickStartCore.isServerRunning);
        run("wait 25");
    }

    private static ProcessHandle serverProcess() {
        // orElseThrow fails the test when no process has "server.jar nogui" on its command line.
        return Host.serverProcesses().findFirst().orElseThrow();
    }

    /** Starts the server folder's start.sh by hand, as a player would outside the mod, and waits until it is up. */
    private static Process startServerByHand() throws Exception {
        Host.world(SERVER, "world");
        // Started outside the mod, so the mod has launched nothing and finds this server only by
        // watching the folder.
        Process server = new ProcessBuilder("bash", "start.sh").directory(SERVER.toFile()).start();
        // Output is drained on a daemon thread so the process never blocks on a full pipe.
        drain(server.getInputStream(), new StringBuffer());
        waitFor("the hand-started server", () -> read(LOG).contains("Done ("));
        return server;
    }

    @Test
    void launchStartsTheServerFromItsStartScript() throws Exception {
        run("multiplayer", "click Start Server", "click New world name", "type fresh", "click Add", "click Launch");
        String shown = run("wait 1", "show");
        // Right after Launch the button reads "Starting..." and is disabled.
        assertTrue(shown.contains("\"Starting...\" disabled"), shown);

        waitFor("the server to come up", () -> QuickStartCore.isServerRunning);
        // the list refreshes itself after a start and shows the entry the launch added
        shown = run("wait 25", "show");
        assertTrue(shown.contains("\"Stop Server\"") && shown.contains("\"Local Server (localhost)\""), shown);
        assertTrue(Files.exists(LOCK));
        assertTrue(Files.exists(SERVER.resolve("fresh/level.dat")));
        // The whole of server.properties is rewritten to the launched world, replacing
        // level-name=world.
        assertEquals("level-name=fresh\n", read(SERVER.resolve("server.properties")));
        String ops = read(SERVER.resolve("ops.json"));
        // The launch made the joining account an operator, by UUID and name.
        assertTrue(ops.contains(Host.ALEX.toString()) && ops.contains("\"Alex\""), ops);
        // servers.json holds exactly the one entry the launch added.
        assertEquals("[{\"name\":\"Local Server\",\"ip\":\"localhost\"}]", read(Host.GAME.resolve("servers.json")));
    }

    @Test
    void aFolderWithNoStartScriptLeavesTheButtonAtStart() throws Exception {
        // With no start script, Launch starts nothing: the button stays at Start and no lock is
        // written.
        Files.delete(SERVER.resolve("start.sh"));
        Host.world(SERVER, "world");
        String shown = run("multiplayer", "click Start Server", "click Launch", "wait 10", "show");
        assertTrue(shown.contains("\"Start Server\""), shown);
        assertFalse(Files.exists(LOCK));
    }

    @Test
    void stopWhileJoinedAsOperatorSendsStopAndTheServerExitsByItself() throws Exception {
        startServer();
        ProcessHandle server = serverProcess();
        run("join");
        waitFor("the join", () -> read(LOG).contains("Alex joined the game"));

        // With confirmation on, Stop Server asks first.
        String shown = run("click Stop Server", "show");
        assertTrue(shown.contains("ConfirmScreen \"Stop the server?\"") && shown.contains("\"Stop\""), shown);
        run("click Stop");
        waitFor("the server to exit", () -> !server.isAlive());
        // Because Alex joined as an operator, the stop goes through the game as Alex's /stop
        // command, and the server shuts down by itself.
        assertTrue(read(LOG).contains("Alex issued server command: /stop"));
        assertTrue(read(LOG).contains("Stopping the server"));
        waitFor("the disconnect message", () -> Host.printed().contains("Disconnected: The local server is stopping."));
        waitFor("the clean exit", () -> read(Path.of("target/test-" + Host.VERSION + ".log")).contains("Server stopped gracefully."));
        // The client notices the graceful exit and removes the lock.
        assertFalse(Files.exists(LOCK));
    }

    @Test
    void skipConfirmationStopsWithoutAskingAndAStopWhenNotJoinedKills() throws Exception {
        QuickStartCore.skipConfirmation = true;
        startServer();
        ProcessHandle server = serverProcess();
        String shown = run("click Stop Server", "show");
        // With confirmation skipped, no ConfirmScreen opens. Since nobody is joined, the process
        // is killed, so the log never shows "Stopping the server".
        assertTrue(shown.contains("JoinMultiplayerScreen"), shown);
        waitFor("the kill", () -> !server.isAlive());
        assertFalse(read(LOG).contains("Stopping the server"));
        assertTrue(run("wait 5", "show").contains("\"Start Server\""));
    }

    @Test
    void aPlayerWhoIsNoOperatorIsWarnedFromThePauseMenuThatTheStopKills() throws Exception {
        // ops.json names only another player, so Alex is not an operator on this server.
        Files.writeString(SERVER.resolve("ops.json"), "[{\"uuid\": \"0b6b0c44-4b3f-4b3d-8f5e-2d3c2b1a0f9e\", \"name\": \"Bob\", \"level\": 4}]");
        QuickStartCore.skipConfirmation = true;
        startServer();
        ProcessHandle server = serverProcess();

        String shown = run("pause", "show");
        assertTrue(shown.contains("\"■\""), shown);
        // forced: asked even though confirmation is skipped
        shown = run("click ■", "show");
        assertTrue(shown.contains("ConfirmScreen \"Force-stop the server?\"") && shown.contains("\"Force Stop\""), shown);
        assertTrue(shown.contains("You are not an operator"), shown);
        shown = run("click Force Stop", "show");
        assertTrue(shown.contains("PauseScreen"), shown);
        waitFor("the kill", () -> !server.isAlive());
        // After the kill, the pause menu's small button returns to ▶.
        assertTrue(run("wait 5", "show").contains("\"▶\""));
    }

    @Test
    void aServerKilledFromOutsideIsNoticed() throws Exception {
        startServer();
        // The process is killed outside the mod. The mod must clear serverBusy(), remove the lock
        // and put the button back at Start.
        serverProcess().destroyForcibly();
        waitFor("the mod to notice", () -> !QuickStartCore.serverBusy());
        String shown = run("wait 15", "show");
        assertTrue(shown.contains("\"Start Server\""), shown);
        assertFalse(Files.exists(LOCK));
    }

    @Test
    void aServerSlowerThanTheStartupTimeoutIsStillTracked() throws Exception {
        Host.world(SERVER, "world");
        // Prepends a 2 s sleep so the script is alive well before the server opens its port.
        Files.writeString(SERVER.resolve("start.sh"), "sleep 2\n" + read(SERVER.resolve("start.sh")));
        run("multiplayer", "click Start Server", "click Launch");
        // serverPid stays -1 until the mod has adopted the launched script's process.
        waitFor("the script to be adopted", () -> QuickStartCore.serverPid != -1);
        // as if the launch had been 21 s ago: the port is still closed, the script still alive
        Field launched = QuickStartCore.class.getDeclaredField("lastStartingTimestamp");
        launched.setAccessible(true);
        // Backdates the launch by 21 s, past the startup timeout. The test then requires that,
        // with the script still alive, the mod keeps tracking it until isServerRunning, keeps
        // isOwner and keeps the lock.
        launched.setLong(null, System.currentTimeMillis() - 21_000);

        waitFor("the server to come up", () -> QuickStartCore.isServerRunning);
        assertTrue(QuickStartCore.isOwner);
        assertTrue(Files.exists(LOCK));
    }

    @Test
    void aServerStartedOutsideTheModIsShownRunning() throws Exception {
        startServerByHand();
        waitFor("the mod to see it", () -> QuickStartCore.isServerRunning);
        String shown = run("multiplayer", "wait 1", "show");
        // A server the mod did not launch shows as "Server Running", disabled, so it cannot be
        // stopped from here.
        assertTrue(shown.contains("\"Server Running\" disabled"), shown);
    }

    @Test
    void aRestartedClientReclaimsTheServerAndNoticesAStopTypedIntoItsConsole() throws Exception {
        // a server started by hand in the folder, while the lock file of an earlier launch is there
        Files.writeString(LOCK, "");
        // The empty lock file, as an earlier launch would leave it, is present before the server
        // is started by hand.
        Process server = startServerByHand();

        // the client started again, from the README's start command, on a config naming the folder
        Path game = Host.ROOT.resolve("game2");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/quick_start.json"), "{\"serverDir\": \"" + SERVER + "\"}");
        // Stderr is merged into stdout, so seen holds both.
        Process client = new ProcessBuilder("bash", "stubs/run.sh", "--version", Host.VERSION, "--gameDir", game.toString(),
                "--username", "Alex").redirectErrorStream(true).start();
        StringBuffer seen = new StringBuffer();
        drain(client.getInputStream(), seen);
        OutputStream typed = client.getOutputStream();
        try {
            // Lines written to the client's stdin run as its commands, the same commands run()
            // sends.
            type(typed, "multiplayer", "wait 2", "show");
            // Finding the lock file with a server running, the new client claims the server as its
            // own: it shows "Stop Server" and logs the reclaim.
            waitFor("the reclaim", () -> seen.indexOf("\"Stop Server\"") >= 0);
            assertTrue(seen.indexOf("Reclaimed server") >= 0, seen.toString());

            // "stop" typed into the server's own console must end it within 10 s. The client must
            // then drop the lock and return the button to Start.
            type(server.getOutputStream(), "stop");
            assertTrue(server.waitFor(10, TimeUnit.SECONDS));
            waitFor("the client to notice", () -> !Files.exists(LOCK));
            type(typed, "wait 25", "show");
            waitFor("the button back at Start", () -> seen.indexOf("\"Start Server\"") >= 0);
            type(typed, "quit");
            assertTrue(client.waitFor(10, TimeUnit.SECONDS));
        } finally {
            // Kills the second client even when an assertion failed, so no client outlives the
            // test.
            client.destroyForcibly();
        }
    }

    private static void type(OutputStream console, String... lines) throws IOException {
        // Each line ends in a newline and the stream is flushed, so the process reads the command
        // at once.
        for (String line : lines) console.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        console.flush();
    }

    private static void drain(InputStream in, StringBuffer into) {
        Thread reader = new Thread(() -> {
            try {
                for (int n; (n = in.read()) != -1; ) into.append((char) n);
            } catch (IOException ignored) {
                // the process ended
            }
        });
        // A daemon thread cannot keep the JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
    }
}
