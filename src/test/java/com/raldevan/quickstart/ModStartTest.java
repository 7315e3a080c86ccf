package com.raldevan.quickstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevan.quickstart.core.LayerMixinPlugin;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Jobs 1 and 2: the loader starts the mod on the layer of the running version, and only that layer's mixins apply. */
@Tag("layers")
class ModStartTest {
    @Test
    void loaderStartsTheModOnTheLayerOfTheRunningVersion() throws Exception {
        Host.player();
        String log = Host.read(Path.of("target/test-" + Host.VERSION + ".log"));
        String layer = Host.MODERN ? "26.x" : "1.21.1-1.21.11";
        assertTrue(log.contains("Mod initialized (NeoForge, " + layer + " layer, Minecraft " + Host.VERSION), log);
        // the config written before launch was loaded: its serverDir is the search dir
        assertTrue(log.contains("Search Dir: " + Host.SERVER), log);
    }

    @Test
    void onlyTheRunningLayersScreenMixinsAreWoven() throws Exception {
        Host.player();
        // the 1.x mixin injects onRender into render, the 26.x one onExtractRenderState into extractRenderState
        Method[] declared = Class.forName("net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen").getDeclaredMethods();
        assertEquals(!Host.MODERN, Arrays.stream(declared).anyMatch(m -> m.getName().endsWith("$onRender")));
        assertEquals(Host.MODERN, Arrays.stream(declared).anyMatch(m -> m.getName().endsWith("$onExtractRenderState")));

        LayerMixinPlugin legacy = new LayerMixinPlugin();
        legacy.onLoad("com.raldevan.quickstart.nf1.mixin");
        LayerMixinPlugin modern = new LayerMixinPlugin();
        modern.onLoad("com.raldevan.quickstart.m26.mixin");
        assertEquals(Host.MODERN, legacy.getMixins().isEmpty());
        assertEquals(!Host.MODERN, modern.getMixins().isEmpty());
    }
}
