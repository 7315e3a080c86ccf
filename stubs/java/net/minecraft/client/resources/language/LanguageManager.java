// Stand-in for Minecraft's LanguageManager: en_us is the only language.
package net.minecraft.client.resources.language;

public class LanguageManager {
    public String getSelected() {
        return "en_us";
    }
}
