/*
 * Chooses the mixins for a config by matching its package against three known layer prefixes and
 * comparing that layer's modern flag with McVersion.isModern(). onLoad must run before getMixins,
 * which returns the list it set; the remaining hooks apply every listed mixin unchanged.
 */
package com.raldevan.quickstart.core;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Selects the screen mixins of the version layer matching this launch's
 * Minecraft version; other layers' packages get no mixins.
 */
public class LayerMixinPlugin implements IMixinConfigPlugin {
    private static final List<String> SCREEN_MIXINS = List.of(
            "MultiplayerScreenMixin",
            "GameMenuScreenMixin");

    /** Mixin package to the McVersion.isModern() it applies on. */
    private static final Map<String, Boolean> LAYERS = Map.of(
            "com.raldevan.quickstart.v1.", false,
            "com.raldevan.quickstart.nf1.", false,
            "com.raldevan.quickstart.m26.", true);

    /**
     * Stays empty unless onLoad matches a layer for the running version line.
     */
    private List<String> mixins = Collections.emptyList();

    @Override
    public void onLoad(String mixinPackage) {
        for (Map.Entry<String, Boolean> layer : LAYERS.entrySet()) {
            if (!mixinPackage.startsWith(layer.getKey())) continue;
            // Example: package com.raldevan.quickstart.m26.mixin on a 1.21 launch matches the m26
            // prefix, but true != false, so mixins stays empty.
            if (layer.getValue() == McVersion.isModern()) mixins = SCREEN_MIXINS;
            // Returns after the first matching prefix so the unknown-package error below is logged
            // only when nothing matched.
            return;
        }
        // an unrecognized package applies nothing; log it rather than throw
        QuickStartCore.LOGGER.error("[QuickStart] Mixin package {} matches no known layer; its mixins will not be applied.", mixinPackage);
    }

    @Override public List<String> getMixins() { return mixins; }

    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return true; }

    @Override public String getRefMapperConfig() { return null; }

    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
