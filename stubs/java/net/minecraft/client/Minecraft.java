// Stand-in for Minecraft's client: the current screen, the user, the joined server and a window with no native handle.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.LanguageManager;

public class Minecraft {
    /** The GUI-scaled size of an 854x480 window at scale 2. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private static Minecraft instance;

    public final Font font = new Font();
    public final File gameDirectory;
    public volatile LocalPlayer player;
    public volatile Screen screen;
    private final User user;
    private final LanguageManager languageManager = new LanguageManager();
    private final Window window = new Window();

    public Minecraft(User user, File gameDirectory) {
        this.user = user;
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    /** The 26.x name of {@link #setScreen}. */
    public void setScreenAndShow(Screen screen) {
        setScreen(screen);
    }

    public User getUser() {
        return user;
    }

    public ServerData getCurrentServer() {
        LocalPlayer current = player;
        return current == null ? null : current.connection.getServerData();
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public Window getWindow() {
        return window;
    }
}
