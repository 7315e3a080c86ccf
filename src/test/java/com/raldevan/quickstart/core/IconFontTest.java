/*
 * Checks IconFont's reflective helpers against the identifier types in the running game.
 * identifier() builds an identifier through a static fromNamespaceAndPath factory or else through
 * a (namespace, path) constructor. It returns null for a type with neither. withFont() applies an
 * identifier as a Style's font and returns null for a value that is not an identifier, or for
 * null.
 */
package com.raldevan.quickstart.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.raldevan.quickstart.Host;

import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class IconFontTest {
    /** An identifier type with a constructor and no factory. */
    public record Built(String namespace, String path) {}

    @Test
    void identifiersAreBuiltByFactoryOrConstructor() throws Exception {
        Host.player();
        assertEquals(ResourceLocation.fromNamespaceAndPath("quick_start", "icons"),
                IconFont.identifier(ResourceLocation.class, "quick_start", "icons"));
        // Built has no factory, so this result must come from its record constructor.
        assertEquals(new Built("quick_start", "icons"), IconFont.identifier(Built.class, "quick_start", "icons"));
        // String has neither a factory nor a two-string constructor, so the answer is null.
        assertNull(IconFont.identifier(String.class, "quick_start", "icons"));
    }

    @Test
    void theFontIsSetDirectlyOrThroughTheTypeWrappingTheIdentifier() throws Exception {
        Host.player();
        // A plain string is not taken as a font, even when written as "namespace:path".
        assertEquals("quick_start:icons",
                IconFont.withFont(Style.EMPTY, ResourceLocation.fromNamespaceAndPath("quick_start", "icons")).toString());
        assertEquals("quick_start:icons",
                IconFont.withFont(Style.EMPTY, Identifier.fromNamespaceAndPath("quick_start", "icons")).toString());
        assertNull(IconFont.withFont(Style.EMPTY, "quick_start:icons"));
        assertNull(IconFont.withFont(Style.EMPTY, null));
    }
}
