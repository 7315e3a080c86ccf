/*
 * Adds two buttons to the top-left corner of the multiplayer server list. One starts or stops a
 * server through QuickStart; the other toggles and saves QuickStart.skipConfirmation. Init caches
 * the flags and the selected language, then builds both buttons. Tick rebuilds them when a cached
 * value differs, and counts down to a delayed refresh() of the list after the running state
 * changes or a stop is issued. Each refresh() first runs QuickStart.forceCheckStatus through the
 * head injection.
 */
package com.raldevan.quickstart.mixin;

import com.raldevan.quickstart.QuickStart;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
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
     * These cached values let tick rebuild only when a flag or the language actually changes.
     */
    @Unique private boolean lastStartingState = false;
    @Unique private boolean lastRunningState = false;
    @Unique private boolean lastSkipState = false;
    @Unique private boolean lastOwnerState = false;
    @Unique private String lastLanguage = "";
    @Unique private Button serverButton;
    @Unique private Button skipButton;
    /**
     * The value -1 means no refresh is pending. A positive value counts down once per tick, and
     * refresh fires when it reaches 0, so 0 is never left stored.
     */
    @Unique private int delayedRefreshTicks = -1;

    /**
     * This shadows the screen's own refresh() so the countdown can reload the server list.
     */
    @Shadow public abstract void refresh();

    protected MultiplayerScreenMixin(Component title) {
        super(title);
    }

    /**
     * At HEAD, the status check runs before the list reloads, so the reload sees fresh flags.
     */
    @Inject(method = "refresh", at = @At("HEAD"))
    private void onRefresh(CallbackInfo ci) {
        QuickStart.forceCheckStatus();
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void onInit(CallbackInfo ci) {
        this.lastStartingState = QuickStart.isStarting;
        this.lastRunningState = QuickStart.isServerRunning;
        this.lastSkipState = QuickStart.skipConfirmation;
        this.lastOwnerState = QuickStart.isOwner;
        // The language is cached because both labels are translated and the button widths are
        // measured from the translated text.
        this.lastLanguage = Minecraft.getInstance().getLanguageManager().getSelected();
        addOrUpdateButtons();
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void onTick(CallbackInfo ci) {
        if (delayedRefreshTicks > 0) {
            delayedRefreshTicks--;
            // For example, a value of 10 set during one tick makes refresh run on the tenth tick
            // after it.
            if (delayedRefreshTicks == 0) {
                refresh();
                delayedRefreshTicks = -1;
            }
        }

        if (this.lastStartingState != QuickStart.isStarting
                || this.lastRunningState != QuickStart.isServerRunning
                || this.lastSkipState != QuickStart.skipConfirmation
                || this.lastOwnerState != QuickStart.isOwner) {

            // Schedule a server list refresh once the server has had time to come up or go down
            if (this.lastRunningState != QuickStart.isServerRunning) {
                // A start waits 20 ticks, twice the delay used after a stop.
                this.delayedRefreshTicks = QuickStart.isServerRunning ? 20 : 10;
            }

            this.lastStartingState = QuickStart.isStarting;
            this.lastRunningState = QuickStart.isServerRunning;
            this.lastSkipState = QuickStart.skipConfirmation;
            this.lastOwnerState = QuickStart.isOwner;
            addOrUpdateButtons();
        }

        // A language change alone rebuilds the buttons so labels and widths follow the new
        // language, but it schedules no list refresh.
        String currentLang = Minecraft.getInstance().getLanguageManager().getSelected();
        if (!this.lastLanguage.equals(currentLang)) {
            this.lastLanguage = currentLang;
            addOrUpdateButtons();
        }
    }

    @Unique
    private void addOrUpdateButtons() {
        // The old buttons are removed first so each rebuild leaves exactly one of each.
        if (serverButton != null) this.removeWidget(serverButton);
        if (skipButton != null) this.removeWidget(skipButton);

        Component label;
        if (QuickStart.isServerRunning) {
            label = QuickStart.isOwner
                    ? Component.translatable("quick_start.button.stop")
                    : Component.translatable("quick_start.button.running");
        } else {
            label = QuickStart.isStarting
                    ? Component.translatable("quick_start.button.starting")
                    : Component.translatable("quick_start.button.start");
        }

        Component skipLabel = QuickStart.skipConfirmation
                ? Component.translatable("quick_start.button.config.log_off")
                : Component.translatable("quick_start.button.config.log_on");

        // Width is the label's pixel width plus 12, with a minimum of 70; a label 80 pixels wide
        // gives 92.
        int serverWidth = Math.max(70, this.font.width(label) + 12);
        int skipWidth = Math.max(70, this.font.width(skipLabel) + 12);

        serverButton = Button.builder(label, button -> {
            if (!QuickStart.isServerRunning && !QuickStart.isStarting) {
                QuickStart.startServerProcess();
                addOrUpdateButtons();
            } else if (QuickStart.isServerRunning) {
                handleStopRequest();
            }
        }).bounds(5, 5, serverWidth, 20).build();

        serverButton.active = !QuickStart.isStarting && (!QuickStart.isServerRunning || QuickStart.isOwner);
        this.addRenderableWidget(serverButton);

        skipButton = Button.builder(skipLabel, button -> {
            // The toggle saves at once and relabels only itself. Tick then sees lastSkipState
            // differ and rebuilds both buttons, which also recomputes this button's width.
            QuickStart.skipConfirmation = !QuickStart.skipConfirmation;
            QuickStart.saveConfig();
            button.setMessage(QuickStart.skipConfirmation
                    ? Component.translatable("quick_start.button.config.log_off")
                    : Component.translatable("quick_start.button.config.log_on"));
        }).bounds(5 + serverWidth + 4, 5, skipWidth, 20).build();

        this.addRenderableWidget(skipButton);
    }

    @Unique
    private void handleStopRequest() {
        if (QuickStart.skipConfirmation) {
            QuickStart.stopServerProcess();
            // A 10-tick refresh is scheduled so the server list reloads after the stop.
            delayedRefreshTicks = 10;
            addOrUpdateButtons();
        } else {
            Minecraft.getInstance().setScreen(new ConfirmScreen(
                    confirmed -> {
                        if (confirmed) {
                            QuickStart.stopServerProcess();
                            delayedRefreshTicks = 10;
                        }
                        // The game returns to this same screen instance whether or not the stop
                        // was confirmed, and both buttons are rebuilt for the current flags.
                        Minecraft.getInstance().setScreen(this);
                        addOrUpdateButtons();
                    },
                    Component.translatable("quick_start.confirm.title"),
                    Component.translatable("quick_start.confirm.message"),
                    Component.translatable("quick_start.confirm.yes"),
                    Component.translatable("quick_start.confirm.no")
            ));
        }
    }
}
