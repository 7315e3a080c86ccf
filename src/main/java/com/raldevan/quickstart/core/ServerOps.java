package com.raldevan.quickstart.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Operator management for the local server's {@code ops.json}.
 *
 * <p>The launcher account is registered as a level-4 operator, but only while
 * {@code ops.json} has no operators at all; an existing list is left alone.
 * The UUID used is the account's own in online mode and
 * {@code md5("OfflinePlayer:" + name)} in offline mode.
 */
public final class ServerOps {
    private static final String OPS_FILE = "ops.json";
    private static final int OP_LEVEL = 4;

    private ServerOps() {}

    private static File opsFile() {
        return new File(QuickStartCore.getEffectiveServerDir(), OPS_FILE);
    }

    /**
     * The UUID the server will know the player by: the account UUID when the
     * server authenticates, the offline UUID for {@code name} when it doesn't.
     */
    public static UUID effectiveUuid(UUID accountUuid, String name) {
        // In online mode accountUuid is returned unchanged, even when it is null.
        if (isOnlineMode()) {
            return accountUuid;
        }
        return offlineUuid(name);
    }

    /** Whether server.properties has online-mode enabled; absent counts as enabled. */
    public static boolean isOnlineMode() {
        String v = WorldConfig.getProperty("online-mode", "true");
        // Only a case-insensitive "false" disables it. Any other value, including a misspelling,
        // counts as online.
        return !"false".equalsIgnoreCase(v);
    }

    /** The offline-mode UUID for {@code name}, independent of {@code online-mode}. */
    public static UUID offlineUuid(String name) {
        // Deterministic and case-sensitive: the same name always gives the same UUID, but "Steve"
        // and "steve" give different ones.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Whether this UUID is currently listed in ops.json, regardless of level or bypasses-player-limit. */
    public static boolean isOp(UUID uuid) {
        return contains(read(), uuid);
    }

    private static boolean contains(JsonArray ops, UUID uuid) {
        if (uuid == null) return false;
        // Compared in lower case, so stored UUIDs match regardless of case. Non-object entries and
        // entries without a uuid are skipped.
        String target = uuid.toString().toLowerCase(Locale.ROOT);
        for (JsonElement el : ops) {
            if (!el.isJsonObject()) continue;
            JsonObject entry = el.getAsJsonObject();
            if (!entry.has("uuid")) continue;
            if (!entry.get("uuid").getAsString().toLowerCase(Locale.ROOT).equals(target)) continue;
            return true;
        }
        return false;
    }

    /**
     * Makes sure the launcher account is an operator: true if it already is or
     * was just written at level 4. False when the input is missing, when
     * ops.json already lists other operators, or when the write fails.
     */
    public static boolean ensureLauncherIsOp(UUID uuid, String name) {
        if (uuid == null || name == null || name.isEmpty()) return false;

        // A missing, unreadable or non-array ops.json reads as empty, so the entry added below
        // becomes the whole file.
        JsonArray ops = read();
        if (contains(ops, uuid)) return true;

        // never add to an existing operator list
        if (ops.size() > 0) {
            QuickStartCore.LOGGER.info("[QuickStart] ops.json already has operators; leaving it alone.");
            return false;
        }

        JsonObject entry = new JsonObject();
        entry.addProperty("uuid", uuid.toString());
        entry.addProperty("name", name);
        entry.addProperty("level", OP_LEVEL);
        // The new operator never bypasses the player limit.
        entry.addProperty("bypassesPlayerLimit", false);
        ops.add(entry);
        if (!write(ops)) return false;

        QuickStartCore.LOGGER.info("[QuickStart] Registered {} as an operator of this server.", name);
        return true;
    }

    private static JsonArray read() {
        File file = opsFile();
        if (!file.exists()) return new JsonArray();
        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            JsonElement el = JsonParser.parseReader(reader);
            return (el != null && el.isJsonArray()) ? el.getAsJsonArray() : new JsonArray();
        } catch (Exception e) {
            QuickStartCore.LOGGER.warn("[QuickStart] Failed to read ops.json", e);
            return new JsonArray();
        }
    }

    private static boolean write(JsonArray ops) {
        // Rewrites the whole file with the given array. It is not an append.
        try (FileWriter writer = new FileWriter(opsFile(), StandardCharsets.UTF_8)) {
            QuickStartCore.GSON.toJson(ops, writer);
            return true;
        } catch (Exception e) {
            QuickStartCore.LOGGER.error("[QuickStart] Failed to write ops.json", e);
            return false;
        }
    }

}
