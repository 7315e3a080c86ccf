/*
 * Screen for choosing, adding, locking and deleting worlds before starting the local server
 * process. The list is paged six rows at a time, and rebuild() discards and recreates every widget
 * from the fields worlds, selected, page and pendingInput, so each action changes those fields and
 * then calls rebuild(). Deletion goes through the shared DeleteCountdown: a trash press starts or
 * cancels it, tick() polls it and applies the finished result, and render() draws its remaining
 * time as a gauge beside the row. tick() also watches the Enter key so pressing it in the name
 * field adds a world.
 */
package com.raldevan.quickstart.nf1;

import com.mojang.blaze3d.platform.Window;
import com.raldevan.quickstart.core.DeleteCountdown;
import com.raldevan.quickstart.core.IconFont;
import com.raldevan.quickstart.core.QuickStartCore;
import com.raldevan.quickstart.core.WorldConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.lwjgl.glfw.GLFW;

public class WorldSelectScreen extends Screen {

    private static final int WORLDS_PER_PAGE = 6;
    private static final int ROW_HEIGHT = 22;
    private static final int LIST_TOP = 36;
    /**
     * The gauge sits one pixel right of the trash button, which spans centerX + 80 to centerX +
     * 100.
     */
    private static final int GAUGE_X = 101;
    private static final int GAUGE_WIDTH = 5;

    private final Screen parent;
    private final List<String> worlds = new ArrayList<>();
    private String selected;
    private boolean initialized = false;
    private int page = 0;
    /**
     * Text of the name field carried across rebuilds, since rebuild() replaces the field with a
     * new instance.
     */
    private String pendingInput = "";

    private final DeleteCountdown countdown = DeleteCountdown.ACTIVE;

    private EditBox nameField;
    /**
     * Enter state from the previous tick, used to act only on the press edge.
     */
    private boolean enterWasDown = false;

    // Style carrying the mod's icon font; plain style if the font cannot be applied.
    private static final Style ICON_FONT = iconFont();

    /**
     * IconFont.withFont returns an untyped value; anything that is not a Style falls back to the
     * plain style.
     */
    private static Style iconFont() {
        Object styled = IconFont.withFont(Style.EMPTY, iconFontId());
        return styled instanceof Style s ? s : Style.EMPTY;
    }

    /** The font's id, as this version's identifier type (ResourceLocation or Identifier). */
    private static Object iconFontId() {
        // The first class name that loads is used; when neither exists a warning is logged and
        // null is returned.
        for (String name : new String[]{
                "net.minecraft.resources.ResourceLocation", "net.minecraft.resources.Identifier"}) {
            try {
                return IconFont.identifier(Class.forName(name), "quick_start", "icons");
            } catch (ClassNotFoundException ignored) {
            }
        }
        QuickStartCore.LOGGER.warn("[QuickStart] neither ResourceLocation nor Identifier was found");
        return null;
    }

    private static Component icon(String glyph) {
        return Component.literal(glyph).setStyle(ICON_FONT);
    }

    /**
     * These rely on ICON_FONT already being set, so it has to stay declared above them: static
     * fields initialize in textual order.
     */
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
        // init() can run again on the same screen, for example after a resize; the guard keeps the
        // list and selection from being loaded twice while widgets are still laid out anew.
        if (!initialized) {
            initialized = true;
            worlds.addAll(WorldConfig.listWorlds());
            String level = WorldConfig.getLevelName();
            // The configured level is put first when its folder exists but the world listing left
            // it out. The selection then prefers that level, else the first world, else null,
            // which disables Launch.
            if (!worlds.contains(level) && WorldConfig.worldFolderExists(level)) worlds.add(0, level);
            selected = worlds.contains(level) ? level : (worlds.isEmpty() ? null : worlds.get(0));
        }
        rebuild();
    }

    private void rebuild() {
        if (nameField != null) pendingInput = nameField.getValue();
        clearWidgets();
        int centerX = this.width / 2;

        int maxPage = getMaxPage();
        // Clamps the page after removals; for example deleting the only world on page 1 of 7
        // leaves 6 worlds, maxPage 0, so page drops to 0.
        if (page > maxPage) page = maxPage;

        int start = page * WORLDS_PER_PAGE;
        int end = Math.min(worlds.size(), start + WORLDS_PER_PAGE);

        for (int i = start; i < end; i++) {
            String world = worlds.get(i);
            boolean isSelected = world.equals(selected);
            boolean generated = WorldConfig.isWorldFolder(world);
            boolean locked = QuickStartCore.isWorldLocked(world);
            // Rows are 22 pixels apart for 20-pixel buttons; the third row on a page sits at 36 +
            // 2 × 22 = 80.
            int rowY = LIST_TOP + (i - start) * ROW_HEIGHT;

            // Names without a generated world folder get the pending label instead of the bare
            // name.
            Component label = generated
                    ? Component.literal(world)
                    : Component.translatable("quick_start.world.pending", world);
            if (isSelected) label = Component.literal("▶ ").append(label);
            Button btn = Button.builder(label, b -> {
                // Changing the selection resets any running delete countdown.
                selected = world; countdown.reset(); rebuild();
            }).bounds(centerX - 100, rowY, 156, 20).build();
            // The selected row's button is disabled since choosing it again would change nothing.
            btn.active = !isSelected;
            addRenderableWidget(btn);

            addRenderableWidget(Button.builder(locked ? LOCKED_ICON : UNLOCKED_ICON,
                            b -> toggleLock(world))
                    .bounds(centerX + 58, rowY, 20, 20).build());

            Button delete = Button.builder(TRASH_ICON,
                            b -> requestDelete(world))
                    .bounds(centerX + 80, rowY, 20, 20).build();
            delete.active = WorldConfig.canRemoveRow(world);
            addRenderableWidget(delete);
        }

        // Paging buttons appear only when there is more than one page.
        if (maxPage > 0) {
            int pageY = 92;
            Button prev = Button.builder(Component.literal("<"), b -> {
                page--; countdown.reset(); rebuild();
            }).bounds(centerX - 130, pageY, 20, 20).build();
            prev.active = page > 0;
            addRenderableWidget(prev);

            Button next = Button.builder(Component.literal(">"), b -> {
                page++; countdown.reset(); rebuild();
            }).bounds(centerX + 110, pageY, 20, 20).build();
            next.active = page < maxPage;
            addRenderableWidget(next);
        }

        // A new field is created on every rebuild, so its text is restored from pendingInput
        // captured at the top of rebuild().
        nameField = new EditBox(this.font, centerX - 100, this.height - 58, 140, 20, NEW_LABEL);
        nameField.setMaxLength(48);
        nameField.setValue(pendingInput);
        addRenderableWidget(nameField);

        addRenderableWidget(Button.builder(Component.translatable("quick_start.world.add"), b -> addNewWorld())
                .bounds(centerX + 44, this.height - 58, 56, 20).build());

        Button launchButton = Button.builder(Component.translatable("quick_start.world.launch"), b -> launch())
                .bounds(centerX - 100, this.height - 32, 120, 20).build();
        launchButton.active = selected != null;
        addRenderableWidget(launchButton);

        addRenderableWidget(Button.builder(Component.translatable("quick_start.world.cancel"), b -> onClose())
                .bounds(centerX + 24, this.height - 32, 76, 20).build());
    }

    private int getMaxPage() {
        // Integer division gives the last page index: 6 worlds give 5/6 = 0, 7 give 6/6 = 1; with
        // no worlds, -1/6 truncates to 0 and max keeps it at 0.
        return Math.max(0, (worlds.size() - 1) / WORLDS_PER_PAGE);
    }

    private void addNewWorld() {
        String name = nameField.getValue().trim();
        if (name.isEmpty()) return;
        // Folder reservation decides whether the name is accepted; a refused name leaves the field
        // text untouched.
        WorldConfig.Reservation result = WorldConfig.reserveWorldFolder(name);
        if (!result.isUsable()) {
            QuickStartCore.LOGGER.warn("[QuickStart] '{}' was not added: {}", name, result);
            return;
        }
        // A new name jumps to the last page so it is visible, for example the seventh world moves
        // to page 6/6 = 1; an existing name is just selected.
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

    private void requestDelete(String world) {
        // A row with no world folder has nothing on disk to delete, so it is dropped at once;
        // repointLevelName may return another world, which then becomes the selection.
        if (!WorldConfig.worldFolderExists(world)) {
            String moved = WorldConfig.repointLevelName(world);
            countdown.reset();
            dropFromList(world);
            if (moved != null) selected = moved;
            rebuild();
            return;
        }
        // A second press on the world already counting down cancels it; pressing another row's
        // trash abandons the old countdown and starts a new one, because reset always runs first.
        boolean cancelling = countdown.isBusy(world);
        countdown.reset();
        if (!cancelling) countdown.start(world);
        rebuild();
    }

    private void drawCountdownGauge(GuiGraphics g) {
        String pending = countdown.world();
        if (pending == null) return;
        int index = worlds.indexOf(pending);
        int start = page * WORLDS_PER_PAGE;
        // No gauge when the pending world is on another page or absent from the list, since an
        // indexOf of -1 is below any start.
        if (index < start || index >= start + WORLDS_PER_PAGE) return;

        int x = this.width / 2 + GAUGE_X;
        int top = LIST_TOP + (index - start) * ROW_HEIGHT;
        int bottom = top + 20;
        float remaining = countdown.remainingFraction();

        g.fill(x, top, x + GAUGE_WIDTH, bottom, 0xFF202020);
        int filled = DeleteCountdown.gaugeFill(bottom - top, remaining);
        // The dark 5×20 frame is filled from the bottom up inside a one-pixel border, with height
        // and colour taken from the remaining fraction.
        g.fill(x + 1, bottom - 1 - filled, x + GAUGE_WIDTH - 1, bottom - 1, DeleteCountdown.gaugeColor(remaining));
    }

    private void dropFromList(String world) {
        worlds.remove(world);
        if (world.equals(selected)) {
            // Removing the selected world falls back to the first remaining one, or null when the
            // list empties.
            selected = worlds.isEmpty() ? null : worlds.get(0);
        }
    }

    /** The screen is closed only after the launch check has passed. */
    private void launch() {
        if (selected == null) return;
        WorldConfig.LaunchCheck check = WorldConfig.checkLaunch(selected);
        if (!check.isUsable()) {
            QuickStartCore.LOGGER.warn("[QuickStart] Not starting '{}': {}", selected, check);
            return;
        }
        // The level-name setting is written only when it differs; if the write fails, the screen
        // stays open and the server is not started.
        if (!selected.equals(WorldConfig.getLevelName())
                && !WorldConfig.setLevelName(selected)) {
            QuickStartCore.LOGGER.error("[QuickStart] level-name could not be written; not starting");
            return;
        }
        this.minecraft.setScreen(parent);
        QuickStartCore.startServerProcess();
    }

    @Override
    public void tick() {
        super.tick();
        DeleteCountdown.State state = countdown.poll();
        // Both finished states clear the countdown and rebuild, but only a completed deletion
        // removes the row; the world and new selection are read before the reset.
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

        boolean down = nameField != null && nameField.isFocused() && isEnterDown();
        // Only the transition from up to down adds a world, so holding Enter across ticks adds it
        // once.
        if (down && !enterWasDown) addNewWorld();
        enterWasDown = down;
    }

    private static boolean isEnterDown() {
        long window = windowHandle();
        // A zero handle means no window or context is available, so Enter counts as not pressed.
        if (window == 0L) return false;
        return GLFW.glfwGetKey(window, GLFW.GLFW_KEY_ENTER) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_KP_ENTER) == GLFW.GLFW_PRESS;
    }

    /** Accessor for the native window handle, looked up by name at runtime. */
    private static final Method WINDOW_HANDLE = resolveWindowHandle();

    private static Method resolveWindowHandle() {
        // Two accessor names are tried in order; the result is kept in WINDOW_HANDLE for the life
        // of the class.
        for (String name : new String[]{"getWindow", "handle"}) {
            try {
                return Window.class.getMethod(name);
            } catch (NoSuchMethodException ignored) {
            }
        }
        QuickStartCore.LOGGER.warn("[QuickStart] Window has neither getWindow() nor handle(); "
                + "falling back to the current GL context.");
        return null;
    }

    private static long windowHandle() {
        if (WINDOW_HANDLE != null) {
            try {
                return (Long) WINDOW_HANDLE.invoke(Minecraft.getInstance().getWindow());
            } catch (Throwable t) {
                QuickStartCore.LOGGER.error("[QuickStart] Could not read the window handle", t);
            }
        }
        // Used when no accessor was found or invoking it failed.
        return GLFW.glfwGetCurrentContext();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // A translucent dark backdrop goes under the widgets, and the gauge is drawn after them so
        // it stays on top.
        g.fill(0, 0, this.width, this.height, 0xCC101018);
        super.render(g, mouseX, mouseY, delta);
        drawCountdownGauge(g);
        int centerX = this.width / 2;
        if (worlds.isEmpty()) {
            g.drawCenteredString(this.font, EMPTY_MESSAGE,
                    centerX, 98, 0xFFA0A0A0);
        }
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(parent);
    }
}
