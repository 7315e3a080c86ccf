package com.raldevan.quickstart.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Icon glyphs and reflective helpers for rendering them in a custom font. */
public final class IconFont {
    /** Which lock glyph to render. */
    public static final String LOCKED = "\ud83d\udd12";
    public static final String UNLOCKED = "\ud83d\udd13";
    /** Trash can glyph. */
    public static final String TRASH = "\ud83d\uddd1";

    private IconFont() {}

    /**
     * Builds {@code namespace:path} as the given identifier type by reflection:
     * a static (String, String) factory if one exists, otherwise the
     * two-argument constructor. Null means it couldn't be built.
     */
    public static Object identifier(Class<?> idClass, String namespace, String path) {
        try {
            // any static (String, String) factory that returns the identifier type
            for (Method m : idClass.getMethods()) {
                if (!Modifier.isStatic(m.getModifiers())) continue;
                // Requires an exact return-type match, so factories that return some other type
                // are skipped.
                if (m.getReturnType() != idClass) continue;
                var p = m.getParameterTypes();
                if (p.length != 2 || p[0] != String.class || p[1] != String.class) continue;
                Object id = m.invoke(null, namespace, path);
                // A factory that returns null is passed over, and the constructor is the last
                // resort.
                if (id != null) return id;
            }
            // Throws if there is no public (String, String) constructor. The catch below turns
            // that into null.
            return idClass.getConstructor(String.class, String.class).newInstance(namespace, path);
        } catch (Throwable t) {
            QuickStartCore.LOGGER.warn("[QuickStart] could not build the {}:{} identifier", namespace, path, t);
            return null;
        }
    }

    /**
     * Sets the font identifier on an empty style, returning the styled result.
     * Prefers a setter that takes the identifier directly, then one whose
     * parameter type has a nested class wrapping the identifier. Null means no
     * usable overload.
     */
    public static Object withFont(Object emptyStyle, Object identifier) {
        // A null from identifier() passes straight through as null.
        if (emptyStyle == null || identifier == null) return null;
        try {
            Class<?> styleClass = emptyStyle.getClass();
            Class<?> idClass = identifier.getClass();
            List<Method> candidates = candidates(styleClass);
            // direct: setter parameter is the identifier type itself
            for (Method m : candidates) {
                Class<?> param = m.getParameterTypes()[0];
                // getMethods order is unspecified, so when several setters match directly,
                // whichever comes first wins. All direct matches are tried before any wrapped
                // ones.
                if (param.isAssignableFrom(idClass)) {
                    return m.invoke(emptyStyle, identifier);
                }
            }
            // wrapped: setter parameter wraps the identifier
            for (Method m : candidates) {
                // Only reached when no setter takes the identifier type directly.
                Constructor<?> wrapper = wrapperFor(m.getParameterTypes()[0], idClass);
                if (wrapper != null) {
                    return m.invoke(emptyStyle, wrapper.newInstance(identifier));
                }
            }
            QuickStartCore.LOGGER.warn("[QuickStart] no font setter found on {}", styleClass.getName());
            return null;
        } catch (Throwable t) {
            QuickStartCore.LOGGER.warn("[QuickStart] could not attach the icon font", t);
            return null;
        }
    }

    /** One-parameter setters that return the style type and take a real object. */
    private static List<Method> candidates(Class<?> styleClass) {
        // Object parameters are excluded because every identifier is assignable to Object and
        // would always win the direct pass.
        List<Method> out = new ArrayList<>();
        for (Method m : styleClass.getMethods()) {
            if (m.getParameterCount() != 1) continue;
            if (m.getReturnType() != styleClass) continue;
            if (m.getParameterTypes()[0] == Object.class) continue;
            out.add(m);
        }
        return out;
    }

    /** A constructor on a nested class of {@code fontType} taking the identifier. */
    private static Constructor<?> wrapperFor(Class<?> fontType, Class<?> idClass) {
        // Nested classes of any visibility are scanned, but only their public constructors are
        // considered.
        for (Class<?> nested : fontType.getDeclaredClasses()) {
            for (Constructor<?> c : nested.getConstructors()) {
                if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isAssignableFrom(idClass)) {
                    return c;
                }
            }
        }
        return null;
    }
}
