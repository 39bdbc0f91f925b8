// Stand-in for Minecraft's registry type, with only what this project and the stand-in server call. Not Minecraft.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/**
 * Values by id.
 */
public interface Registry<T> {

    /** Adds {@code value} under {@code id}, or throws where the registry refuses it. */
    T register(Identifier id, T value);

    /** The value under {@code id}, or null. */
    T get(Identifier id);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.register(id, value);
        return value;
    }
}
