package com.raldevan.quickstart.core;

import java.nio.file.Path;

/**
 * Loader-specific services. The Fabric and NeoForge loader modules each provide
 * one implementation, found at runtime by class name via {@link Holder}.
 */
public interface Platform {
    /** The game's config directory. */
    Path configDir();

    /** The bare version string ("1.21.11", "26.1.2") this launch reports. */
    String minecraftVersion();

    /** The installed platform, resolved once and cached. */
    static Platform get() {
        return Holder.get();
    }

    /** Lazily resolves and caches the platform, so common code stays loader-agnostic. */
    final class Holder {
        private Holder() {}

        // the first class that loads and instantiates wins
        private static final String[] CANDIDATES = {
                "com.raldevan.quickstart.fabric.FabricPlatform",
                "com.raldevan.quickstart.neoforge.NeoForgePlatform"
        };

        private static volatile Platform instance = null;

        /**
         * Concurrent first calls may each build an instance. The last assignment is the one
         * cached.
         */
        static Platform get() {
            Platform cached = instance;
            if (cached != null) return cached;
            for (String candidate : CANDIDATES) {
                try {
                    // Any failure, such as a missing class, a failed cast or a throwing
                    // constructor, moves on to the next candidate.
                    return instance = (Platform) Class.forName(candidate)
                            .getDeclaredConstructor().newInstance();
                } catch (Throwable ignored) {
                    // not this loader; fall through to the next
                }
            }
            // Failures are not cached, so every later call retries the lookup. McVersion.raw
            // catches this exception.
            throw new IllegalStateException("[QuickStart] no mod loader platform found");
        }
    }
}
