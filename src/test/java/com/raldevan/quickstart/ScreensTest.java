/*
 * Drives the running client through the multiplayer screen, the pause menu and the world picker
 * with text commands, then checks the widget listing that "show" answers and what the mod writes
 * to disk. Each test starts from a server folder rebuilt with level-name=world and with
 * confirmation on. Each test ends by killing any server it left running, so no process reaches the
 * next test. Widgets are clicked by label, or by the @N index that index() reads from the listing;
 * an index is worked out from a row found in the listing wherever paging or order could move it.
 */
package com.raldevan.quickstart;

import static com.raldevan.quickstart.Host.SERVER;
import static com.raldevan.quickstart.Host.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevan.quickstart.core.QuickStartCore;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Jobs 3, 4 and 5: the multiplayer screen, the pause menu and the world picker, as the player uses them. */
@Tag("layers")
class ScreensTest {
    /**
     * The client is launched once per JVM and reused, so the config file and QuickStartCore's
     * static fields carry over between tests and are reset here.
     */
    @BeforeEach
    void setUp() throws Exception {
        Host.player();
        Host.freshServerFolder("level-name=world");
        QuickStartCore.skipConfirmation = false;
    }

    /**
     * killServers also waits until serverBusy() is false, so the next setUp never finds the mod
     * still tracking a server.
     */
    @AfterEach
    void stopAnyServer() throws Exception {
        Host.killServers();
    }

    /** The @N of the first widget showing exactly this text. */
    static int index(String shown, String text) {
        // The text must follow the opening quote directly, so index(shown, "keep") matches a row
        // labelled exactly "keep" and not "▶ keep". Pattern.quote keeps ▶ or a colon literal.
        // Example: in ` @3 button "a1"` the text "a1" gives group 1 = "3"; only the first match
        // counts.
        Matcher m = Pattern.compile(" @(\\d+) \\w+ \"" + Pattern.quote(text) + "\"").matcher(shown);
        // The failure message carries the whole listing, so a layout change shows what was there
        // instead.
        assertTrue(m.find(), "no \"" + text + "\" in\n" + shown);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void multiplayerScreenHasTheServerButtonAndSavesTheSkipToggle() throws Exception {
        // run() joins each command's answer with a newline, so shown holds the output of both
        // commands.
        String shown = run("multiplayer", "show");
        assertTrue(shown.contains("\"Start Server\" at 5,5"), shown);
        // the screen's own render still draws its title
        assertTrue(shown.contains("drawn: text \"Play Multiplayer\""), shown);
        assertTrue(shown.contains("\"Confirm: ON\""), shown);

        // Clicks find buttons by their current label, so after the toggle the same button is
        // clicked as "Confirm: OFF".
        shown = run("click Confirm: ON", "show");
        assertTrue(shown.contains("\"Confirm: OFF\""), shown);
        // Turning confirmation off saves skipConfirmation true to the config file at once.
        assertTrue(Host.read(Host.GAME.resolve("config/quick_start.json")).contains("\"skipConfirmation\": true"));
        // Toggles back so the saved config, and not only the field that setUp resets, starts the
        // next test with confirmation on.
        run("click Confirm: OFF");
    }

    @Test
    void pauseMenuButtonSitsBesideBackToGameAndOpensThePicker() throws Exception {
        String shown = run("pause", "show");
        // "Back to Game" ends at x 111+204 = 315, so the 20x20 button at x 320 on the same row
        // leaves a 5 px gap.
        assertTrue(shown.contains("\"Back to Game\" at 111,68 204x20"), shown);
        assertTrue(shown.contains("\"▶\" at 320,68 20x20"), shown);

        // Cancel returns to the pause menu, the screen the picker was opened from.
        assertTrue(run("click ▶", "show").contains("WorldSelectScreen"));
        assertTrue(run("click Cancel", "show").contains("PauseScreen"));
    }

    @Test
    void pickerListsPagesSelectsAndLocksWorlds() throws Exception {
        // Only the seven names passed to world() get a level.dat. "start" is an empty folder,
        // "Beta" holds only a region folder and "plain" only a text file.
        Host.freshServerFolder("level-name=start");
        Files.createDirectories(SERVER.resolve("start"));
        for (String name : new String[]{"a1", "a2", "a3", "a4", "a5", "a6", "world_nether"}) Host.world(SERVER, name);
        Files.createDirectories(SERVER.resolve("Beta/region"));
        Files.createDirectories(SERVER.resolve("plain"));
        Files.writeString(SERVER.resolve("plain/notes.txt"), "not a world");

        // Each row takes three widgets, so a1 sits at @3 after the start row at @0. Rows after the
        // level-name row are sorted without regard to case, so "Beta" comes after "a6".
        String shown = run("multiplayer", "click Start Server", "show");
        // the level-name folder, not a world yet, comes first and selected; then the worlds by name
        assertTrue(shown.contains(" @0 button \"▶ start (new)\" disabled"), shown);
        assertTrue(shown.contains(" @3 button \"a1\""), shown);
        // The assertion shows that neither world_nether nor plain, with no world data, is listed.
        assertFalse(shown.contains("a6") || shown.contains("nether") || shown.contains("plain"), shown);

        // Page 1 stops before a6, so page 2 begins with a6 at @0 and Beta at @3.
        shown = run("click >", "show");
        assertTrue(shown.contains(" @0 button \"a6\"") && shown.contains(" @3 button \"Beta\""), shown);
        // ">" is disabled on the last page.
        assertTrue(shown.contains("\">\" disabled"), shown);

        // The selected row gets the ▶ prefix and is disabled.
        shown = run("click Beta", "show");
        assertTrue(shown.contains("\"▶ Beta\" disabled"), shown);
        // The widget right after a row is its lock toggle; locking saves the name lowercased
        // ("beta") to the config.
        shown = run("click @" + (index(shown, "▶ Beta") + 1), "show");
        // The row is looked up again because the click rebuilt the listing.
        int row = index(shown, "▶ Beta");
        assertTrue(shown.contains(" @" + (row + 1) + " button \"\uD83D\uDD12\""), shown);
        // Once the world is locked, the lock button stays enabled so the world can be unlocked,
        // but the delete button at row+2 is disabled.
        assertTrue(shown.contains(" @" + (row + 2) + " button \"\uD83D\uDDD1\" disabled"), shown);
        assertTrue(Host.read(Host.GAME.resolve("config/quick_start.json")).contains("\"beta\""));

        // Unlocks Beta again so the shared config holds no lock for later tests.
        run("click @" + (row + 1), "click Cancel");
        assertFalse(QuickStartCore.isWorldLocked("Beta"));
    }

    @Test
    void pickerAddsATypedWorldAndRefusesAnInvalidName() throws Exception {
        // A name with a colon is refused: no row is added and no folder is made.
        String shown = run("multiplayer", "click Start Server", "click New world name", "type bad:name", "click Add", "show");
        assertFalse(shown.contains("bad:name (new)"), shown);
        assertFalse(Files.exists(SERVER.resolve("bad:name")));

        // 26.x adds on Enter in the focused field; 1.x polls a native window there is none of here
        shown = run("click Cancel", "click Start Server", "click New world name", "type hello",
                Host.MODERN ? "enter" : "click Add", "show");
        assertTrue(shown.contains("\"▶ hello (new)\" disabled"), shown);
        // Adding a name creates its folder with a placeholder file and selects it as a new world.
        assertTrue(Files.isRegularFile(SERVER.resolve("hello/placeholder.txt")));
    }

    @Test
    void pickerDeleteCountsDownCancelsAndDropsARowWithNoFolder() throws Exception {
        Host.freshServerFolder("level-name=gone");
        Host.world(SERVER, "gone");
        Host.world(SERVER, "keep");
        // Because level-name=gone puts "gone" first and selected, "keep" is a plain row; its index
        // + 2 is its delete button, and the command string is reused for several clicks below.
        String trash = "click @" + (index(run("multiplayer", "click Start Server", "show"), "keep") + 2);

        // the gauge beside the row counting down, then at the top right of the multiplayer screen
        String shown = run(trash, "show");
        // The gauge beside the row covers x 314..319 and y 58..78; only a prefix of its colour is
        // compared.
        assertTrue(shown.contains("drawn: fill 314,58 to 319,78 #FF20202"), shown);
        shown = run("escape", "show");
        // After escaping to the multiplayer screen the countdown goes on and is drawn at the top
        // right, 80 px wide.
        assertTrue(shown.contains("drawn: fill 342,5 to 422,13 #FF202028"), shown);
        // a second click cancels
        assertFalse(run("click Start Server", trash, "show").contains("fill 314"));

        // The folder is removed behind the mod's back. Clicking @2, the first row's delete button,
        // then drops the row at once with no countdown. It selects "keep" and rewrites level-name
        // in server.properties.
        Host.deleteTree(SERVER.resolve("gone"));
        shown = run("click @2", "show");
        assertFalse(shown.contains("gone"), shown);
        assertTrue(shown.contains("\"▶ keep\" disabled"), shown);
        assertTrue(Host.read(SERVER.resolve("server.properties")).contains("level-name=keep"));

        // after 5 s the deletion runs; on Linux nothing can move to the trash, so it fails and the row stays
        shown = run("click @" + (index(shown, "▶ keep") + 2), "wait 130", "show");
        // A failed deletion leaves the row, clears the gauge and keeps the world's files.
        assertTrue(shown.contains("\"▶ keep\"") && !shown.contains("fill 314"), shown);
        assertTrue(Files.exists(SERVER.resolve("keep/level.dat")));
        run("click Cancel");
    }
}
