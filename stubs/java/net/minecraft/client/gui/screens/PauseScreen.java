// Stand-in for Minecraft's PauseScreen: the game menu with its "Back to Game" button.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable("menu.game"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), b -> minecraft.setScreen(null))
                .bounds(this.width / 2 - 102, this.height / 4 + 8, 204, 20).build());
    }

    @Override
    public void tick() {
        super.tick();
    }
}
