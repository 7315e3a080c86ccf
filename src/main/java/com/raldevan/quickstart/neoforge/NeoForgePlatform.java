/*
 * Supplies QuickStart's Platform interface with NeoForge's config directory and the running
 * Minecraft version. versionInfo tries the static FMLLoader.versionInfo() and then
 * FMLLoader.getCurrent().getVersionInfo(). minecraftVersion calls mcVersion() on whichever object
 * comes back.
 */
package com.raldevan.quickstart.neoforge;

import com.raldevan.quickstart.core.Platform;
import com.raldevan.quickstart.core.QuickStartCore;

import java.lang.reflect.Method;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;

public class NeoForgePlatform implements Platform {
    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public String minecraftVersion() {
        // VersionInfo is reached reflectively because its accessor differs between
        // FML versions; any failure yields an empty version.
        Object info = versionInfo();
        if (info == null) return "";
        try {
            // String.valueOf turns a null result into the text "null" rather than throwing.
            return String.valueOf(info.getClass().getMethod("mcVersion").invoke(info));
        } catch (Throwable t) {
            QuickStartCore.LOGGER.error("[QuickStart] VersionInfo has no mcVersion()", t);
            return "";
        }
    }

    /**
     * Returns null only when both lookups fail. The first failure is swallowed silently; only the
     * second is logged.
     */
    private static Object versionInfo() {
        try {
            // Static accessor: FMLLoader.versionInfo()
            Method m = FMLLoader.class.getMethod("versionInfo");
            return m.invoke(null);
        } catch (Throwable ignored) {
            // Fallback: FMLLoader.getCurrent().getVersionInfo()
            try {
                Object loader = FMLLoader.class.getMethod("getCurrent").invoke(null);
                // The getter is looked up on the loader's runtime class.
                return loader.getClass().getMethod("getVersionInfo").invoke(loader);
            } catch (Throwable t) {
                QuickStartCore.LOGGER.error("[QuickStart] Could not read the Minecraft version from FML", t);
                return null;
            }
        }
    }
}
