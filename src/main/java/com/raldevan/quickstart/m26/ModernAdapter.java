/*
 * Adapts the shared quick-start flow to this client. It reads the signed-in player's name and
 * profile id, and it sends /stop to a server reached at a loopback address. It then hands the
 * connection back so core can disconnect it with a stopping message. It also adds a localhost
 * entry to the saved server list once. requestStop decides whether a confirmation screen is
 * needed, and both of its paths end by running the afterStop callback. Errors from client calls
 * become null returns or a logged error instead of propagating.
 */
package com.raldevan.quickstart.m26;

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

/**
 * Glue between the shared flow in core and the Mojang mapped client API of this version.
 */
public class ModernAdapter implements ClientAdapter {

    /**
     * Stop the server, asking for confirmation first unless that is skipped and the stop is not forced;
     * afterwards the given screen is shown again.
     */
    public static void requestStop(Screen returnTo, Runnable afterStop) {
        // A forced stop always shows the confirmation, even when skipping is enabled, and it swaps
        // every text except the "no" label for the forced variant.
        boolean forced = QuickStartCore.stopWouldForceKill();
        if (QuickStartCore.skipConfirmation && !forced) {
            QuickStartCore.stopServerProcess();
            afterStop.run();
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The callback runs on either answer: only a yes stops the process, but returnTo is shown
        // again and afterStop runs in both cases.
        mc.setScreenAndShow(new ConfirmScreen(confirmed -> {
            if (confirmed) QuickStartCore.stopServerProcess();
            mc.setScreenAndShow(returnTo);
            afterStop.run();
        },
                Component.translatable(forced
                        ? "quick_start.confirm.forced.title"
                        : "quick_start.confirm.title"),
                Component.translatable(forced
                        ? "quick_start.confirm.forced.message"
                        : "quick_start.confirm.message"),
                Component.translatable(forced
                        ? "quick_start.confirm.forced.yes"
                        : "quick_start.confirm.yes"),
                Component.translatable("quick_start.confirm.no")));
    }

    @Override
    public String playerName() {
        // Any exception while reading the user gives null, so callers have to cope with a missing
        // name; playerUuid follows the same rule.
        try {
            return Minecraft.getInstance().getUser().getName();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public UUID playerUuid() {
        try {
            return Minecraft.getInstance().getUser().getProfileId();
        } catch (Exception e) {
            return null;
        }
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
            // Core receives the connection as a plain Object, and disconnectWithStopMessage casts
            // it back, so only values returned here should be passed to that method.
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
        // Once the flag is set and saved, later calls return at once without loading the server
        // list.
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
                        "localhost", ServerData.Type.OTHER);
                serverList.add(localhost, false);
                serverList.save();
                QuickStartCore.LOGGER.info("[QuickStart] Added localhost to server list.");
            }
            // The flag is set even when an entry already existed, so if the player later removes
            // that entry it is not re-added.
            QuickStartCore.localhostAdded = true;
            QuickStartCore.saveConfig();
        } catch (Exception e) {
            // An exception leaves the flag unset, so the next call tries again.
            QuickStartCore.LOGGER.error("[QuickStart] Failed to add localhost server", e);
        }
    }

}
