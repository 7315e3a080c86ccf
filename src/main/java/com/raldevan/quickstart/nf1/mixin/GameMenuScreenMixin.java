/*
 * Adds a small 20x20 button to the pause screen. When no server is running or starting, the button
 * opens the world selection screen, and when a running server is owned it asks to stop it. The
 * mixin takes a snapshot of three QuickStartCore flags at init and compares them on every tick. If
 * any flag differs, it removes and rebuilds the button so that its label and active state follow
 * the flags. The stop request receives the same rebuild method as its callback.
 */
package com.raldevan.quickstart.nf1.mixin;

import com.raldevan.quickstart.core.QuickStartCore;
import com.raldevan.quickstart.nf1.LegacyAdapter;
import com.raldevan.quickstart.nf1.WorldSelectScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.layouts.Layout;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PauseScreen.class)
public abstract class GameMenuScreenMixin extends Screen {
    /**
     * Snapshot of isStarting taken at the last rebuild. Together with the next two fields, it lets
     * onTick detect a change without rebuilding on every tick.
     */
    @Unique private boolean lastStartingState = false;
    @Unique private boolean lastRunningState = false;
    @Unique private boolean lastOwnerState = false;
    /**
     * The button this mixin currently has on screen, or null before the first build. It is kept so
     * a rebuild can remove it instead of stacking a duplicate.
     */
    @Unique private Button miniButton;

    protected GameMenuScreenMixin(Component title) { super(title); }

    /**
     * Runs after vanilla init, so the vanilla buttons already exist when the anchor search below
     * runs.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void onInit(CallbackInfo ci) {
        this.lastStartingState = QuickStartCore.isStarting;
        this.lastRunningState = QuickStartCore.isServerRunning;
        this.lastOwnerState = QuickStartCore.isOwner;
        addOrUpdateMiniButton();
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void onTick(CallbackInfo ci) {
        if (this.lastStartingState != QuickStartCore.isStarting
                || this.lastRunningState != QuickStartCore.isServerRunning
                || this.lastOwnerState != QuickStartCore.isOwner) {
            this.lastStartingState = QuickStartCore.isStarting;
            this.lastRunningState = QuickStartCore.isServerRunning;
            this.lastOwnerState = QuickStartCore.isOwner;
            addOrUpdateMiniButton();
        }
    }

    @Unique
    private void addOrUpdateMiniButton() {
        // Removing the old button first means repeated rebuilds leave only one mini button on
        // screen.
        if (miniButton != null) {
            removeWidget(miniButton);
            miniButton = null;
        }

        // Find Return to Game button
        List<AbstractWidget> allWidgets = new ArrayList<>();
        // Buttons can sit inside layouts, so both direct widget children and widgets nested in
        // Layout children are collected.
        for (Object element : children()) {
            if (element instanceof AbstractWidget widget) allWidgets.add(widget);
            if (element instanceof Layout layout) {
                layout.visitWidgets(allWidgets::add);
            }
        }
        AbstractWidget returnBtn = null;
        for (AbstractWidget b : allWidgets) {
            var msg = b.getMessage();
            if (msg.getContents() instanceof TranslatableContents t
                    && t.getKey().equals("menu.returnToGame")) { returnBtn = b; break; }
        }
        // Fallback when no widget carries the return-to-game key: the first Button, in children
        // order, whose top edge is above mid-height.
        if (returnBtn == null) {
            for (AbstractWidget b : allWidgets) {
                if (b instanceof Button && b.getY() < this.height / 2) { returnBtn = b; break; }
            }
        }

        int x;
        int y;
        if (returnBtn != null) {
            // Places the button 5 pixels to the right of the anchor, top-aligned; an anchor at
            // x=100 with width 204 gives x=309.
            x = returnBtn.getX() + returnBtn.getWidth() + 5;
            y = returnBtn.getY();
        } else {
            // Without an anchor it uses a fixed offset from the centre; on a 480x270 screen,
            // integer division gives x=345, y=75.
            x = this.width / 2 + 105;
            y = this.height / 4 + 8;
        }

        Button mini = Button.builder(Component.literal(QuickStartCore.miniLabel()), b -> {
            // Clicking does nothing while the server is starting, or while it is running but not
            // owned.
            if (!QuickStartCore.isServerRunning && !QuickStartCore.isStarting) {
                Minecraft.getInstance().setScreen(new WorldSelectScreen(this));
            } else if (QuickStartCore.isServerRunning && QuickStartCore.isOwner) {
                handleStopRequest();
            }
        }).bounds(x, y, 20, 20).build();
        // Enablement comes from buttonEnabled, and the handler still checks the flags itself when
        // clicked.
        mini.active = QuickStartCore.buttonEnabled();
        this.miniButton = mini;
        addRenderableWidget(mini);
    }

    @Unique
    private void handleStopRequest() {
        // 戻り先 = PauseScreen 自身 (this)
        LegacyAdapter.requestStop(this, this::addOrUpdateMiniButton);
    }
}
