/*
 * Adds a server start/stop button and a skip-confirmation toggle to the top-left of the
 * multiplayer server list. While DeleteCountdown.ACTIVE is counting, it also draws a countdown
 * gauge at the top-right. At init it takes a snapshot of core flags, the server-exit timestamp and
 * the selected language, and each tick rebuilds both buttons when any of them changes. A tick
 * counter delays refreshServerList after a server exit or a running-state change. Every refresh,
 * vanilla or delayed, first forces a status check.
 */
package com.raldevan.quickstart.nf1.mixin;

import com.raldevan.quickstart.core.DeleteCountdown;
import com.raldevan.quickstart.core.QuickStartCore;
import com.raldevan.quickstart.nf1.LegacyAdapter;
import com.raldevan.quickstart.nf1.WorldSelectScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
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
     * Shadow stub bound to the screen's own private refresh method; this body is never executed.
     */
    @Shadow private void refreshServerList() { throw new AssertionError(); }

    @Unique private boolean lastStartingState = false;
    @Unique private boolean lastRunningState = false;
    @Unique private boolean lastSkipState = false;
    @Unique private boolean lastOwnerState = false;
    @Unique private String lastLanguage = "";
    /**
     * Only a change in this value matters, not its size: any difference from lastServerExitTime
     * counts as a new exit.
     */
    @Unique private long lastSeenServerExit = 0;
    @Unique private Button serverButton;
    @Unique private Button skipButton;
    /**
     * Ticks left before a list refresh, where 0 means none is pending; a new assignment replaces a
     * pending count rather than adding to it.
     */
    @Unique private int delayedRefreshTicks = 0;

    protected MultiplayerScreenMixin(Component title) { super(title); }

    /**
     * Injected at HEAD so the status is re-read before vanilla reloads the list.
     */
    @Inject(method = "refreshServerList", at = @At("HEAD"))
    private void onRefresh(CallbackInfo ci) {
        QuickStartCore.forceCheckStatus();
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void onInit(CallbackInfo ci) {
        this.lastStartingState = QuickStartCore.isStarting;
        this.lastRunningState = QuickStartCore.isServerRunning;
        this.lastSkipState = QuickStartCore.skipConfirmation;
        this.lastOwnerState = QuickStartCore.isOwner;
        this.lastSeenServerExit = QuickStartCore.lastServerExitTime;
        this.lastLanguage = Minecraft.getInstance().getLanguageManager().getSelected();
        addOrUpdateButtons();
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void onTick(CallbackInfo ci) {
        // Decrement happens before the zero check, so a value of 10 set on one tick triggers the
        // refresh exactly ten ticks later.
        if (delayedRefreshTicks > 0) {
            delayedRefreshTicks--;
            if (delayedRefreshTicks == 0) this.refreshServerList();
        }

        // サーバー終了を検知したら自動更新
        if (this.lastSeenServerExit != QuickStartCore.lastServerExitTime) {
            this.lastSeenServerExit = QuickStartCore.lastServerExitTime;
            this.delayedRefreshTicks = 10; // 0.5秒後にリスト更新
        }

        // ステータスが変化したらボタンを更新
        if (this.lastStartingState != QuickStartCore.isStarting
                || this.lastRunningState != QuickStartCore.isServerRunning
                || this.lastSkipState != QuickStartCore.skipConfirmation
                || this.lastOwnerState != QuickStartCore.isOwner) {
            
            // 起動完了（または停止完了）の直後はリスト反映まで少し待つ
            if (this.lastRunningState != QuickStartCore.isServerRunning) {
                // This comes after the exit check, so if both happen in the same tick, this delay
                // wins.
                this.delayedRefreshTicks = QuickStartCore.isServerRunning ? 20 : 10; // 起動時は1秒、停止時は0.5秒待機
            }

            this.lastStartingState = QuickStartCore.isStarting;
            this.lastRunningState = QuickStartCore.isServerRunning;
            this.lastSkipState = QuickStartCore.skipConfirmation;
            this.lastOwnerState = QuickStartCore.isOwner;
            addOrUpdateButtons();
        }

        // 言語が変化したらUIをリロード
        String currentLang = Minecraft.getInstance().getLanguageManager().getSelected();
        // Labels are translation keys and button widths depend on rendered text, so a language
        // switch needs a full rebuild.
        if (!this.lastLanguage.equals(currentLang)) {
            this.lastLanguage = currentLang;
            addOrUpdateButtons();
        }
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void onRender(GuiGraphics g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        DeleteCountdown cd = DeleteCountdown.ACTIVE;
        if (!cd.isCounting()) return;
        // An 80x8 bar 5 pixels from the top and right edges; at width 480, barX is 395.
        int barW = 80, barX = this.width - barW - 5, barY = 5, barH = 8;
        float fraction = cd.remainingFraction();
        g.fill(barX, barY, barX + barW, barY + barH, DeleteCountdown.GAUGE_TRACK_COLOR);
        int fillW = DeleteCountdown.gaugeFill(barW, fraction);
        // The gauge fills from the right edge
        g.fill(barX + barW - 1 - fillW, barY + 1, barX + barW - 1, barY + barH - 1, DeleteCountdown.gaugeColor(fraction));
    }

    @Unique
    private void addOrUpdateButtons() {
        // The old buttons are removed before new ones are built, so rebuilds never duplicate them.
        if (serverButton != null) removeWidget(serverButton);
        if (skipButton != null) removeWidget(skipButton);

        Component label = Component.translatable(QuickStartCore.serverButtonKey());
        Component skipLabel = Component.translatable(QuickStartCore.skipButtonKey());

        // Each width is text width plus 12 pixels of padding, with a minimum of 70; 80-pixel text
        // gives 92.
        int serverWidth = Math.max(70, this.font.width(label) + 12);
        int skipWidth = Math.max(70, this.font.width(skipLabel) + 12);

        serverButton = Button.builder(label, b -> {
            if (!QuickStartCore.isServerRunning && !QuickStartCore.isStarting) {
                Minecraft.getInstance().setScreen(new WorldSelectScreen(this));
            } else if (QuickStartCore.isServerRunning) {
                handleStopRequest();
            }
        }).bounds(5, 5, serverWidth, 20).build();
        serverButton.active = QuickStartCore.buttonEnabled();
        addRenderableWidget(serverButton);

        skipButton = Button.builder(skipLabel, b -> {
            QuickStartCore.toggleSkipConfirmation();
            // Rebuilding right away shows the new skip label without waiting for the tick check.
            addOrUpdateButtons();
        }).bounds(5 + serverWidth + 4, 5, skipWidth, 20).build();
        addRenderableWidget(skipButton);
    }

    @Unique
    private void handleStopRequest() {
        // Passes the rebuild as a callback so both buttons reflect the state after the stop
        // request.
        LegacyAdapter.requestStop(this, this::addOrUpdateButtons);
    }
}
