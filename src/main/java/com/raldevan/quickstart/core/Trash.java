package com.raldevan.quickstart.core;

import java.awt.Desktop;
import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Moves files to the OS recycle bin: AWT {@code Desktop.moveToTrash} first,
 * then, on Windows, the VisualBasic FileSystem API through PowerShell.
 */
public final class Trash {
    private Trash() {}

    /**
     * Set only by a warmUp that did not throw.
     */
    private static volatile boolean warmedUp = false;

    /** Whether {@link #warmUp} has not yet succeeded in this client. */
    public static boolean needsWarmUp() {
        return !warmedUp;
    }

    /**
     * Initializes AWT's Desktop ahead of time so the first delete doesn't pay
     * for it. Failures are ignored and leave {@link #needsWarmUp} true.
     */
    public static void warmUp() {
        try {
            // On a desktop that isn't supported this still counts as warmed up. A throw, as on a
            // headless setup, leaves the flag false.
            if (Desktop.isDesktopSupported()) Desktop.getDesktop();
            warmedUp = true;
        } catch (Throwable ignored) {
        }
    }

    /** True when the target was moved to the bin or was already gone. */
    public static boolean send(File target) {
        if (target == null) return false;
        // Already gone: nothing to move.
        if (!target.exists()) return true;
        if (moveToTrashWithAwt(target)) return true;
        if (moveToTrashWithPowerShell(target)) return true;
        QuickStartCore.LOGGER.error("[QuickStart] Could not move {} to the recycle bin", target);
        return false;
    }

    private static boolean moveToTrashWithAwt(File target) {
        try {
            if (!Desktop.isDesktopSupported()) return false;
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.MOVE_TO_TRASH)) return false;
            // A true return alone is not trusted. The target must also be gone.
            return desktop.moveToTrash(target) && !target.exists();
        } catch (Throwable t) {
            // headless or unsupported desktops fail here: try the next route
            QuickStartCore.LOGGER.warn("[QuickStart] Desktop.moveToTrash unavailable: {}", t.toString());
            return false;
        }
    }

    private static boolean moveToTrashWithPowerShell(File target) {
        // On other systems the AWT route is the only one.
        if (!QuickStartCore.IS_WINDOWS) return false;
        try {
            // the path goes into a single-quoted literal; PowerShell treats the typographic
            // single quotes as quotes too, so every quote character is doubled
            String path = target.getAbsolutePath().replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0");
            // SendToRecycleBin recycles instead of deleting permanently. OnlyErrorDialogs can
            // still show a dialog when an error occurs.
            String script = "Add-Type -AssemblyName Microsoft.VisualBasic;"
                    + "[Microsoft.VisualBasic.FileIO.FileSystem]::"
                    + (target.isDirectory() ? "DeleteDirectory" : "DeleteFile")
                    + "('" + path
                    + "',[Microsoft.VisualBasic.FileIO.UIOption]::OnlyErrorDialogs,"
                    + "[Microsoft.VisualBasic.FileIO.RecycleOption]::SendToRecycleBin)";
            // Output is merged and discarded, so a full pipe cannot block the process.
            Process p = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive",
                    "-WindowStyle", "Hidden", "-Command", script)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // Capped at 30s. A hung process is killed and counts as a failure.
            if (!p.waitFor(30, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return false;
            }
            // Success needs both exit code 0 and the target actually gone.
            return p.exitValue() == 0 && !target.exists();
        } catch (Exception e) {
            QuickStartCore.LOGGER.warn("[QuickStart] PowerShell recycle failed", e);
            return false;
        }
    }
}
