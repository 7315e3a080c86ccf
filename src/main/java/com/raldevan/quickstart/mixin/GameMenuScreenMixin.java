/*
 * Adds a 20×20 button to the pause screen that starts or stops a server through QuickStart's
 * static flags, placed just right of the return-to-game button. After init has built the normal
 * widgets, the button is added once. Tick then compares three cached flags with QuickStart's
 * current values and rebuilds the button only when one has changed. Each rebuild removes the
 * previous button first, so only one is on screen. Stopping either happens at once or goes through
 * a confirmation screen that then returns here.
 */
package com.raldevan.quickstart.mixin;

import com.raldevan.quickstart.QuickStart;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.layouts.Layout;
import net.minecraft.client.gui.screens.ConfirmScreen;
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
     * These three fields hold the flag values seen at the last rebuild, so tick can rebuild only
     * on a change instead of every frame.
     */
    @Unique private boolean lastStartingState = false;
    @Unique private boolean lastRunningState = false;
    @Unique private boolean lastOwnerState = false;
    @Unique private Button miniButton;

    protected GameMenuScreenMixin(Component component) {
        super(component);
    }

    /**
     * Injecting at TAIL means the normal buttons already exist when the anchor button is searched
     * for.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void onInit(CallbackInfo ci) {
        this.lastStartingState = QuickStart.isStarting;
        this.lastRunningState = QuickStart.isServerRunning;
        this.lastOwnerState = QuickStart.isOwner;
        addOrUpdateMiniButton();
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void onTick(CallbackInfo ci) {
        if (this.lastStartingState != QuickStart.isStarting
                || this.lastRunningState != QuickStart.isServerRunning
                || this.lastOwnerState != QuickStart.isOwner) {
            this.lastStartingState = QuickStart.isStarting;
            this.lastRunningState = QuickStart.isServerRunning;
            this.lastOwnerState = QuickStart.isOwner;
            addOrUpdateMiniButton();
        }
    }

    @Unique
    private void addOrUpdateMiniButton() {
        // Removing the old button before adding a new one stops copies from stacking up on each
        // state change.
        if (miniButton != null) {
            removeWidget(miniButton);
            miniButton = null;
        }

        // children() can hold layouts as well as widgets, so layouts are walked with visitWidgets
        // to reach the buttons nested inside them.
        List<AbstractWidget> allWidgets = new ArrayList<>();
        for (Object child : children()) {
            if (child instanceof AbstractWidget widget) allWidgets.add(widget);
            if (child instanceof Layout layout) layout.visitWidgets(allWidgets::add);
        }

        AbstractWidget target = null;
        for (AbstractWidget widget : allWidgets) {
            Component msg = widget.getMessage();
            // The widget is matched by its translation key rather than its visible text, so the
            // match works in every language.
            if (msg.getContents() instanceof TranslatableContents t
                    && t.getKey().equals("menu.returnToGame")) {
                target = widget;
                break;
            }
        }
        // Fall back to the first button in the upper half of the screen
        if (target == null) {
            for (AbstractWidget widget : allWidgets) {
                if (widget instanceof Button
                        && widget.getY() < this.height / 2) {
                    target = widget;
                    break;
                }
            }
        }

        int x, y;
        if (target != null) {
            // The button sits 5 pixels right of the anchor, on the same row; for example, an
            // anchor at x=100 with width 204 gives x=309.
            x = target.getX() + target.getWidth() + 5;
            y = target.getY();
        } else {
            // With no anchor, the position comes from the screen size: on a 480×270 screen this
            // gives x=345 and y=75.
            x = this.width / 2 + 105;
            y = this.height / 4 + 8;
        }

        Button btn = Button.builder(
                Component.literal(getMiniLabel()),
                button -> {
                    // A click starts the server when it is idle, or stops it when it is running
                    // and owned. In every other case the click does nothing, and the active flag
                    // below also greys those cases out.
                    if (!QuickStart.isServerRunning && !QuickStart.isStarting) {
                        QuickStart.startServerProcess();
                    } else if (QuickStart.isServerRunning && QuickStart.isOwner) {
                        handleStopRequest();
                    }
                }
        ).bounds(x, y, 20, 20).build();

        // The button is enabled only when the server is not starting and is either stopped or
        // owned by this client.
        btn.active = !QuickStart.isStarting && (!QuickStart.isServerRunning || QuickStart.isOwner);
        miniButton = btn;
        this.addRenderableWidget(btn);
    }

    @Unique
    private String getMiniLabel() {
        if (QuickStart.isServerRunning) {
            // The labels are: a square to stop an owned server, a dot for a server run by someone
            // else, an ellipsis while starting, and a triangle to start.
            return QuickStart.isOwner ? "■" : "●";
        }
        return QuickStart.isStarting ? "…" : "▶";
    }

    @Unique
    private void handleStopRequest() {
        if (QuickStart.skipConfirmation) {
            QuickStart.stopServerProcess();
            // The button is rebuilt at once so the click shows a new label without waiting for
            // tick's flag comparison.
            addOrUpdateMiniButton();
        } else {
            Minecraft.getInstance().setScreen(new ConfirmScreen(
                    confirmed -> {
                        if (confirmed) QuickStart.stopServerProcess();
                        // Whether or not the stop was confirmed, the game returns to this same
                        // pause screen instance and the button is rebuilt for the current flags.
                        Minecraft.getInstance().setScreen(this);
                        addOrUpdateMiniButton();
                    },
                    Component.translatable("quick_start.confirm.title"),
                    Component.translatable("quick_start.confirm.message"),
                    Component.translatable("quick_start.confirm.yes"),
                    Component.translatable("quick_start.confirm.no")
            ));
        }
    }
}
