// Stand-in for Minecraft's Language: en_us of each namespace, read from the lang files on the class path.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static Language getInstance() {
        return instance;
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    /** Loads assets/NAMESPACE/lang/en_us.json of each namespace found on the class path. */
    public static void load(Iterable<String> namespaces) throws Exception {
        // Only en_us is read, and only from the class path; the real client language loads the
        // selected language on top of en_us from the resource packs.
        Map<String, String> entries = new HashMap<>();
        for (String namespace : namespaces) {
            try (InputStream in = Language.class.getClassLoader()
                    .getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
                if (in == null) continue;
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (String key : json.keySet()) entries.put(key, json.get(key).getAsString());
            }
        }
        instance = new Language(entries);
    }
}
