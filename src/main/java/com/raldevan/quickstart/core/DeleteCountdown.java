package com.raldevan.quickstart.core;

/**
 * Two-phase world deletion: 5s countdown, then a background deletion.
 *
 * <p>The singleton backs the countdown gauge. {@link #start} begins the
 * countdown; {@link #poll()} advances it and, once the deadline passes, hands
 * the deletion to a background worker so the caller never touches the
 * filesystem itself.
 */
public final class DeleteCountdown {
    /**
     * The countdown length. remainingFraction divides by it, so it must stay positive.
     */
    public static final long DELAY_MS = 5_000L;

    public enum State { IDLE, COUNTING, DELETING, DONE, FAILED }

    public static final DeleteCountdown ACTIVE = new DeleteCountdown();

    private volatile State state = State.IDLE;
    private volatile String world = null;
    /**
     * The worker writes finished and movedTo before state, so a reader that sees DONE or FAILED
     * also sees both.
     */
    private volatile String finished = null;
    private volatile String movedTo = null;
    private long deadline = 0L;

    /** True while {@code name} is counting down or being deleted. */
    public boolean isBusy(String name) {
        return world != null && world.equals(name)
                && (state == State.COUNTING || state == State.DELETING);
    }

    /** The world whose deletion is underway, or null when idle. */
    public String world() {
        return world;
    }

    public State state() {
        return state;
    }

    /** True only during the countdown, before the deletion has started. */
    public boolean isCounting() {
        return state == State.COUNTING;
    }

    /**
     * Restarts without checking state: a second call re-targets the countdown and pushes the
     * deadline a full 5s out again.
     */
    public void start(String name) {
        world = name;
        deadline = System.currentTimeMillis() + DELAY_MS;
        state = State.COUNTING;
        // prepare the trash helpers in the background while the countdown runs
        if (Trash.needsWarmUp()) {
            Thread warm = new Thread(Trash::warmUp, "quick-start-trash-warmup");
            warm.setDaemon(true);
            warm.start();
        }
    }

    /** The world whose delete just finished. Cleared by {@link #reset}. */
    public String finishedWorld() {
        return finished;
    }

    /** Where the deleted world's level-name was re-pointed, or null if nothing was moved. */
    public String movedTo() {
        return movedTo;
    }

    /** Drop a finished or failed delete back to idle. */
    public void reset() {
        state = State.IDLE;
        world = null;
        finished = null;
        movedTo = null;
        deadline = 0L;
    }

    /** Advance the timer; kicks off the background deletion once the deadline passes. */
    public State poll() {
        // Only the COUNTING to DELETING step starts a worker, so later polls just report the state
        // and never start a second deletion.
        if (state == State.COUNTING && System.currentTimeMillis() >= deadline) {
            state = State.DELETING;
            // Captured so that a reset or a restart while the worker runs cannot change which
            // world it deletes.
            String target = world;
            Thread worker = new Thread(() -> {
                boolean trashed = false;
                String moved = null;
                try {
                    trashed = WorldConfig.deleteWorld(target);
                    // a deleted world may still be the configured level-name; re-point it
                    if (trashed) moved = WorldConfig.repointLevelName(target);
                } catch (Throwable t) {
                    QuickStartCore.LOGGER.error("[QuickStart] Deleting '{}' failed", target, t);
                } finally {
                    movedTo = moved;
                    finished = target;
                    // never leave it stuck in DELETING
                    state = trashed ? State.DONE : State.FAILED;
                }
            }, "quick-start-delete");
            // Daemon, so an unfinished deletion does not keep the JVM alive on exit.
            worker.setDaemon(true);
            worker.start();
        }
        return state;
    }

    /** Countdown progress remaining, 1.0 (just started) to 0.0 (deadline reached). */
    public float remainingFraction() {
        if (state != State.COUNTING) return 0f;
        // Clamped at 0 once the deadline passes. For example, 1250ms left gives 1250 / 5000 =
        // 0.25.
        long remaining = Math.max(0, deadline - System.currentTimeMillis());
        return Math.min(1f, remaining / (float) DELAY_MS);
    }

    /**
     * How many pixels of the gauge are filled for a {@code width}-pixel bar,
     * shrinking with the remaining countdown. The two end pixels belong to the
     * 1px border, so the fill spans only the inner width.
     */
    public static int gaugeFill(int width, float remaining) {
        // For example, width 102 and remaining 0.5 fill round(100 * 0.5) = 50 pixels.
        return Math.round((width - 2) * remaining);
    }

    /** The gauge track color, a near-black grey. */
    public static final int GAUGE_TRACK_COLOR = 0xFF202028;

    /**
     * Gauge fill color for the remaining countdown, green to yellow to red as
     * the wait runs out. {@code remaining} is 1.0 at the start and 0.0 at the
     * deadline.
     */
    public static int gaugeColor(float remaining) {
        // Remaining 1.0 gives 0x44DD44 (green), 0.5 gives 0xFFDD44 (yellow), and 0.0 gives
        // 0xFF4444 (red).
        float t = 1f - remaining; // 0 = start, 1 = deadline
        int r, g, b = 0x44;
        if (t < 0.5f) { // green -> yellow
            r = Math.round(0x44 + 0xBB * (t * 2f));
            g = 0xDD;
        } else { // yellow -> red
            r = 0xFF;
            g = Math.round(0xDD - 0x99 * ((t - 0.5f) * 2f));
        }
        // Alpha is fixed at 0xFF, so the fill is always opaque.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
