// Stand-in for Minecraft's ConfirmScreen: a title, a message and yes/no buttons that call back.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Escape is not overridden here, so it falls to Screen and closes the screen without calling back;
 * the real ConfirmScreen answers Escape with false.
 */
public class ConfirmScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final Component message;
    private final Component yes;
    private final Component no;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yes, Component no) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yes = yes;
        this.no = no;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(yes, b -> callback.accept(true))
                .bounds(this.width / 2 - 155, this.height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(no, b -> callback.accept(false))
                .bounds(this.width / 2 + 5, this.height / 6 + 96, 150, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawCenteredString(font, title, this.width / 2, 70, 0xFFFFFFFF);
        graphics.drawCenteredString(font, message, this.width / 2, 90, 0xFFFFFFFF);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.centeredText(font, title, this.width / 2, 70, 0xFFFFFFFF);
        graphics.centeredText(font, message, this.width / 2, 90, 0xFFFFFFFF);
    }
}
