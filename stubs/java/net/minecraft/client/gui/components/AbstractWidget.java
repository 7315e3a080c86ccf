// Stand-in for Minecraft's AbstractWidget: bounds, message, active and focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * Only bounds, message, focus and the active flag are kept, and clicks come through a no-argument
 * onClick, where the real widget is given the mouse position.
 */
public abstract class AbstractWidget implements GuiEventListener {
    public boolean active = true;
    private int x;
    private int y;
    private final int width;
    private final int height;
    private Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public Component getMessage() { return message; }

    @Override
    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }

    /** What a click on the widget does. */
    public abstract void onClick();
}
