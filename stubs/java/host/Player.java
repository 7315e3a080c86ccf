// Part of the stand-in client (Minecraft is a host, see README "Stand-ins"): runs the typed commands that
// play the player's part and the game loop. Loaded only after host.Loader has booted Mixin, since verifying
// it loads the screens that the mixins target.
package host;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public final class Player {
    static final String HELP = "commands: multiplayer | pause | show | click TEXT or @N | type TEXT | enter | escape"
            + " | wait TICKS | join | leave | quit";

    private final Minecraft minecraft;
    private final boolean modern;

    Player(Minecraft minecraft, boolean modern) {
        this.minecraft = minecraft;
        this.modern = modern;
    }

    /** Runs one typed command and returns what the player would see. */
    public String run(String command) throws Exception {
        String[] words = command.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        Screen screen = minecraft.screen;
        switch (words[0]) {
            case "multiplayer" -> minecraft.setScreen(new JoinMultiplayerScreen(null));
            case "pause" -> minecraft.setScreen(new PauseScreen(true));
            case "show" -> { return show(); }
            case "click" -> { return click(screen, arg); }
            case "type" -> {
                if (screen == null || !(screen.getFocused() instanceof EditBox box)) return "no focused field";
                box.insertText(arg);
            }
            case "enter" -> { if (screen != null) screen.keyPressed(new KeyEvent(257, 0, 0)); }
            case "escape" -> { if (screen != null) screen.keyPressed(new KeyEvent(256, 0, 0)); }
            case "wait" -> {
                for (int tick = Integer.parseInt(arg); tick > 0; tick--) {
                    // Only the open screen is ticked, with a 50 ms sleep per tick. The rest of the
                    // client does not advance.
                    if (minecraft.screen != null) minecraft.screen.tick();
                    Thread.sleep(50);
                }
            }
            case "join" -> {
                ServerData server = new ServerData("Local server", "localhost", ServerData.Type.OTHER);
                Connection connection = new Connection("localhost", 25565, minecraft.getUser().getName(), minecraft.getUser().getProfileId().toString());
                minecraft.player = new LocalPlayer(new ClientPacketListener(connection, server));
                return "joined localhost";
            }
            case "leave" -> {
                if (minecraft.player == null) return "not joined";
                minecraft.player.connection.getConnection().disconnect(Component.literal("Left the game"));
            }
            default -> { return HELP; }
        }
        return "ok";
    }

    private String click(Screen screen, String target) {
        if (screen == null) return "no screen";
        List<AbstractWidget> widgets = widgets(screen);
        AbstractWidget widget = null;
        // "@N" picks a widget by its index in show's list. An index that is out of range falls
        // through to matching the shown text, where the first exact match wins.
        if (target.matches("@\\d+") && Integer.parseInt(target.substring(1)) < widgets.size()) {
            widget = widgets.get(Integer.parseInt(target.substring(1)));
        }
        for (int i = 0; widget == null && i < widgets.size(); i++) {
            if (widgets.get(i).getMessage().getString().equals(target)) widget = widgets.get(i);
        }
        if (widget == null) return "no widget shows \"" + target + "\"";
        // A disabled widget is not clicked, and it does not take focus.
        if (!widget.active) return "\"" + widget.getMessage().getString() + "\" is disabled";
        screen.setFocused(widget);
        widget.onClick();
        return "clicked \"" + widget.getMessage().getString() + "\"";
    }

    private static List<AbstractWidget> widgets(Screen screen) {
        return screen.children().stream().map(AbstractWidget.class::cast).toList();
    }

    /** The current screen: its widgets with their shown text, then what it draws. */
    public String show() {
        Screen screen = minecraft.screen;
        if (screen == null) return "no screen (in game)";
        StringBuilder out = new StringBuilder("screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"\n");
        List<AbstractWidget> widgets = widgets(screen);
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget w = widgets.get(i);
            String text = w instanceof EditBox box ? "[" + box.getValue() + "] (" + w.getMessage().getString() + ")" : "\"" + w.getMessage().getString() + "\"";
            out.append(String.format(" @%d %s %s%s%s at %d,%d %dx%d%n", i, w instanceof Button ? "button" : "field", text,
                    w.active ? "" : " disabled", w.isFocused() ? " focused" : "", w.getX(), w.getY(), w.getWidth(), w.getHeight()));
        }
        List<String> drawn;
        // modern is true for versions 26 and up (see Client.launch). Those screens are drawn
        // through extractRenderState, and older ones through render.
        if (modern) {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
            screen.extractRenderState(graphics, 0, 0, 0f);
            drawn = graphics.drawn;
        } else {
            GuiGraphics graphics = new GuiGraphics();
            screen.render(graphics, 0, 0, 0f);
            drawn = graphics.drawn;
        }
        for (String line : drawn) out.append(" drawn: ").append(line).append('\n');
        return out.toString().stripTrailing();
    }
}
