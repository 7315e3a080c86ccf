package com.raldevan.quickstart.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Quick Start's handle on the server's worlds and server.properties.
 */
public final class WorldConfig {

    private static final String LEVEL_KEY = "level-name";

    /**
     * The empty suffix is the world folder itself.
     */
    private static final String[] DIMENSION_SUFFIXES = {"", "_nether", "_the_end"};

    /**
     * Any one of these marks a folder as holding world data.
     */
    private static final String[] WORLD_MARKERS = {"level.dat", "level.dat_old", "region"};

    public static final String RESERVED_MARKER = "placeholder.txt";

    // Written into every folder Quick Start reserves, so anyone opening the world
    // folder knows why it is there and that it may be deleted.
    private static final String MARKER_TEXT =
            "Quick Start: this folder is a world that has not been generated yet.\r\n"
          + "While this file is here, the world is listed as \"(new)\". It is ignored once\r\n"
          + "the world has data of its own, and you can delete it whenever you like.\r\n"
          + "\r\n"
          + "Quick Start: このフォルダは、まだ生成されていないワールドです。\r\n"
          + "このファイルがある間だけ、一覧に「（未生成）」として出ます。\r\n"
          + "ワールドのデータができれば無視されますし、消してしまっても構いません。\r\n";

    /**
     * These are compared case-insensitively.
     */
    private static final String[] RESERVED_NAMES = {
            "plugins", "logs", "cache", "libraries", "mods", "config", "versions", "crash-reports"
    };

    // Characters a world name may not contain.
    private static final String INVALID_CHARS = "\\/:*?\"<>|";

    private WorldConfig() {}

    private static File getPropertiesFile() {
        // The path is resolved on each call, so it follows the current effective server directory.
        return new File(QuickStartCore.getEffectiveServerDir(), "server.properties");
    }

    public static String getLevelName() {
        String value = rawProperty(LEVEL_KEY, "");
        // A missing or empty level-name means "world".
        return value.isEmpty() ? "world" : value;
    }

    /**
     * Points level-name at the given world and nothing else, so the file is edited
     * in place: the comments, the order, the other values and each line's ending
     * are all kept as they are.
     */
    public static boolean setLevelName(String name) {
        try {
            File f = getPropertiesFile();
            // The name is stored as UTF-8 bytes, one char per byte.
            String newLine = LEVEL_KEY + "=" + encodeValue(name);
            StringBuilder sb = new StringBuilder();
            boolean replaced = false;

            if (f.exists()) {
                for (String line : splitLines(readRaw(f))) {
                    // Every level-name line is rewritten, not only the first, so duplicate lines
                    // all end up naming the same world.
                    if (propertyValue(line, LEVEL_KEY) == null) {
                        sb.append(line);
                        continue;
                    }
                    // Keep the line's own terminator.
                    sb.append(newLine).append(lineBreakOf(line));
                    replaced = true;
                }
            }

            if (!replaced) {
                // No level-name line in the file: append one on a line of its own.
                char last = sb.length() > 0 ? sb.charAt(sb.length() - 1) : '\n';
                // If the last line has no terminator, the new line would be glued onto it. An
                // empty or missing file starts from '\n', so nothing is added in front.
                if (last != '\n' && last != '\r') sb.append(System.lineSeparator());
                sb.append(newLine).append(System.lineSeparator());
            }

            // The file was read as ISO-8859-1, which maps every byte to one char and back, so
            // writing it the same way leaves the bytes of all untouched lines exactly as they
            // were.
            Files.writeString(f.toPath(), sb, StandardCharsets.ISO_8859_1);
            QuickStartCore.LOGGER.info("[QuickStart] level-name set to '{}'", name);
            return true;
        } catch (Exception e) {
            QuickStartCore.LOGGER.error("[QuickStart] Failed to write level-name", e);
            return false;
        }
    }

    private static String readRaw(File f) throws IOException {
        return Files.readString(f.toPath(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Breaks content into lines, each keeping its own terminator (or nothing, for a
     * last line that has none).
     */
    private static List<String> splitLines(String content) {
        List<String> lines = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c == '\n' || c == '\r') {
                // CRLF counts as one terminator. A lone '\r' or '\n' also ends a line, so all
                // three line endings survive a rewrite.
                if (c == '\r' && i + 1 < content.length() && content.charAt(i + 1) == '\n') i++;
                lines.add(content.substring(start, i + 1));
                start = i + 1;
            }
        }
        // This keeps a last line that has no terminator. Empty content gives an empty list.
        if (start < content.length()) lines.add(content.substring(start));
        return lines;
    }

    /**
     * Index where a line's terminator starts, so the body can be read on its own.
     */
    private static int bodyEnd(String line) {
        // This strips the whole trailing run of '\r' and '\n'. For example, "a=b\r\n" has a body
        // end of 3.
        int end = line.length();
        while (end > 0 && (line.charAt(end - 1) == '\n' || line.charAt(end - 1) == '\r')) end--;
        return end;
    }

    private static String lineBreakOf(String line) {
        return line.substring(bodyEnd(line));
    }

    /**
     * The value when line is "key=value" or "key:value", null otherwise. Comments
     * and blank lines never match.
     */
    private static String propertyValue(String line, String key) {
        String body = line.substring(0, bodyEnd(line));
        int i = skipSpaces(body, 0);
        // The key match is case-sensitive and may follow spaces or tabs. A line starting with '#'
        // or '!' never matches a key that starts with a letter.
        if (!body.regionMatches(i, key, 0, key.length())) return null;
        i = skipSpaces(body, i + key.length());
        // Requiring the separator right after the key, or after spaces, stops "level-names=x" from
        // matching "level-name".
        if (i >= body.length() || (body.charAt(i) != '=' && body.charAt(i) != ':')) return null;
        // Trailing spaces stay in the value. getProperty trims them, but getLevelName does not.
        return body.substring(skipSpaces(body, i + 1));
    }

    /**
     * Returns the fallback when no line has a non-empty value.
     */
    public static String getProperty(String key, String fallback) {
        String value = rawProperty(key, null);
        return value != null ? value.trim() : fallback;
    }

    /**
     * The decoded value of the last line with a non-empty value for the key, as
     * with Properties, where the last line wins; the fallback when there is none.
     */
    private static String rawProperty(String key, String fallback) {
        try {
            File f = getPropertiesFile();
            if (!f.exists()) return fallback;

            String found = null;
            for (String line : splitLines(readRaw(f))) {
                String value = propertyValue(line, key);
                // A line with an empty value is skipped, so "level-name=" falls back to an earlier
                // line or to the fallback.
                if (value != null && !value.isEmpty()) found = value;
            }
            return found != null ? decodeValue(found) : fallback;
        } catch (Exception e) {
            QuickStartCore.LOGGER.warn("[QuickStart] Failed to read {}", key, e);
            return fallback;
        }
    }

    private static int skipSpaces(String s, int from) {
        int i = from;
        while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t')) i++;
        return i;
    }

    /**
     * Worlds sorted by name. A folder counts only if it carries a world's data or
     * Quick Start reserved it, and never if it carries the name of a sub-dimension.
     * The directory listing promises no order, hence the sort.
     */
    public static List<String> listWorlds() {
        List<String> result = new ArrayList<>();
        // listFiles returns null when the directory is missing or cannot be read.
        File[] dirs = QuickStartCore.getEffectiveServerDir().listFiles(File::isDirectory);
        if (dirs == null) return result;
        for (File dir : dirs) {
            String name = dir.getName();
            // The sub-dimension test comes first, so "world_nether" is hidden even though it holds
            // level.dat.
            if (!isSubDimensionFolder(name) && (isWorldFolder(name) || isReservedFolder(name))) {
                result.add(name);
            }
        }
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    /**
     * Whether the name ends with a sub-dimension suffix such as "_nether". "Nether"
     * has no such suffix and stays a possible world name.
     */
    private static boolean isSubDimensionFolder(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String suffix : DIMENSION_SUFFIXES) {
            // The empty suffix is skipped because every name ends with "".
            if (!suffix.isEmpty() && lower.endsWith(suffix)) return true;
        }
        return false;
    }

    /**
     * Whether this folder is one Quick Start reserved. The marker file is what tells
     * it apart from a folder someone created by hand.
     */
    public static boolean isReservedFolder(String name) {
        return new File(new File(QuickStartCore.getEffectiveServerDir(), name), RESERVED_MARKER).isFile();
    }

    public static boolean worldFolderExists(String name) {
        return new File(QuickStartCore.getEffectiveServerDir(), name).isDirectory();
    }

    public static boolean isWorldFolder(String name) {
        File dir = new File(QuickStartCore.getEffectiveServerDir(), name);
        for (String marker : WORLD_MARKERS) {
            if (new File(dir, marker).exists()) return true;
        }
        return false;
    }

    public static boolean isValidName(String name) {
        // The 48-character limit counts UTF-16 chars, not bytes.
        if (name.isEmpty() || name.length() > 48) return false;
        // "." and ".." pass every character test below but name no folder of their own.
        if (name.equals(".") || name.equals("..")) return false;
        // No leading or trailing space.
        if (name.startsWith(" ") || name.endsWith(" ")) return false;
        // No trailing dot.
        if (name.endsWith(".")) return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // This rejects control characters below 0x20 and the characters in INVALID_CHARS.
            if (c < 0x20 || INVALID_CHARS.indexOf(c) >= 0) return false;
        }
        return true;
    }

    /**
     * The world's dimension folders — "" / "_nether" / "_the_end" — that exist on disk.
     * level-name names all three.
     */
    public static List<File> dimensionFolders(String name) {
        List<File> found = new ArrayList<>();
        File base = QuickStartCore.getEffectiveServerDir();
        for (String suffix : DIMENSION_SUFFIXES) {
            File dir = new File(base, name + suffix);
            if (dir.isDirectory()) found.add(dir);
        }
        return found;
    }

    public enum Reservation {
        CREATED, ALREADY_WORLD, INVALID, RESERVED, OCCUPIED, NESTED_LEVEL_DAT, FAILED;

        /**
         * Whether the world asked for is there or on its way to existing.
         */
        public boolean isUsable() {
            // Only these two results leave the requested world available.
            return this == CREATED || this == ALREADY_WORLD;
        }
    }

    public enum LaunchCheck {
        /**
         * A folder with world data.
         */
        EXISTING,
        /**
         * No folder, or an empty reservation.
         */
        NEW,
        /**
         * A non-empty folder without world data.
         */
        NO_DATA,
        /**
         * A non-empty folder whose world data sits one folder too deep.
         */
        NESTED_LEVEL_DAT;

        public boolean isUsable() {
            return this == EXISTING || this == NEW;
        }
    }

    /**
     * Creates the world folder and marks it as reserved before its data exists.
     */
    public static Reservation reserveWorldFolder(String name) {
        // Names are validated before any path is built from them. An existing world returns
        // ALREADY_WORLD before the folder contents are judged.
        if (!isValidName(name)) return Reservation.INVALID;
        if (isReservedName(name)) return Reservation.RESERVED;
        if (isWorldFolder(name)) return Reservation.ALREADY_WORLD;
        File dir = new File(QuickStartCore.getEffectiveServerDir(), name);
        if (dir.exists()) {
            // A plain file with this name blocks the folder.
            if (!dir.isDirectory()) return Reservation.OCCUPIED;
            // Only the marker may already be there.
            if (!isEmptyFolder(dir)) {
                // A subfolder holding level.dat gets its own answer.
                return hasNestedLevelDat(dir) ? Reservation.NESTED_LEVEL_DAT : Reservation.OCCUPIED;
            }
        } else if (!dir.mkdirs()) {
            QuickStartCore.LOGGER.error("[QuickStart] Could not create the world folder {}", dir);
            return Reservation.FAILED;
        }
        // Without the marker the folder would not be listed.
        if (!writeReservedMarker(dir)) return Reservation.FAILED;
        QuickStartCore.LOGGER.info("[QuickStart] Reserved an empty world folder: {}", dir.getName());
        return Reservation.CREATED;
    }

    /**
     * Writes the marker into the folder once.
     */
    private static boolean writeReservedMarker(File dir) {
        File marker = new File(dir, RESERVED_MARKER);
        // An existing marker is kept, so reserving the same folder twice gives CREATED both times.
        if (marker.isFile()) return true;
        try {
            // The marker is written as UTF-8 because its text is not Latin-1.
            Files.writeString(marker.toPath(), MARKER_TEXT, StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            QuickStartCore.LOGGER.error("[QuickStart] Could not write {}", marker, e);
            return false;
        }
    }

    public static boolean isReservedName(String name) {
        // A dimension folder name is rejected too.
        if (isSubDimensionFolder(name)) return true;
        String lower = name.toLowerCase(Locale.ROOT);
        for (String reserved : RESERVED_NAMES) {
            if (lower.equals(reserved)) return true;
        }
        return false;
    }

    /**
     * What the server will find in the named folder when it starts.
     */
    public static LaunchCheck checkLaunch(String name) {
        if (isWorldFolder(name)) return LaunchCheck.EXISTING;
        File dir = new File(QuickStartCore.getEffectiveServerDir(), name);
        // A missing folder counts as NEW.
        if (!dir.isDirectory() || isEmptyFolder(dir)) return LaunchCheck.NEW;
        return hasNestedLevelDat(dir) ? LaunchCheck.NESTED_LEVEL_DAT : LaunchCheck.NO_DATA;
    }

    private static boolean hasNestedLevelDat(File dir) {
        File[] children = dir.listFiles(File::isDirectory);
        if (children == null) return false;
        for (File child : children) {
            // Only one level down is searched.
            if (new File(child, "level.dat").exists()) return true;
        }
        return false;
    }

    /**
     * Repoints level-name to another world after the one it named is deleted; null
     * when it was pointing at something else, no other world exists or the write fails.
     */
    public static String repointLevelName(String deleted) {
        // level-name is changed only when it named the deleted world.
        if (!deleted.equals(getLevelName())) return null;
        for (String candidate : listWorlds()) {
            // Only folders with world data qualify, so an empty reservation is never chosen. The
            // first match in case-insensitive order wins.
            if (!candidate.equals(deleted) && isWorldFolder(candidate)) {
                return setLevelName(candidate) ? candidate : null;
            }
        }
        return null;
    }

    /**
     * A valid, unreserved world or empty reservation that is not locked, while the
     * server is not busy.
     */
    public static boolean canDelete(String name) {
        // isEmptyFolder(name) admits an empty reservation or an empty hand-made folder.
        return isValidName(name)
                && !isReservedName(name)
                && (isWorldFolder(name) || isEmptyFolder(name))
                && !QuickStartCore.isWorldLocked(name)
                && !QuickStartCore.serverBusy();
    }

    /**
     * Removable from the picker: an existing folder must be deletable, a missing one
     * only needs a valid, unreserved and unlocked name.
     */
    public static boolean canRemoveRow(String name) {
        if (worldFolderExists(name)) return canDelete(name);
        // A missing folder has nothing on disk to lose, so the server-busy check is not applied.
        return isValidName(name) && !isReservedName(name) && !QuickStartCore.isWorldLocked(name);
    }

    private static boolean isEmptyFolder(String name) {
        return isEmptyFolder(new File(QuickStartCore.getEffectiveServerDir(), name));
    }

    /**
     * Empty except for what Quick Start put there itself, so a reservation counts
     * as empty.
     */
    private static boolean isEmptyFolder(File dir) {
        if (!dir.isDirectory()) return false;
        String[] entries = dir.list();
        // An unreadable directory never counts as empty.
        if (entries == null) return false;
        for (String entry : entries) {
            if (!entry.equals(RESERVED_MARKER)) return false;
        }
        return true;
    }

    /**
     * Moves the folder and its sub-dimension siblings to the recycle bin.
     *
     * Several folders are moved on threads of their own and all are joined before
     * the result is reported.
     */
    public static boolean deleteWorld(String name) {
        if (!canDelete(name)) {
            QuickStartCore.LOGGER.warn("[QuickStart] Refusing to delete '{}'", name);
            return false;
        }
        List<File> folders = dimensionFolders(name);
        // A single folder is moved on the calling thread.
        if (folders.size() == 1) return moveToTrash(folders.get(0));

        // This is shared by the mover threads. Any one failure makes the whole result false.
        AtomicBoolean allGone = new AtomicBoolean(true);
        List<Thread> movers = new ArrayList<>();
        for (File dir : folders) {
            Thread mover = new Thread(() -> {
                if (!moveToTrash(dir)) allGone.set(false);
            }, "quick-start-trash");
            // Daemon threads do not keep the JVM alive if it shuts down mid-move.
            mover.setDaemon(true);
            movers.add(mover);
            mover.start();
        }
        for (Thread mover : movers) {
            try {
                mover.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored. Movers still running carry on, but the result is
                // reported as false.
                return false;
            }
        }
        // True only if every folder was moved.
        return allGone.get();
    }

    /**
     * Sends one folder to the recycle bin.
     */
    private static boolean moveToTrash(File dir) {
        if (!Trash.send(dir)) return false;
        QuickStartCore.LOGGER.info("[QuickStart] Moved {} to the recycle bin", dir.getName());
        return true;
    }

    /*
     * server.properties is read and written as ISO-8859-1; a value is kept there as
     * its UTF-8 bytes, one char per byte.
     */
    private static String encodeValue(String value) {
        // Example: "é" has the UTF-8 bytes C3 A9, so it is stored as the two chars "Ã©", and the
        // file still reads as UTF-8.
        return new String(value.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    private static String decodeValue(String raw) {
        // This reverses encodeValue. Bytes that are not valid UTF-8 come back as replacement
        // characters.
        return new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}
