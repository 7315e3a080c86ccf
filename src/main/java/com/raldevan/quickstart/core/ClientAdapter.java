package com.raldevan.quickstart.core;

import java.util.UUID;

/**
 * The loader-bound client operations used by the client-only mixins, implemented per loader.
 */
public interface ClientAdapter {
    /** Adds a "localhost" multiplayer entry when the server list has none. */
    void addLocalhostServerIfNeeded();

    /** If a local server is running, send its "stop" command and return the connection to close, or null if nothing was sent. */
    Object trySendStopCommand();

    /** Disconnect from the server after the "stop" command has been sent. */
    void disconnectWithStopMessage(Object connection);

    /** The active player's display name, or null if not logged in. */
    String playerName();

    /** The active player's UUID, or null if not logged in. */
    UUID playerUuid();

    /**
     * Fallback that does nothing: it never sends a stop command, so there is never a connection to
     * disconnect, and it always reports no logged-in player.
     */
    ClientAdapter NOOP = new ClientAdapter() {
        public void addLocalhostServerIfNeeded() {}
        public Object trySendStopCommand() { return null; }
        public void disconnectWithStopMessage(Object connection) {}
        public String playerName() { return null; }
        public UUID playerUuid() { return null; }
    };
}
