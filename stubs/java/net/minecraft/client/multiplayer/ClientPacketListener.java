// Stand-in for Minecraft's ClientPacketListener: sends chat commands over the connection.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Connection connection;
    private final ServerData serverData;

    public ClientPacketListener(Connection connection, ServerData serverData) {
        this.connection = connection;
        this.serverData = serverData;
    }

    public void sendCommand(String command) {
        // The real listener sends a command packet; here the command goes out as a "command" text
        // line.
        connection.send("command " + command);
    }

    public Connection getConnection() {
        return connection;
    }

    public ServerData getServerData() {
        return serverData;
    }
}
