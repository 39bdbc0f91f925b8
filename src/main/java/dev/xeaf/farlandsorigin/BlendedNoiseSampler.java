/*
 * Wraps a density sampler so that single-point samples pass X and Z through adjustCoordinate and
 * leave Y unchanged. Volume samples use the delegate's bulk path only when the whole volume stays
 * inside ±COORDINATE_DISTANCE. Otherwise they are routed point by point through this object.
 */
package dev.xeaf.farlandsorigin;

import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Wraps the sampler returned by {@code BlendedNoise.compileSampler} and passes the X/Z
 * coordinates through {@link FarlandsOriginState#adjustCoordinate} before sampling.
 */
final class BlendedNoiseSampler implements DensitySampler {
    private final DensitySampler delegate;

    BlendedNoiseSampler(DensitySampler delegate) {
        this.delegate = delegate;
    }

    @Override
    public float sampleValue(SamplerContext context, int sampleX, int sampleY, int sampleZ) {
        return this.delegate.sampleValue(context, FarlandsOriginState.adjustCoordinate(sampleX), sampleY, FarlandsOriginState.adjustCoordinate(sampleZ));
    }

    @Override
    public void sampleVolume(SamplerContext context, DensityBuffer outputBuffer, DensityVolume volume) {
        int border = FarlandsOriginState.COORDINATE_DISTANCE;
        // Each bound counts as outside only when it goes past ±border. With border 1000, a volume
        // spanning X -1001..-990 fails the first test and is sampled naively. One spanning exactly
        // -1000..1000 stays on the delegate's path.
        boolean needsTranslation = volume.minBlockX() < -border || volume.maxBlockX() > border
                || volume.minBlockZ() < -border || volume.maxBlockZ() > border;
        if (needsTranslation) {
            // Sample point by point so every coordinate goes through sampleValue.
            DensitySampler.sampleVolumeNaive(context, outputBuffer, volume, this);
        } else {
            // This path never calls adjustCoordinate, so coordinates of volumes within the border
            // reach the delegate unchanged.
            this.delegate.sampleVolume(context, outputBuffer, volume);
        }
    }
}
