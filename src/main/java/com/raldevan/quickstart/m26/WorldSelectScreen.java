/*
 * Lets the player choose the world the local server will run, add names for worlds not generated
 * yet, lock worlds, and delete them after a countdown, then start the server. init loads the list
 * once per screen instance. rebuild recreates every widget from worlds, selected, page and
 * pendingInput, and each button handler changes those fields and then calls rebuild. tick polls
 * the delete countdown and drops the row once deletion completes, and rendering draws the
 * countdown gauge beside that row. Launching writes the selected name as the level name when it
 * differs, returns to the parent screen and starts the server process.
 */
package com.raldevan.quickstart.m26;

import com.raldevan.quickstart.core.DeleteCountdown;
import com.raldevan.quickstart.core.IconFont;
import com.raldevan.quickstart.core.QuickStartCore;
import com.raldevan.quickstart.core.WorldConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * World picker: six worlds per page, each with lock and delete buttons, plus a field to add a new world
 * and a button to launch the selected one.
 */
public class WorldSelectScreen extends Screen {

    private static final int WORLDS_PER_PAGE = 6;
    /**
     * Rows are 22 pixels apart and their buttons are 20 pixels tall, leaving a 2 pixel gap; row n
     * of a page sits at LIST_TOP + n * 22, so the sixth row is at 146.
     */
    private static final int ROW_HEIGHT = 22;
    private static final int LIST_TOP = 36;
    /** Gauge sits just right of the row's delete button. */
    private static final int GAUGE_X = 101;
    private static final int GAUGE_WIDTH = 5;

    private final Screen parent;
    /** Grows as named worlds are added for a first run. */
    private final List<String> worlds = new ArrayList<>();
    /**
     * Null when no world is selected, which disables the launch button.
     */
    private String selected;
    private boolean initialized = false;
    private int page = 0;
    /**
     * Holds the typed name across rebuilds, since clearWidgets throws away the old EditBox.
     */
    private String pendingInput = "";
    /**
     * This uses the shared ACTIVE instance instead of a new one, so each reset here also clears
     * any countdown that instance holds.
     */
    private final DeleteCountdown countdown = DeleteCountdown.ACTIVE;

    private EditBox nameField;

    /** Font asset of the icon glyphs. */
    private static final Style ICON_FONT =
            Style.EMPTY.withFont(new FontDescription.Resource(
                    Identifier.fromNamespaceAndPath("quick_start", "icons")));

    private static Component icon(String glyph) {
        return Component.literal(glyph).setStyle(ICON_FONT);
    }

    private static final Component LOCKED_ICON = icon(IconFont.LOCKED);
    private static final Component UNLOCKED_ICON = icon(IconFont.UNLOCKED);
    private static final Component TRASH_ICON = icon(IconFont.TRASH);

    private static final Component NEW_LABEL = Component.translatable("quick_start.world.new_label");
    private static final Component EMPTY_MESSAGE = Component.translatable("quick_start.world.empty");

    public WorldSelectScreen(Screen parent) {
        super(Component.translatable("quick_start.world.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init runs again whenever the screen is resized, and this flag keeps the list and
        // selection from being reloaded, so names added this session survive a resize.
        if (!initialized) {
            initialized = true;
            worlds.addAll(WorldConfig.listWorlds());
            String level = WorldConfig.getLevelName();
            // The configured level name is placed first when its folder exists but it is not
            // listed. Selection then prefers the level name, falls back to the first world, and is
            // null for an empty list.
            if (!worlds.contains(level) && WorldConfig.worldFolderExists(level)) {
                worlds.add(0, level);
            }
            selected = worlds.contains(level) ? level : (worlds.isEmpty() ? null : worlds.get(0));
        }
        rebuild();
    }

    private void rebuild() {
        // On the first build nameField is still null, so the field starts from the empty
        // pendingInput.
        if (nameField != null) pendingInput = nameField.getValue();
        clearWidgets();
        int centerX = this.width / 2;

        int maxPage = getMaxPage();
        // Pulls the page back after removals. For example, with 7 worlds on page 1, deleting one
        // leaves 6, maxPage becomes 0, and page becomes 0.
        if (page > maxPage) page = maxPage;
        int start = page * WORLDS_PER_PAGE;
        int end = Math.min(worlds.size(), start + WORLDS_PER_PAGE);

        for (int i = start; i < end; i++) {
            String world = worlds.get(i);
            boolean isSelected = world.equals(selected);
            // A name without a generated folder is shown through the pending translation, so it is
            // marked as not yet created.
            boolean generated = WorldConfig.isWorldFolder(world);
            boolean locked = QuickStartCore.isWorldLocked(world);

            int rowY = LIST_TOP + (i - start) * ROW_HEIGHT;
            Component label = generated
                    ? Component.literal(world)
                    : Component.translatable("quick_start.world.pending", world);
            if (isSelected) label = Component.literal("▶ ").append(label);

            Button btn = Button.builder(label, b -> {
                        selected = world;
                        countdown.reset();
                        rebuild();
                    })
                    .bounds(centerX - 100, rowY, 156, 20)
                    .build();
            // The selected row's button is disabled, so it cannot be chosen again.
            btn.active = !isSelected;
            addRenderableWidget(btn);

            addRenderableWidget(Button.builder(locked ? LOCKED_ICON : UNLOCKED_ICON,
                            b -> toggleLock(world))
                    .bounds(centerX + 58, rowY, 20, 20)
                    .build());
            Button delete = Button.builder(TRASH_ICON, b -> requestDelete(world))
                    .bounds(centerX + 80, rowY, 20, 20)
                    .build();
            // Whether a row may be removed is decided by WorldConfig.canRemoveRow, not by the lock
            // state shown here.
            delete.active = WorldConfig.canRemoveRow(world);
            addRenderableWidget(delete);
        }

        if (maxPage > 0) {
            // Paging buttons appear only with more than six worlds. Each page change resets the
            // countdown, because the gauge only draws for the visible page.
            int pageY = 92;
            Button prev = Button.builder(Component.literal("<"), b -> {
                page--;
                countdown.reset();
                rebuild();
            }).bounds(centerX - 130, pageY, 20, 20).build();
            prev.active = page > 0;
            addRenderableWidget(prev);

            Button next = Button.builder(Component.literal(">"), b -> {
                page++;
                countdown.reset();
                rebuild();
            }).bounds(centerX + 110, pageY, 20, 20).build();
            next.active = page < maxPage;
            addRenderableWidget(next);
        }

        // Input row: name for a new world, and the button that brings it onto the list.
        nameField = new EditBox(this.font, centerX - 100, height - 58, 140, 20, NEW_LABEL);
        nameField.setMaxLength(48);
        nameField.setValue(pendingInput);
        addRenderableWidget(nameField);
        addRenderableWidget(Button.builder(Component.translatable("quick_start.world.add"),
                        b -> addNewWorld())
                .bounds(centerX + 44, height - 58, 56, 20).build());

        Button launchButton = Button.builder(
                        Component.translatable("quick_start.world.launch"),
                        b -> launch())
                .bounds(centerX - 100, height - 32, 120, 20).build();
        launchButton.active = selected != null;
        addRenderableWidget(launchButton);

        addRenderableWidget(Button.builder(Component.translatable("quick_start.world.cancel"),
                        b -> onClose())
                .bounds(centerX + 24, height - 32, 76, 20).build());
    }

    private int getMaxPage() {
        // Integer division gives the last page index: 6 worlds give 5/6 = 0 and 7 give 1. With 0
        // worlds, -1/6 truncates to 0, and max keeps it at 0.
        return Math.max(0, (worlds.size() - 1) / WORLDS_PER_PAGE);
    }

    /**
     * Reserve a folder for the typed name and put it onto the list as the selected world,
     * moving to the last page when it is new.
     */
    private void addNewWorld() {
        String name = nameField.getValue().trim();
        if (name.isEmpty()) return;
        // An unusable reservation is logged and the typed text stays in the field so it can be
        // corrected.
        WorldConfig.Reservation result = WorldConfig.reserveWorldFolder(name);
        if (!result.isUsable()) {
            QuickStartCore.LOGGER.warn("[QuickStart] '{}' was not added: {}", name, result);
            return;
        }
        // A name already on the list is simply selected, and the page stays as it is; a new name
        // goes last, so the seventh world moves the view to page 1.
        if (!worlds.contains(name)) {
            worlds.add(name);
            page = (worlds.size() - 1) / WORLDS_PER_PAGE;
        }
        selected = name;
        countdown.reset();
        pendingInput = "";
        nameField.setValue("");
        rebuild();
    }

    private void toggleLock(String world) {
        QuickStartCore.setWorldLocked(world, !QuickStartCore.isWorldLocked(world));
        countdown.reset();
        rebuild();
    }

    /**
     * A row without a world folder is dropped at once; otherwise a click starts the delete countdown,
     * and a click on the row already counting down cancels it.
     */
    private void requestDelete(String world) {
        // A row with no folder is removed without a countdown. repointLevelName may return another
        // name, which then becomes the selection.
        if (!WorldConfig.worldFolderExists(world)) {
            String moved = WorldConfig.repointLevelName(world);
            countdown.reset();
            dropFromList(world);
            if (moved != null) selected = moved;
            rebuild();
            return;
        }
        // A second click on the row counting down cancels it. A click on a different row restarts
        // the countdown for that row, because reset runs before start.
        boolean cancelling = countdown.isBusy(world);
        countdown.reset();
        if (!cancelling) countdown.start(world);
        rebuild();
    }

    /** Draws the countdown gauge beside the row being deleted, when that row is on this page. */
    private void drawCountdownGauge(GuiGraphicsExtractor graphics) {
        String pending = countdown.world();
        if (pending == null) return;
        int index = worlds.indexOf(pending);
        int start = page * WORLDS_PER_PAGE;
        // The gauge draws only when the pending row is on this page. A name no longer in the list
        // gives indexOf -1, which is below start, so nothing is drawn.
        if (index < start || index >= start + WORLDS_PER_PAGE) return;

        int x = this.width / 2 + GAUGE_X;
        int top = LIST_TOP + (index - start) * ROW_HEIGHT;
        int bottom = top + 20;
        float remaining = countdown.remainingFraction();

        graphics.fill(x, top, x + GAUGE_WIDTH, bottom, DeleteCountdown.GAUGE_TRACK_COLOR);
        // The coloured bar is drawn inside a 1 pixel border of the track, and its height comes
        // from the 20 pixel row and the remaining fraction.
        int filled = DeleteCountdown.gaugeFill(bottom - top, remaining);
        graphics.fill(x + 1, bottom - 1 - filled, x + GAUGE_WIDTH - 1, bottom - 1,
                DeleteCountdown.gaugeColor(remaining));
    }

    private void dropFromList(String world) {
        worlds.remove(world);
        // Removing the selected world moves the selection to the first remaining world, or to null
        // when none is left.
        if (world.equals(selected)) selected = worlds.isEmpty() ? null : worlds.get(0);
    }

    private void launch() {
        if (selected == null) return;
        WorldConfig.LaunchCheck check = WorldConfig.checkLaunch(selected);
        if (!check.isUsable()) {
            QuickStartCore.LOGGER.warn("[QuickStart] Not starting '{}': {}", selected, check);
            return;
        }
        // The level name is written only when it differs from the selection, and a failed write
        // aborts the launch before the server starts.
        if (!selected.equals(WorldConfig.getLevelName())
                && !WorldConfig.setLevelName(selected)) {
            QuickStartCore.LOGGER.error("[QuickStart] level-name could not be written; not starting");
            return;
        }
        // The parent screen is shown before the server process starts.
        minecraft.setScreenAndShow(parent);
        QuickStartCore.startServerProcess();
    }

    @Override
    public void tick() {
        super.tick();
        DeleteCountdown.State state = countdown.poll();
        // Both DONE and FAILED end the countdown and trigger a rebuild, but only DONE removes the
        // row and applies the moved-to selection.
        if (state == DeleteCountdown.State.DONE || state == DeleteCountdown.State.FAILED) {
            String finished = countdown.finishedWorld();
            String moved = countdown.movedTo();
            countdown.reset();
            if (state == DeleteCountdown.State.DONE && finished != null) {
                dropFromList(finished);
                if (moved != null) selected = moved;
            }
            rebuild();
        }
    }

    /** Enter or keypad Enter in the focused name field adds the world. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Other keys go to the default handling.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && nameField != null && nameField.isFocused()) {
            addNewWorld();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The dim backdrop is painted first so the widgets draw over it, and the gauge is drawn
        // after the widgets so it sits on top.
        graphics.fill(0, 0, this.width, this.height, 0xCC101018);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        drawCountdownGauge(graphics);

        int centerX = this.width / 2;

        if (worlds.isEmpty()) {
            graphics.centeredText(this.font, EMPTY_MESSAGE, centerX, 98, 0xFFA0A0A0);
        }
    }

    @Override
    public void onClose() {
        // Closing returns to the parent without launching or writing the level name.
        minecraft.setScreenAndShow(parent);
    }
}
