// Stand-in for Minecraft's Layout: a group of widgets.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public interface Layout {
    void visitWidgets(Consumer<AbstractWidget> visitor);
}
