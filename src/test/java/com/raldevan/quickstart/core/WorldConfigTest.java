/*
 * Tests WorldConfig on a scratch server folder. It covers which world names are valid or reserved,
 * and how reserving a folder and checking a launch answer, depending on what the folder already
 * holds. It also checks which folders the world list shows, and that rewriting level-name in
 * server.properties keeps every other byte. The last tests cover repointing level-name after a
 * deletion, and the guards on deleting, which use QuickStartCore's per-world lock and its
 * isStarting flag.
 */
package com.raldevan.quickstart.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevan.quickstart.Host;
import com.raldevan.quickstart.core.WorldConfig.LaunchCheck;
import com.raldevan.quickstart.core.WorldConfig.Reservation;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WorldConfigTest {
    private static final Path DIR = Host.ROOT.resolve("worlds");

    @BeforeEach
    void setUp() throws Exception {
        Host.player();
        Host.useServerDir(DIR);
    }

    /**
     * Creates the parent folders before writing, so layouts such as "nested/inner/level.dat" can
     * be set up in one call.
     */
    private static void file(String path, String text) throws Exception {
        Files.createDirectories(DIR.resolve(path).getParent());
        Files.writeString(DIR.resolve(path), text);
    }

    @Test
    void namesAreValidatedAndReservedNamesRefused() {
        // Spaces inside the name, non-ASCII letters and exactly 48 characters are all accepted.
        for (String name : new String[]{"world", "My World 2", "été", "a".repeat(48)}) assertTrue(WorldConfig.isValidName(name), name);
        // Refused: empty names, leading or trailing spaces, a trailing dot, "." and "..", path
        // separators, the characters : * ? " < > |, a tab, and 49 characters.
        for (String name : new String[]{"", " lead", "trail ", "dot.", ".", "..", "a/b", "a\\b", "a:b", "a*b", "a?b",
                "a\"b", "a<b", "a>b", "a|b", "tab\tx", "a".repeat(49)}) {
            assertFalse(WorldConfig.isValidName(name), name);
        }
        // Reserved names match regardless of case ("Plugins", "CONFIG"), and the "_nether" and
        // "_The_End" suffixed names are reserved too; "Nether" on its own is not.
        for (String name : new String[]{"logs", "Plugins", "CONFIG", "world_nether", "x_The_End"}) assertTrue(WorldConfig.isReservedName(name), name);
        assertFalse(WorldConfig.isReservedName("Nether"));
        assertFalse(WorldConfig.isReservedName("world"));
    }

    @Test
    void reservingAFolderAnswersByWhatIsThere() throws Exception {
        // A new folder gets a placeholder.txt. Reserving the same folder again still answers
        // CREATED, so a folder holding only that placeholder counts as an earlier reservation.
        assertEquals(Reservation.CREATED, WorldConfig.reserveWorldFolder("fresh"));
        assertTrue(Files.isRegularFile(DIR.resolve("fresh/placeholder.txt")));
        assertEquals(Reservation.CREATED, WorldConfig.reserveWorldFolder("fresh"));
        file("made/level.dat", "x");
        // A folder that already holds level.dat is taken as it is.
        assertEquals(Reservation.ALREADY_WORLD, WorldConfig.reserveWorldFolder("made"));
        assertEquals(Reservation.INVALID, WorldConfig.reserveWorldFolder("a/b"));
        assertEquals(Reservation.RESERVED, WorldConfig.reserveWorldFolder("logs"));
        file("taken", "a plain file");
        // A plain file under the name, or a folder with unrelated content, is OCCUPIED.
        assertEquals(Reservation.OCCUPIED, WorldConfig.reserveWorldFolder("taken"));
        file("stuff/notes.txt", "x");
        assertEquals(Reservation.OCCUPIED, WorldConfig.reserveWorldFolder("stuff"));
        file("nested/inner/level.dat", "x");
        // A level.dat one folder too deep gives its own answer.
        assertEquals(Reservation.NESTED_LEVEL_DAT, WorldConfig.reserveWorldFolder("nested"));
        // A refused reservation writes nothing: no placeholder appears in the occupied folder.
        assertFalse(Files.exists(DIR.resolve("stuff/placeholder.txt")));

        // Of the shown answers, only CREATED and ALREADY_WORLD let the caller go on.
        assertTrue(Reservation.CREATED.isUsable() && Reservation.ALREADY_WORLD.isUsable());
        assertFalse(Reservation.OCCUPIED.isUsable() || Reservation.NESTED_LEVEL_DAT.isUsable() || Reservation.FAILED.isUsable());
    }

    @Test
    void launchIsCheckedAgainstWhatTheServerWillFind() throws Exception {
        // A folder with just a region subfolder already counts as an existing world, even without
        // level.dat.
        Files.createDirectories(DIR.resolve("regions/region"));
        assertEquals(LaunchCheck.EXISTING, WorldConfig.checkLaunch("regions"));
        assertEquals(LaunchCheck.NEW, WorldConfig.checkLaunch("missing"));
        WorldConfig.reserveWorldFolder("reserved");
        // A folder holding only the placeholder is still a new world to the server, but once
        // another file appears it becomes NO_DATA.
        assertEquals(LaunchCheck.NEW, WorldConfig.checkLaunch("reserved"));
        file("reserved/notes.txt", "x");
        assertEquals(LaunchCheck.NO_DATA, WorldConfig.checkLaunch("reserved"));
        file("nested/inner/level.dat", "x");
        assertEquals(LaunchCheck.NESTED_LEVEL_DAT, WorldConfig.checkLaunch("nested"));
        assertFalse(LaunchCheck.NO_DATA.isUsable() || LaunchCheck.NESTED_LEVEL_DAT.isUsable());
    }

    @Test
    void listingShowsWorldsAndReservationsByNameAndHidesTheRest() throws Exception {
        // Counted as worlds: level.dat_old alone (b), a region folder (A) and a reservation (c).
        // Left out: a reserved name even with level.dat, a folder of other files, and a loose
        // file. The result is sorted by name.
        file("b/level.dat_old", "x");
        Files.createDirectories(DIR.resolve("A/region"));
        WorldConfig.reserveWorldFolder("c");
        file("world_nether/level.dat", "x");
        file("plain/notes.txt", "x");
        file("notes.txt", "x");
        assertEquals(List.of("A", "b", "c"), WorldConfig.listWorlds());
    }

    @Test
    void levelNameIsRewrittenInPlaceKeepingEveryOtherByte() throws Exception {
        // The file is Latin-1 with CRLF, LF and lone CR line endings, and motd holds raw non-ASCII
        // bytes. There are two level-name lines, the second indented and using ':'; the later line
        // wins, so "older" is read. "level-names" is a different key.
        String before = "#Minecraft server properties\r\n#Thu Dec 17\r\nmotd=Caf\u00c3\u00a9\r\nlevel-name=old\r\n"
                + "  level-name : older\nlevel-names=keep\rspawn-protection=16";
        Files.writeString(DIR.resolve("server.properties"), before, StandardCharsets.ISO_8859_1);
        assertEquals("older", WorldConfig.getLevelName());

        // Both level-name lines become "level-name=" plus the name's UTF-8 bytes, losing the
        // indent and ':' but keeping each line's own ending. The comments, the motd bytes and the
        // "level-names" line stay exactly as they were.
        assertTrue(WorldConfig.setLevelName("nouvel été"));
        String name = new String("nouvel été".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        String after = "#Minecraft server properties\r\n#Thu Dec 17\r\nmotd=Caf\u00c3\u00a9\r\nlevel-name=" + name + "\r\n"
                + "level-name=" + name + "\nlevel-names=keep\rspawn-protection=16";
        assertArrayEquals(after.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(DIR.resolve("server.properties")));
        // The value is decoded back from UTF-8, so the accented name round-trips.
        assertEquals("nouvel été", WorldConfig.getLevelName());
        // The key after the lone CR is still found.
        assertEquals("16", WorldConfig.getProperty("spawn-protection", "0"));

        // no level-name line: one is added on a line of its own
        Files.writeString(DIR.resolve("server.properties"), "motd=x");
        assertTrue(WorldConfig.setLevelName("w"));
        String sep = System.lineSeparator();
        // With no level-name line, one is appended. The last line had no line end, so a platform
        // line separator is added before the new line and another after it.
        assertEquals("motd=x" + sep + "level-name=w" + sep, Files.readString(DIR.resolve("server.properties")));

        Files.writeString(DIR.resolve("server.properties"), "level-name=\n");
        // An empty level-name falls back to "world".
        assertEquals("world", WorldConfig.getLevelName());
    }

    @Test
    void levelNameIsRepointedOnlyWhenItNamedTheDeletedWorld() throws Exception {
        Files.writeString(DIR.resolve("server.properties"), "level-name=gone\n");
        WorldConfig.reserveWorldFolder("a-new");
        file("b/level.dat", "x");
        file("c/level.dat", "x");
        // level-name names another world, so nothing changes and null is returned.
        assertNull(WorldConfig.repointLevelName("other"));
        // The reservation "a-new" sorts first but is skipped; "b" is the first real world, so it
        // is chosen and written as the only line.
        assertEquals("b", WorldConfig.repointLevelName("gone"));
        assertEquals("level-name=b\n", Files.readString(DIR.resolve("server.properties")));

        Host.deleteTree(DIR.resolve("c"));
        // With c deleted, the only other folder is the reservation, so there is no world to
        // repoint to.
        assertNull(WorldConfig.repointLevelName("b"));
    }

    @Test
    void deletionIsRefusedForLockedReservedOrNonWorldFoldersAndWhileTheServerIsBusy() throws Exception {
        file("w/level.dat", "x");
        WorldConfig.reserveWorldFolder("empty");
        assertTrue(WorldConfig.canDelete("w"));
        assertTrue(WorldConfig.canDelete("empty"));

        // The lock is set under "W" yet blocks "w", so lock names match regardless of case.
        // Unlocking under "w" clears it for the later checks.
        QuickStartCore.setWorldLocked("W", true);
        assertFalse(WorldConfig.canDelete("w"));
        assertFalse(WorldConfig.deleteWorld("w"));
        assertFalse(WorldConfig.canRemoveRow("w"));
        QuickStartCore.setWorldLocked("w", false);

        // A reserved name is refused even when it holds level.dat, and so is a folder of unrelated
        // files.
        file("logs/level.dat", "x");
        assertFalse(WorldConfig.canDelete("logs"));
        file("plain/notes.txt", "x");
        assertFalse(WorldConfig.canDelete("plain"));
        // a row with no folder only needs a valid, unreserved, unlocked name
        assertTrue(WorldConfig.canRemoveRow("missing"));
        // A reserved name cannot even be removed as a row.
        assertFalse(WorldConfig.canRemoveRow("world_nether"));

        // While the server is starting, deleting a folder is blocked but removing a folderless row
        // is not. The finally resets the static flag so that other tests do not see it.
        QuickStartCore.isStarting = true;
        try {
            assertFalse(WorldConfig.canDelete("w"));
            assertTrue(WorldConfig.canRemoveRow("missing"));
        } finally {
            QuickStartCore.isStarting = false;
        }
        // The refused deletions left the world's files in place.
        assertTrue(Files.exists(DIR.resolve("w/level.dat")));
    }
}
