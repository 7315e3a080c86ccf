// Stand-in for FML's FMLPaths: the game dir given at launch and its config dir.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return absolute;
    }

    /** Resolves every path against the game dir and creates the directories. */
    public static void loadAbsolutePaths(Path gameDir) throws IOException {
        for (FMLPaths path : values()) {
            path.absolute = gameDir.resolve(path.relative).toAbsolutePath().normalize();
            Files.createDirectories(path.absolute);
        }
    }
}
