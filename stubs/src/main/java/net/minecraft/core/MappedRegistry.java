// Stand-in for Minecraft's MappedRegistry, with only what this project and the stand-in server call. Not Minecraft.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * A registry that refuses new entries once frozen, and an id that is already taken.
 */
public final class MappedRegistry<T> implements Registry<T> {
    private final String name;
    private final Map<Identifier, T> entries = new HashMap<>();
    private boolean frozen;

    public MappedRegistry(String name) {
        this.name = name;
    }

    @Override
    public T register(Identifier id, T value) {
        if (this.frozen) {
            throw new IllegalStateException("Registry " + this.name + " is frozen, so " + id + " can't be added");
        }
        if (this.entries.putIfAbsent(id, value) != null) {
            throw new IllegalStateException("Registry " + this.name + " already has " + id);
        }
        return value;
    }

    @Override
    public T get(Identifier id) {
        return this.entries.get(id);
    }

    public MappedRegistry<T> freeze() {
        this.frozen = true;
        return this;
    }

    @Override
    public String toString() {
        return "Registry[" + this.name + "]";
    }
}
