// Stand-in for FML's VersionInfo: the version given at launch.
package net.neoforged.fml.loading;

public record VersionInfo(String mcVersion) {
}
