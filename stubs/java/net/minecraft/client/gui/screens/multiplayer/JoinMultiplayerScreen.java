// Stand-in for Minecraft's JoinMultiplayerScreen: lists the saved servers; Refresh builds the screen anew;
// its own render draws the title.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;

public class JoinMultiplayerScreen extends Screen {
    private final Screen lastScreen;

    public JoinMultiplayerScreen(Screen lastScreen) {
        super(Component.translatable("multiplayer.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        // Each saved server becomes a button that does nothing when pressed; the real screen shows
        // a selectable, pinged server list with Join, Direct Connection, Add, Edit and Delete
        // buttons.
        ServerList servers = new ServerList(minecraft);
        servers.load();
        for (int i = 0; i < servers.size(); i++) {
            ServerData server = servers.get(i);
            addRenderableWidget(Button.builder(Component.literal(server.name + " (" + server.ip + ")"), b -> {})
                    .bounds(this.width / 2 - 150, 32 + i * 22, 300, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("selectServer.refresh"), b -> refreshServerList())
                .bounds(this.width / 2 - 154, this.height - 28, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(this.width / 2 + 4, this.height - 28, 150, 20).build());
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 20, 0xFFFFFFFF);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title, width / 2, 20, 0xFFFFFFFF);
    }

    private void refreshServerList() {
        minecraft.setScreen(new JoinMultiplayerScreen(lastScreen));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
