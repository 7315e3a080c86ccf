// Part of the stand-in loader (NeoForge's loader is a host, see README "Stand-ins"): sets the game dir and
// version, reads META-INF/neoforge.mods.toml, boots Mixin with its [[mixins]] configs, then constructs
// each @Mod class meant for the client.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.locale.Language;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.VersionInfo;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class Loader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern ENTRY = Pattern.compile("^\\s*(modId|config)\\s*=\\s*\"([^\"]*)\"");
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";

    private Loader() {}

    public static void launch(String version, Path gameDir) throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        FMLLoader.setVersionInfo(new VersionInfo(version));

        URL toml = Loader.class.getClassLoader().getResource(MODS_TOML);
        if (toml == null) throw new IllegalStateException("no " + MODS_TOML + " on the class path");
        List<String> namespaces = new ArrayList<>(List.of("minecraft"));
        List<String> configs = new ArrayList<>();
        try (InputStream in = toml.openStream()) {
            // Lines are matched one by one with a regular expression rather than a TOML parser,
            // unlike NeoForge. Only a line that starts with modId or config followed by a
            // double-quoted value on that same line is taken.
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                Matcher m = ENTRY.matcher(line);
                if (m.find()) (m.group(1).equals("modId") ? namespaces : configs).add(m.group(2));
            }
        }
        Language.load(namespaces);
        MixinHost.boot(configs);
        for (String modClass : clientModClasses(toml)) {
            // Each mod class is built through its no-argument constructor only, unlike NeoForge,
            // which can also pass the mod's event bus and container.
            Class.forName(modClass).getDeclaredConstructor().newInstance();
        }
    }

    /** The classes in the class folder of the mods.toml whose @Mod applies to the client, read without loading them. */
    private static List<String> clientModClasses(URL toml) throws IOException {
        // Only the class folder two levels above the mods.toml is scanned, not jar files.
        Path root = Path.of(URI.create(toml.toString())).getParent().getParent();
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                if (node.visibleAnnotations == null) continue;
                for (AnnotationNode annotation : node.visibleAnnotations) {
                    if (annotation.desc.equals(MOD) && forClient(annotation)) found.add(Type.getObjectType(node.name).getClassName());
                }
            }
        }
        return found;
    }

    private static boolean forClient(AnnotationNode mod) {
        if (mod.values == null) return true;
        for (int i = 0; i + 1 < mod.values.size(); i += 2) {
            if (!"dist".equals(mod.values.get(i))) continue;
            for (Object dist : (List<?>) mod.values.get(i + 1)) {
                if ("CLIENT".equals(((String[]) dist)[1])) return true;
            }
            return false;
        }
        return true;
    }
}
