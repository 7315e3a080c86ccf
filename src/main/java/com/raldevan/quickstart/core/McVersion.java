package com.raldevan.quickstart.core;

/**
 * Which Minecraft release line this launch is on: versions whose leading
 * number is 26 or higher count as modern, everything else as legacy.
 */
public final class McVersion {
    // a wrong boundary selects the wrong version layer's mixins; name it once
    private static final int MOJANG_NAMES_FROM = 26;

    private McVersion() {}

    /**
     * Null until the first isModern call. Concurrent first calls may each compute, but they store
     * the same value.
     */
    private static volatile Boolean modern = null;

    /** The game's version string exactly as the platform reports it. */
    public static String raw() {
        try {
            return Platform.get().minecraftVersion();
        } catch (Throwable t) {
            // no platform available; empty reads as legacy
            return "";
        }
    }

    /** True on the modern line (26+), false otherwise; computed once and cached. */
    public static boolean isModern() {
        Boolean cached = modern;
        if (cached != null) return cached;
        boolean computed = computeIsModern(raw());
        modern = computed;
        return computed;
    }

    /** Leading digits of {@code version}, compared against the boundary. */
    static boolean computeIsModern(String version) {
        // For example, "1.21.11" reads 1 (legacy) and "26.1.2" reads 26 (modern). An empty string
        // or one with no leading digits is legacy.
        int i = 0;
        while (i < version.length() && Character.isDigit(version.charAt(i))) i++;
        if (i == 0) return false;
        try {
            return Integer.parseInt(version.substring(0, i)) >= MOJANG_NAMES_FROM;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
