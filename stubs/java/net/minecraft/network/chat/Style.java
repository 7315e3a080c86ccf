// Stand-in for Minecraft's Style, with the font setter of both lines (1.21.x and 26.x).
package net.minecraft.network.chat;

import net.minecraft.resources.ResourceLocation;

public final class Style {
    public static final Style EMPTY = new Style(null);

    private final Object font;

    private Style(Object font) {
        this.font = font;
    }

    public Style withFont(ResourceLocation font) {
        return new Style(font);
    }

    public Style withFont(FontDescription font) {
        return new Style(font);
    }

    @Override
    public String toString() {
        return font == null ? "default" : font.toString();
    }
}
