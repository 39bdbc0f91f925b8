// Stand-in for Minecraft's BlendedNoise, the class the agent patches: a plain function of the block
// position that shows the Far Lands overflow. Not Minecraft's noise.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * The overworld's terrain noise.
 */
public final class BlendedNoise {
    /** Takes block 12,550,824 on X or Z to 2^31 in noise space, the first value past an int. */
    private static final double XZ_SCALE = 2147483648.0 / 12550824.0;

    public DensitySampler compileSampler(RandomSource random) {
        return new Sampler(random.nextDouble(), random.nextDouble());
    }

    /**
     * The part of a noise coordinate past its cell. While {@link PerlinNoise#wrap} keeps the
     * coordinate small it lies in [0, 1); without it, the int cast stops at Integer.MAX_VALUE past
     * 2^31, and the value grows with the distance: the Far Lands.
     */
    private static double cellFraction(double coordinate) {
        double wrapped = PerlinNoise.wrap(coordinate);
        return wrapped - (int) Math.floor(wrapped);
    }

    private record Sampler(double offsetX, double offsetZ) implements DensitySampler {

        @Override
        public float sampleValue(SamplerContext context, int blockX, int blockY, int blockZ) {
            return (float) (cellFraction(blockX * XZ_SCALE + this.offsetX) + cellFraction(blockZ * XZ_SCALE + this.offsetZ)
                    - 1.0 - (blockY - 64) / 64.0);
        }

        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer outputBuffer, DensityVolume volume) {
            DensitySampler.sampleVolumeNaive(context, outputBuffer, volume, this);
        }
    }
}
