// Stand-in for Minecraft's Connection: a line-based socket to the stand-in dedicated server (host.server).
package net.minecraft.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Connection {
    private final Socket socket;
    private final PrintWriter out;
    private volatile boolean closed;

    /** Connects and logs in as the given player; lines the server sends are printed. */
    public Connection(String host, int port, String name, String uuid) throws IOException {
        socket = new Socket(host, port);
        out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(this::readLoop, "client-connection");
        reader.setDaemon(true);
        reader.start();
        send("login " + name + " " + uuid);
    }

    public void send(String line) {
        out.println(line);
    }

    private void readLoop() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) System.out.println("[server] " + line);
        } catch (IOException ignored) {
            // closed below
        }
        if (!closed) lost(Component.literal("Connection lost"));
    }

    /** Closes the connection and shows the reason, as the client's disconnected screen would. */
    public void disconnect(Component reason) {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        lost(reason);
    }


    private void lost(Component reason) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && minecraft.player.connection.getConnection() == this) minecraft.player = null;
        System.out.println("[client] Disconnected: " + reason.getString());
    }
}
