/*
 * Unit-checks QuickStartCore inside the running client: config load and save, the button state
 * table, start-script choice, and log scanning. Private methods are reached through call(). Each
 * test points the mod at an empty server dir under target/ and saves the config first. tearDown
 * clears the static flags that tests set, because the client and its static state outlive each
 * test.
 */
package com.raldevan.quickstart.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevan.quickstart.Host;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QuickStartCoreTest {
    /**
     * A server dir of its own, apart from the one the screen and server tests use.
     */
    private static final Path DIR = Host.ROOT.resolve("core");
    private static final Path CONFIG = Host.GAME.resolve("config/quick_start.json");

    @BeforeEach
    void setUp() throws Exception {
        Host.player();
        Host.useServerDir(DIR);
        Files.createDirectories(DIR.resolve("logs"));
        QuickStartCore.skipConfirmation = false;
        QuickStartCore.localhostAdded = false;
        // Saves after resetting the flags so the file on disk matches the fields.
        QuickStartCore.saveConfig();
    }

    @AfterEach
    void tearDown() {
        QuickStartCore.skipConfirmation = false;
        QuickStartCore.isStarting = false;
        QuickStartCore.isServerRunning = false;
        QuickStartCore.isOwner = false;
    }

    private static Object call(String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        // An Integer argument is looked up as an int parameter, and every other argument by its
        // exact runtime class. So a File argument needs a File parameter, and a null argument
        // cannot be passed.
        for (int i = 0; i < args.length; i++) types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
        Method m = QuickStartCore.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    @Test
    void theConfigIsCreatedWhenMissingAndReadBackWithItsLockedWorlds() throws Exception {
        // With the file gone, loadConfig writes one with the defaults.
        Files.delete(CONFIG);
        call("loadConfig");
        String created = Files.readString(CONFIG);
        assertTrue(created.contains("\"skipConfirmation\": false") && created.contains("\"lockedWorlds\": []"), created);

        Files.writeString(CONFIG, "{\"skipConfirmation\": true, \"serverDir\": \"" + DIR + "\", \"localhostAdded\": true,"
                + " \"lockedWorlds\": [\"MyWorld\"]}");
        call("loadConfig");
        assertTrue(QuickStartCore.skipConfirmation);
        // Locked names are matched without regard to case and saved lowercased: "MyWorld" comes
        // back as "myworld".
        assertTrue(QuickStartCore.isWorldLocked("myworld"));
        QuickStartCore.setWorldLocked("Other", true);
        String saved = Files.readString(CONFIG);
        // Saving after a lock change keeps the other loaded values, such as localhostAdded.
        assertTrue(saved.contains("\"myworld\"") && saved.contains("\"other\"") && saved.contains("\"localhostAdded\": true"), saved);

        QuickStartCore.setWorldLocked("myworld", false);
        QuickStartCore.setWorldLocked("other", false);
        QuickStartCore.localhostAdded = false;
    }

    @Test
    void buttonsFollowTheServerState() {
        // The state table: idle gives start ▶, enabled. Starting gives starting …, disabled.
        // Running and owned gives stop ■, enabled. Running but not owned gives running ●,
        // disabled.
        assertState("quick_start.button.start", "▶", true);
        QuickStartCore.isStarting = true;
        assertState("quick_start.button.starting", "…", false);
        QuickStartCore.isStarting = false;
        QuickStartCore.isOwner = true;
        QuickStartCore.isServerRunning = true;
        assertState("quick_start.button.stop", "■", true);
        QuickStartCore.isOwner = false;
        assertState("quick_start.button.running", "●", false);
        QuickStartCore.isServerRunning = false;

        assertEquals("quick_start.button.config.log_on", QuickStartCore.skipButtonKey());
        QuickStartCore.skipConfirmation = true;
        assertEquals("quick_start.button.config.log_off", QuickStartCore.skipButtonKey());
    }

    private static void assertState(String key, String mini, boolean enabled) {
        assertEquals(key, QuickStartCore.serverButtonKey());
        assertEquals(mini, QuickStartCore.miniLabel());
        assertEquals(enabled, QuickStartCore.buttonEnabled());
        // The key must translate to text other than itself, so each key has an entry in the loaded
        // language file.
        assertNotEquals(key, Component.translatable(key).getString());
    }

    @Test
    void theStartScriptOfThisSystemIsChosenAndGradleWrappersAreNot() throws Exception {
        // run.sh wins over start.bat, and start.bat is used once run.sh is gone. Gradle wrappers
        // alone give null.
        for (String name : new String[]{"gradlew", "gradlew.bat", "start.bat", "run.sh"}) Files.writeString(DIR.resolve(name), "");
        assertEquals("run.sh", ((File) call("findStartScript", DIR.toFile())).getName());
        Files.delete(DIR.resolve("run.sh"));
        assertEquals("start.bat", ((File) call("findStartScript", DIR.toFile())).getName());
        Files.delete(DIR.resolve("start.bat"));
        assertNull(call("findStartScript", DIR.toFile()));
    }

    @Test
    void startupAndShutdownAreReadFromTheLog() throws Exception {
        Path log = DIR.resolve("logs/latest.log");
        Files.writeString(log, "[12:00:00] [Server thread/INFO]: Preparing level \"world\"\n");
        // Only a "Done (" line marks startup, and only a "Stopping the server" line marks
        // shutdown.
        assertEquals(false, call("scanLogForDone", 1024));
        assertEquals(false, call("scanLogForShutdown"));
        Files.writeString(log, "[12:00:01] [Server thread/INFO]: Done (1.234s)! For help, type \"help\"\n", StandardOpenOption.APPEND);
        assertEquals(true, call("scanLogForDone", 1024));
        assertEquals(false, call("scanLogForShutdown"));
        Files.writeString(log, "[12:00:09] [Server thread/INFO]: Stopping the server\n", StandardOpenOption.APPEND);
        assertEquals(true, call("scanLogForShutdown"));

        // a launch reads only what was written after it: the previous run's Done no longer counts
        Field offset = QuickStartCore.class.getDeclaredField("logOffsetAtStart");
        offset.setAccessible(true);
        // Moves the scan start to the current end of the log, so the earlier "Done" and "Stopping"
        // lines fall before it.
        offset.setLong(null, Files.size(log));
        // isStarting is set, as it is during a launch.
        QuickStartCore.isStarting = true;
        try {
            assertEquals(false, call("scanLogForDone", 256 * 1024));
            Files.writeString(log, "[12:01:00] [Server thread/INFO]: Done (0.9s)! For help, type \"help\"\n", StandardOpenOption.APPEND);
            assertEquals(true, call("scanLogForDone", 256 * 1024));
            assertEquals(false, call("scanLogForShutdown"));
        } finally {
            QuickStartCore.isStarting = false;
            // Restores the offset and flag so later scans read the whole log.
            offset.setLong(null, 0L);
        }
        assertFalse(QuickStartCore.serverBusy() && QuickStartCore.isOwner);
    }
}
