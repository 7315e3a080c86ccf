// Stand-in for Minecraft 26.x's GuiGraphicsExtractor: records each fill and text so that it can be shown.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    public final List<String> drawn = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int color) {
        drawn.add(String.format("fill %d,%d to %d,%d #%08X", x1, y1, x2, y2, color));
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        drawn.add(String.format("text \"%s\" centered at %d,%d #%08X", text.getString(), x, y, color));
    }
}
