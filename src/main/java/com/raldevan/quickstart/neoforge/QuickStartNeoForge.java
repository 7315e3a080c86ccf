/*
 * Client-only NeoForge entry point that starts QuickStartCore with the loader name, a supported
 * version range and the fully qualified names of two adapter classes, given as strings.
 */
package com.raldevan.quickstart.neoforge;

import com.raldevan.quickstart.core.QuickStartCore;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

@Mod(value = "quick_start", dist = Dist.CLIENT)
public class QuickStartNeoForge {
    public QuickStartNeoForge() {
        QuickStartCore.start(
                "NeoForge",
                "1.21.1-1.21.11",
                "com.raldevan.quickstart.nf1.LegacyAdapter",
                "com.raldevan.quickstart.m26.ModernAdapter"
        );
    }
}
