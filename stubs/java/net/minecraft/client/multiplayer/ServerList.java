// Stand-in for Minecraft's ServerList: the saved servers, kept as JSON in servers.json of the game dir.
package net.minecraft.client.multiplayer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public class ServerList {
    private final File file;
    private final List<ServerData> servers = new ArrayList<>();
    private final List<ServerData> hidden = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
        this.file = new File(minecraft.gameDirectory, "servers.json");
    }

    /**
     * The real list is kept in servers.dat as NBT; this one reads and writes JSON, and any read or
     * parse failure is only printed, keeping the entries read before it.
     */
    public void load() {
        servers.clear();
        if (!file.isFile()) return;
        try {
            for (JsonElement element : JsonParser.parseString(Files.readString(file.toPath())).getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                servers.add(new ServerData(entry.get("name").getAsString(), entry.get("ip").getAsString(), ServerData.Type.OTHER));
            }
        } catch (Exception e) {
            System.err.println("[client] Could not read " + file + ": " + e);
        }
    }

    public void save() {
        JsonArray array = new JsonArray();
        for (ServerData server : servers) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", server.name);
            entry.addProperty("ip", server.ip);
            array.add(entry);
        }
        try {
            Files.writeString(file.toPath(), array.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("[client] Could not save " + file + ": " + e);
        }
    }

    public int size() {
        return servers.size();
    }

    public ServerData get(int index) {
        return servers.get(index);
    }

    /** A hidden entry is kept for this session only and never saved. */
    public void add(ServerData server, boolean hide) {
        (hide ? hidden : servers).add(server);
    }
}
