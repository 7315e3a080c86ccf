/*
 * Client-side bridge between the shared core and this game version: it reports the signed-in
 * player's name and id, sends a stop command to a server on this machine, disconnects with a
 * translated stopping message, and adds a localhost entry to the saved server list once.
 * trySendStopCommand hands back the live network connection as a plain Object, and
 * disconnectWithStopMessage expects exactly that object back, casting it to Connection.
 * requestStop either stops the server process directly or asks for confirmation first.
 */
package com.raldevan.quickstart.nf1;

import com.raldevan.quickstart.core.ClientAdapter;
import com.raldevan.quickstart.core.QuickStartCore;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public class LegacyAdapter implements ClientAdapter {
    /**
     * The dialog is skipped only when the core's skip setting is on and the stop would not
     * force-kill; a forced kill always asks, using the forced wording. afterStop runs on every
     * path, including when the player declines.
     */
    public static void requestStop(Screen returnTo, Runnable afterStop) {
        boolean forced = QuickStartCore.stopWouldForceKill();
        if (QuickStartCore.skipConfirmation && !forced) {
            QuickStartCore.stopServerProcess();
            afterStop.run();
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new ConfirmScreen(
                confirmed -> {
                    if (confirmed) QuickStartCore.stopServerProcess();
                    mc.setScreen(returnTo);
                    afterStop.run();
                },
                Component.translatable(forced
                        ? "quick_start.confirm.forced.title" : "quick_start.confirm.title"),
                Component.translatable(forced
                        ? "quick_start.confirm.forced.message" : "quick_start.confirm.message"),
                Component.translatable(forced
                        ? "quick_start.confirm.forced.yes" : "quick_start.confirm.yes"),
                Component.translatable("quick_start.confirm.no")));
    }

    @Override
    public String playerName() {
        // Any failure reading the user yields null instead of an exception.
        try { return Minecraft.getInstance().getUser().getName(); }
        catch (Exception e) { return null; }
    }

    @Override
    public UUID playerUuid() {
        try { return Minecraft.getInstance().getUser().getProfileId(); }
        catch (Exception e) { return null; }
    }

    @Override
    public Object trySendStopCommand() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) return null;
            ServerData entry = mc.getCurrentServer();
            if (entry == null) return null;
            String addr = entry.ip.toLowerCase(Locale.ROOT);
            if (!addr.startsWith("localhost") && !addr.startsWith("127.0.0.1")) return null;
            mc.player.connection.sendCommand("stop");
            QuickStartCore.LOGGER.info("[QuickStart] Sent /stop to the local server.");
            // Returned so the caller can later pass it to disconnectWithStopMessage; null on every
            // other path means nothing was sent.
            return mc.player.connection.getConnection();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void disconnectWithStopMessage(Object connection) {
        ((Connection) connection).disconnect(Component.translatable("quick_start.disconnect.stopping"));
    }

    @Override
    public void addLocalhostServerIfNeeded() {
        // The persisted flag makes this a one-time action; it is set and saved even when a
        // matching entry already existed, so an entry the player later deletes is not re-added.
        if (QuickStartCore.localhostAdded) return;
        try {
            Minecraft mc = Minecraft.getInstance();
            ServerList serverList = new ServerList(mc);
            serverList.load();
            boolean found = false;
            for (int i = 0; i < serverList.size(); i++) {
                ServerData info = serverList.get(i);
                if (info.ip.equalsIgnoreCase("localhost") || info.ip.equals("127.0.0.1")) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ServerData localhost = new ServerData(
                        Component.translatable("quick_start.localhost.name").getString(),
                        "localhost",
                        ServerData.Type.OTHER);
                serverList.add(localhost, false);
                serverList.save();
                QuickStartCore.LOGGER.info("[QuickStart] Added localhost to server list.");
            }
            QuickStartCore.localhostAdded = true;
            QuickStartCore.saveConfig();
        } catch (Exception e) {
            QuickStartCore.LOGGER.error("[QuickStart] Failed to add localhost server", e);
        }
    }
}
