/*
 * Adds a 20x20 quick-start button to the pause screen and keeps it in step with the shared
 * starting, running and owner flags in QuickStartCore. It is placed just right of the "return to
 * game" button. init records the three flags and builds the button. Each tick compares the flags
 * with those records and rebuilds only when one has changed. A click opens a world selection
 * screen when no server is running or starting, or, when the server is running and this client
 * owns it, asks ModernAdapter to stop it and passes the rebuild as the callback.
 */
package com.raldevan.quickstart.m26.mixin;

import com.raldevan.quickstart.core.QuickStartCore;
import com.raldevan.quickstart.m26.ModernAdapter;
import com.raldevan.quickstart.m26.WorldSelectScreen;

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
     * Value of QuickStartCore.isStarting when the button was last built; with the two fields below
     * it lets onTick detect a change without rebuilding every tick.
     */
    @Unique
    private boolean lastStartingState = false;
    @Unique
    private boolean lastRunningState = false;
    @Unique
    private boolean lastOwnerState = false;

    /**
     * The injected button, kept so that a rebuild can remove it before adding a new one; it is
     * null before the first build.
     */
    @Unique
    private Button miniButton;

    protected GameMenuScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void onInit(CallbackInfo ci) {
        // Seeding the snapshots before the build means the first tick sees no change and does not
        // rebuild a second time.
        lastStartingState = QuickStartCore.isStarting;
        lastRunningState = QuickStartCore.isServerRunning;
        lastOwnerState = QuickStartCore.isOwner;
        addOrUpdateMiniButton();
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void onTick(CallbackInfo ci) {
        // Any of the three flags differing from its snapshot triggers a rebuild, so the label and
        // the enabled state follow the shared state.
        if (lastStartingState != QuickStartCore.isStarting ||
                lastRunningState != QuickStartCore.isServerRunning ||
                lastOwnerState != QuickStartCore.isOwner) {

            lastStartingState = QuickStartCore.isStarting;
            lastRunningState = QuickStartCore.isServerRunning;
            lastOwnerState = QuickStartCore.isOwner;
            addOrUpdateMiniButton();
        }
    }

    @Unique
    private void addOrUpdateMiniButton() {
        // Each call adds a fresh button, so the old one must be removed first or the buttons would
        // pile up on every rebuild.
        if (miniButton != null) {
            this.removeWidget(miniButton);
            miniButton = null;
        }

        // The pause screen nests widgets in layouts, so collect them recursively
        // to locate the anchor (menu.returnToGame, or fall back to the first
        // Button in the upper half of the screen).
        List<AbstractWidget> allWidgets = new ArrayList<>();
        for (var child : this.children()) {
            if (child instanceof AbstractWidget aw) allWidgets.add(aw);
            // A layout hands over its nested widgets through visitWidgets; the collected list is
            // only read afterwards, for positions.
            if (child instanceof Layout l) l.visitWidgets(allWidgets::add);
        }

        AbstractWidget target = null;
        for (AbstractWidget widget : allWidgets) {
            Component msg = widget.getMessage();
            // Matching the translation key rather than the displayed text makes the lookup work in
            // every language.
            if (msg.getContents() instanceof TranslatableContents t && t.getKey().equals("menu.returnToGame")) {
                target = widget;
                break;
            }
        }

        if (target == null) {
            for (AbstractWidget widget : allWidgets) {
                // Fallback anchor: the first Button whose top edge lies above the vertical middle
                // of the screen.
                if (widget instanceof Button && widget.getY() < this.height / 2) {
                    target = widget;
                    break;
                }
            }
        }

        int x, y;
        if (target != null) {
            // Placed 5 pixels right of the anchor at the same top; for example, an anchor at x 100
            // with width 204 gives x 309.
            x = target.getX() + target.getWidth() + 5;
            y = target.getY();
        } else {
            // Without an anchor, a 480x270 screen gives x 240+105=345 and y 67+8=75, since the
            // division is integer division.
            x = this.width / 2 + 105;
            y = this.height / 4 + 8;
        }

        Button btn = Button.builder(Component.literal(QuickStartCore.miniLabel()), b -> {
            // While the server is starting or running, a click only acts when it is running and
            // owned; clicks by a non-owner or during startup do nothing.
            if (QuickStartCore.isServerRunning || QuickStartCore.isStarting) {
                if (QuickStartCore.isServerRunning && QuickStartCore.isOwner) {
                    this.handleStopRequest();
                }
            } else {
                Minecraft.getInstance().setScreenAndShow(new WorldSelectScreen(this));
            }
        }).bounds(x, y, 20, 20).build();
        // The enabled state is read once, at build time, so a later change only appears at the
        // next rebuild.
        btn.active = QuickStartCore.buttonEnabled();
        this.miniButton = btn;
        this.addRenderableWidget(btn);
    }

    @Unique
    private void handleStopRequest() {
        // The rebuild is handed over as the callback.
        ModernAdapter.requestStop(this, this::addOrUpdateMiniButton);
    }
}
