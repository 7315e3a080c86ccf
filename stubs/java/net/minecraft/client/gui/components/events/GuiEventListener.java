// Stand-in for Minecraft's GuiEventListener: a child of a screen.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    boolean isFocused();
}
