/*
 * Checks McVersion's release-line rule and how LayerMixinPlugin uses it to pick mixins, on a run
 * of 1.21.11.
 */
package com.raldevan.quickstart.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevan.quickstart.Host;

import java.util.List;

import org.junit.jupiter.api.Test;

/** McVersion's release line and the LayerMixinPlugin choice it drives, on this 1.21.11 run. */
class LayerSelectionTest {
    @Test
    void theLeadingNumberDecidesTheReleaseLine() {
        // Only the leading number counts: 26 or more is the modern line. Examples: "25.9" is not
        // and "27-snapshot" is. An empty string, a leading word, or a number too large to parse
        // all count as not modern.
        assertFalse(McVersion.computeIsModern("1.21.11"));
        assertFalse(McVersion.computeIsModern("25.9"));
        assertTrue(McVersion.computeIsModern("26.1.2"));
        assertTrue(McVersion.computeIsModern("27-snapshot"));
        assertFalse(McVersion.computeIsModern(""));
        assertFalse(McVersion.computeIsModern("snapshot-26"));
        assertFalse(McVersion.computeIsModern("99999999999.1"));
    }

    @Test
    void onlyPackagesOfTheRunningLineGetTheScreenMixins() throws Exception {
        Host.player();
        assertEquals("1.21.11", McVersion.raw());
        // On this version, the nf1 and v1 packages both get the two screen mixins in this order.
        // The m26 and nf2 packages get none.
        assertEquals(List.of("MultiplayerScreenMixin", "GameMenuScreenMixin"), mixinsOf("com.raldevan.quickstart.nf1.mixin"));
        assertEquals(List.of("MultiplayerScreenMixin", "GameMenuScreenMixin"), mixinsOf("com.raldevan.quickstart.v1.mixin"));
        assertEquals(List.of(), mixinsOf("com.raldevan.quickstart.m26.mixin"));
        assertEquals(List.of(), mixinsOf("com.raldevan.quickstart.nf2.mixin"));
    }

    private static List<String> mixinsOf(String mixinPackage) {
        LayerMixinPlugin plugin = new LayerMixinPlugin();
        plugin.onLoad(mixinPackage);
        return plugin.getMixins();
    }
}
