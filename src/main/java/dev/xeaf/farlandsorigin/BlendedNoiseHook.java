package dev.xeaf.farlandsorigin;

import java.util.function.Function;

import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

/**
 * Source of the method that {@link BlendedNoiseTransformer} copies into {@code BlendedNoise} and
 * calls before every return of {@code compileSampler}.
 */
final class BlendedNoiseHook {

    /**
     * Static members only; the transformer reads this class as bytes and never instantiates it.
     */
    private BlendedNoiseHook() {
    }

    /**
     * Looks the wrapper up through the {@link BlendedNoiseTransformer#BRIDGE_PROPERTY} system
     * property, so the copied code never references a class of this package -
     * {@link BlendedNoiseTransformer#requireNoOwnClassReference} enforces that.
     */
    private static DensitySampler farlands$wrapSampler(DensitySampler sampler) {
        // System properties hold one table for the whole JVM, so this copy inside BlendedNoise
        // sees the function the bootstrap stored.
        Object bridge = System.getProperties().get(BlendedNoiseTransformer.BRIDGE_PROPERTY);
        if (bridge instanceof Function<?, ?>) {
            @SuppressWarnings("unchecked")
            Function<Object, Object> mapper = (Function<Object, Object>) bridge;
            return (DensitySampler) mapper.apply(sampler);
        }
        // With no bridge published, samplers pass through unchanged.
        return sampler;
    }
}
