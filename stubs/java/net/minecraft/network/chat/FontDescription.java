// Stand-in for Minecraft 26.x's FontDescription: a font named by a resource.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    record Resource(Identifier id) implements FontDescription {
        @Override
        public String toString() {
            return id.toString();
        }
    }
}
