// Stand-in for FML's FMLLoader: holds the version info the stand-in loader (host.Loader) was launched with.
package net.neoforged.fml.loading;

public final class FMLLoader {
    private static volatile VersionInfo versionInfo;

    private FMLLoader() {}

    public static VersionInfo versionInfo() {
        return versionInfo;
    }

    /** Set once by the stand-in loader from the launch arguments. */
    public static void setVersionInfo(VersionInfo info) {
        versionInfo = info;
    }
}
