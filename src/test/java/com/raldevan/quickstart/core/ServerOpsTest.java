/*
 * Tests ServerOps against the server folder DIR, set up before each test with Host.player() and
 * Host.useServerDir(DIR). The first test checks which UUID the server is expected to use for a
 * player, depending on the online-mode property. The second test checks when the launching account
 * is written into ops.json and when an existing operator list is left alone.
 */
package com.raldevan.quickstart.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevan.quickstart.Host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerOpsTest {
    private static final Path DIR = Host.ROOT.resolve("ops");
    private static final UUID ACCOUNT = UUID.fromString("11111111-2222-3333-4444-555555555555");

    @BeforeEach
    void setUp() throws Exception {
        Host.player();
        Host.useServerDir(DIR);
    }

    @Test
    void theServerKnowsThePlayerByTheAccountOnlineAndByTheNameOffline() throws Exception {
        assertEquals(ACCOUNT, ServerOps.effectiveUuid(ACCOUNT, "Alex"));
        // A misspelled value does not count as false, so the server is still treated as online and
        // the account UUID is kept.
        Files.writeString(DIR.resolve("server.properties"), "online-mode=flase\n");
        assertEquals(ACCOUNT, ServerOps.effectiveUuid(ACCOUNT, "Alex"));

        // Spaces around the key, the separator and the value, and upper case, still read as false,
        // so the offline UUID applies from here on.
        Files.writeString(DIR.resolve("server.properties"), "online-mode = FALSE \n");
        // The offline UUID is the name-based UUID (UUID.nameUUIDFromBytes) of "OfflinePlayer:"
        // followed by the name, encoded as UTF-8.
        UUID offline = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8));
        assertEquals(offline, ServerOps.effectiveUuid(ACCOUNT, "Alex"));
        // The name's case matters: "alex" gives a different UUID than "Alex".
        assertNotEquals(offline, ServerOps.offlineUuid("alex"));
    }

    @Test
    void theLauncherIsWrittenOnlyIntoAnEmptyOperatorList() throws Exception {
        Path ops = DIR.resolve("ops.json");
        // A null account or an empty name is refused with false, and no ops.json is created.
        assertFalse(ServerOps.ensureLauncherIsOp(null, "Alex"));
        assertFalse(ServerOps.ensureLauncherIsOp(ACCOUNT, ""));
        assertFalse(Files.exists(ops));

        assertTrue(ServerOps.ensureLauncherIsOp(ACCOUNT, "Alex"));
        String written = Files.readString(ops);
        assertTrue(written.contains(ACCOUNT.toString()) && written.contains("\"level\": 4") && written.contains("\"bypassesPlayerLimit\": false"), written);
        assertTrue(ServerOps.isOp(ACCOUNT));
        // A second call for an operator already listed returns true and leaves the file byte for
        // byte as it was.
        assertTrue(ServerOps.ensureLauncherIsOp(ACCOUNT, "Alex"));
        assertEquals(written, Files.readString(ops));

        // The list holds the account in upper case, an entry with no uuid and a bare number; isOp
        // still matches the account, so the comparison ignores case and skips the odd entries.
        String others = "[{\"uuid\": \"" + ACCOUNT.toString().toUpperCase() + "\", \"name\": \"Alex\"}, {\"name\": \"nouuid\"}, 7]";
        Files.writeString(ops, others);
        assertTrue(ServerOps.isOp(ACCOUNT));
        UUID bob = UUID.randomUUID();
        // A list that already has operators is never extended: Bob is refused and the text is
        // unchanged.
        assertFalse(ServerOps.ensureLauncherIsOp(bob, "Bob"));
        assertEquals(others, Files.readString(ops));

        // Content that cannot be parsed is treated like an empty list, so Bob is written and
        // becomes an operator.
        Files.writeString(ops, "not json [");
        assertTrue(ServerOps.ensureLauncherIsOp(bob, "Bob"));
        assertTrue(ServerOps.isOp(bob));
    }
}
