// Stand-in for Minecraft's TranslatableContents: a lang key and its arguments.
package net.minecraft.network.chat.contents;

import java.util.IllegalFormatException;
import java.util.Locale;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String resolve() {
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        }
        String format = Language.getInstance().getOrDefault(key);
        try {
            // String.format accepts any Java specifier, while Minecraft parses only %s, %n$s and
            // %% itself.
            return String.format(Locale.ROOT, format, shown);
        } catch (IllegalFormatException e) {
            return format;
        }
    }
}
