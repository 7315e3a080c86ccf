/*
 * Checks DeleteCountdown without the client: a countdown targets one world, and a new start moves
 * it to the new world. reset() returns it to idle with no world and a zero fraction. The static
 * gauge helpers map a fraction to a fill width and a colour.
 */
package com.raldevan.quickstart.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DeleteCountdownTest {
    @Test
    void countdownTargetsOneWorldAndCancelsToIdle() {
        DeleteCountdown countdown = new DeleteCountdown();
        countdown.start("a");
        assertEquals(DeleteCountdown.State.COUNTING, countdown.poll());
        // isBusy is true only for the world the countdown was started on.
        assertTrue(countdown.isBusy("a") && !countdown.isBusy("b"));
        // Just after start, remainingFraction is near 1 and never above it.
        assertTrue(countdown.remainingFraction() > 0.9f && countdown.remainingFraction() <= 1f);

        countdown.start("b");
        assertTrue(countdown.isBusy("b") && !countdown.isBusy("a"));

        countdown.reset();
        assertEquals(DeleteCountdown.State.IDLE, countdown.poll());
        assertNull(countdown.world());
        assertFalse(countdown.isCounting());
        assertEquals(0f, countdown.remainingFraction());
    }

    @Test
    void gaugeFillsTheInnerWidthAndTurnsFromGreenToRed() {
        // Two pixels of border come off the width before scaling: (102 − 2) × 0.5 = 50, (80 − 2) ×
        // 1 = 78, and a fraction of 0 fills nothing.
        assertEquals(50, DeleteCountdown.gaugeFill(102, 0.5f));
        assertEquals(78, DeleteCountdown.gaugeFill(80, 1f));
        assertEquals(0, DeleteCountdown.gaugeFill(80, 0f));
        // The colour is checked at three points: full at 1, half at 0.5, empty at 0.
        assertEquals(0xFF44DD44, DeleteCountdown.gaugeColor(1f));
        assertEquals(0xFFFFDD44, DeleteCountdown.gaugeColor(0.5f));
        assertEquals(0xFFFF4444, DeleteCountdown.gaugeColor(0f));
    }
}
