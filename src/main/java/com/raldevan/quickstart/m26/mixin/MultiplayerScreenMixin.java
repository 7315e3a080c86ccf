/*
 * Adds a server control button and a skip-confirmation toggle at the top left of the multiplayer
 * server list. While DeleteCountdown.ACTIVE is counting, it also draws a countdown gauge at the
 * top right. Every list refresh first calls QuickStartCore.forceCheckStatus. init records the
 * shared flags, the last server exit time and the selected language. Each tick compares these with
 * their records, rebuilds the buttons when one differs, and schedules a delayed list refresh after
 * the running state flips or a new exit time appears.
 */
package com.raldevan.quickstart.m26.mixin;

import com.raldevan.quickstart.core.DeleteCountdown;
import com.raldevan.quickstart.core.QuickStartCore;
import com.raldevan.quickstart.m26.ModernAdapter;
import com.raldevan.quickstart.m26.WorldSelectScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(JoinMultiplayerScreen.class)
public abstract class MultiplayerScreenMixin extends Screen {

    /**
     * Shadowing lets the mixin call the screen's own private refresh; this body is never run.
     */
    @Shadow private void refreshServerList() { throw new AssertionError(); }

    @Unique private boolean lastStartingState = false;
    @Unique private boolean lastRunningState = false;
    @Unique private boolean lastSkipState = false;
    @Unique private boolean lastOwnerState = false;
    @Unique private String lastLanguage = "";
    /**
     * Last QuickStartCore.lastServerExitTime seen; when it changes, a list refresh is scheduled.
     */
    @Unique private long lastSeenServerExit = 0;

    @Unique private Button serverButton;
    @Unique private Button skipButton;
    /**
     * Ticks left until a scheduled list refresh; zero means no refresh is pending.
     */
    @Unique private int delayedRefreshTicks = 0;

    protected MultiplayerScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "refreshServerList", at = @At("HEAD"))
    private void onRefresh(CallbackInfo ci) {
        // Injected at HEAD so that the status check is requested before the list reloads.
        QuickStartCore.forceCheckStatus();
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void onInit(CallbackInfo ci) {
        lastStartingState = QuickStartCore.isStarting;
        lastRunningState = QuickStartCore.isServerRunning;
        lastSkipState = QuickStartCore.skipConfirmation;
        lastOwnerState = QuickStartCore.isOwner;
        lastSeenServerExit = QuickStartCore.lastServerExitTime;
        // The language is tracked because both button widths are measured from the translated
        // labels.
        lastLanguage = Minecraft.getInstance().getLanguageManager().getSelected();
        addOrUpdateButtons();
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void onTick(CallbackInfo ci) {
        // A count set during tick N reaches zero and refreshes at tick N+10 for a value of 10.
        // Setting it again overwrites a pending count, so a new event delays the refresh instead
        // of queuing a second one.
        if (delayedRefreshTicks > 0) {
            delayedRefreshTicks--;
            if (delayedRefreshTicks == 0) {
                this.refreshServerList();
            }
        }

        if (lastSeenServerExit != QuickStartCore.lastServerExitTime) {
            lastSeenServerExit = QuickStartCore.lastServerExitTime;
            delayedRefreshTicks = 10;
        }

        if (lastStartingState != QuickStartCore.isStarting ||
                lastRunningState != QuickStartCore.isServerRunning ||
                lastSkipState != QuickStartCore.skipConfirmation ||
                lastOwnerState != QuickStartCore.isOwner) {

            if (lastRunningState != QuickStartCore.isServerRunning) {
                // The list is refreshed 20 ticks after the server comes up and 10 ticks after it
                // goes down.
                delayedRefreshTicks = QuickStartCore.isServerRunning ? 20 : 10;
            }

            lastStartingState = QuickStartCore.isStarting;
            lastRunningState = QuickStartCore.isServerRunning;
            lastSkipState = QuickStartCore.skipConfirmation;
            lastOwnerState = QuickStartCore.isOwner;
            addOrUpdateButtons();
        }

        // The language is checked apart from the flags, because it changes the label widths but
        // none of the state.
        String currentLang = Minecraft.getInstance().getLanguageManager().getSelected();
        if (!lastLanguage.equals(currentLang)) {
            lastLanguage = currentLang;
            addOrUpdateButtons();
        }
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void onExtractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        var countdown = DeleteCountdown.ACTIVE;
        if (!countdown.isCounting()) return;

        // The bar is 80x8 pixels with a 5-pixel margin from the top and right edges; on a 480-wide
        // screen it spans x 395 to 475 and y 5 to 13.
        int barW = 80, barH = 8;
        int right = this.width - 5;
        int top = 5;
        int bottom = top + barH;
        float remaining = countdown.remainingFraction();

        graphics.fill(right - barW, top, right, bottom, DeleteCountdown.GAUGE_TRACK_COLOR);
        // The fill is right-aligned inside a 1-pixel border, grows leftwards from right-1 by the
        // width gaugeFill gives, and takes its color from the remaining fraction.
        int fillW = DeleteCountdown.gaugeFill(barW, remaining);
        graphics.fill(right - 1 - fillW, top + 1, right - 1, bottom - 1, DeleteCountdown.gaugeColor(remaining));
    }

    @Unique
    private void addOrUpdateButtons() {
        // Both old buttons are removed before new ones are created, because the fields are
        // overwritten below.
        if (serverButton != null) this.removeWidget(serverButton);
        if (skipButton != null) this.removeWidget(skipButton);

        Component label = Component.translatable(QuickStartCore.serverButtonKey());
        Component skipLabel = Component.translatable(QuickStartCore.skipButtonKey());

        // Width is the label width plus 12 pixels of padding, but never under 70; an 80-pixel
        // label gives 92.
        int serverW = Math.max(70, this.font.width(label) + 12);
        int skipW = Math.max(70, this.font.width(skipLabel) + 12);

        this.serverButton = Button.builder(label, b -> {
            if (QuickStartCore.isServerRunning || QuickStartCore.isStarting) {
                // Unlike the pause screen button, a stop is requested here without checking
                // ownership.
                if (QuickStartCore.isServerRunning) this.handleStopRequest();
            } else {
                Minecraft.getInstance().setScreenAndShow(new WorldSelectScreen(this));
            }
        }).bounds(5, 5, serverW, 20).build();
        serverButton.active = QuickStartCore.buttonEnabled();
        this.addRenderableWidget(serverButton);

        this.skipButton = Button.builder(skipLabel, b -> {
            QuickStartCore.toggleSkipConfirmation();
            // Rebuilding at once updates the toggle label on the same click.
            addOrUpdateButtons();
        }).bounds(5 + serverW + 4, 5, skipW, 20).build();
        this.addRenderableWidget(skipButton);
    }

    @Unique
    private void handleStopRequest() {
        // The rebuild method is handed over as the callback, so ModernAdapter can refresh these
        // buttons.
        ModernAdapter.requestStop(this, this::addOrUpdateButtons);
    }
}
