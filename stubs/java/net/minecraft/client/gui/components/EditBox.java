// Stand-in for Minecraft's EditBox: a text field with a value and a maximum length.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public String getValue() {
        return value;
    }

    /** Typed text goes in at the end, up to the maximum length. */
    public void insertText(String text) {
        setValue(value + text);
    }

    @Override
    public void onClick() {
        // the screen focuses a clicked field; nothing else happens
    }
}
