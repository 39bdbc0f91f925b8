/*
 * Registers a density function codec under an id in a registry that may be frozen. The registry's
 * private frozen flag is cleared through a method handle, and Registry.register runs while it is
 * clear. The flag is restored in a finally block, so a frozen registry is frozen again even if
 * registration throws. Every failure surfaces as IllegalStateException.
 */
package dev.xeaf.farlandsorigin;

import com.mojang.serialization.MapCodec;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

/**
 * Registers entries into a registry that may already be frozen by reflectively clearing its
 * internal {@code frozen} flag for the duration of the registration and restoring it afterwards.
 */
final class NmsRegistryUnfreezer {

	private static final String FROZEN_FIELD = "frozen";

	private NmsRegistryUnfreezer() {
	}

	static void forceRegister(final Registry registry, final Identifier id, final MapCodec<? extends DensityFunction> codec) {
		try {
			// getDeclaredField searches only the registry's runtime class, not its superclasses.
			final Field frozenField = registry.getClass().getDeclaredField(FROZEN_FIELD);
			frozenField.setAccessible(true);
			// A private lookup is needed to obtain a setter for the private field.
			final MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(registry.getClass(), MethodHandles.lookup());
			final MethodHandle frozenSetter = lookup.unreflectSetter(frozenField);
			// The original state is remembered so that only a registry that was frozen gets
			// re-frozen.
			final boolean wasFrozen = frozenField.getBoolean(registry);
			if (wasFrozen) {
				frozenSetter.invoke(registry, false);
			}
			try {
				Registry.register(registry, id, codec);
			} finally {
				if (wasFrozen) {
					frozenSetter.invoke(registry, true);
				}
			}
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException("Could not reflectively register " + id + " into " + registry + ". "
					+ "This usually means Mojang changed MappedRegistry's internal field names in this Minecraft version - "
					+ "update NmsRegistryUnfreezer.FROZEN_FIELD.", e);
		} catch (final Throwable t) {
			throw new IllegalStateException("Failed to force-register " + id + " into " + registry, t);
		}
	}
}
