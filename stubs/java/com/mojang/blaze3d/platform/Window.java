// Stand-in for Minecraft's Window: there is no native window here, so the handle is 0.
package com.mojang.blaze3d.platform;

public final class Window {
    public long getWindow() {
        return 0L;
    }
}
