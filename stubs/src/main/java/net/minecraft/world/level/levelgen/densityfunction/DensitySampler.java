// Stand-in for Minecraft's compiled density sampler, with only what this project calls. Not Minecraft.
package net.minecraft.world.level.levelgen.densityfunction;

public interface DensitySampler {

    float sampleValue(SamplerContext context, int blockX, int blockY, int blockZ);

    /** Writes one value for each block of {@code volume} into {@code outputBuffer}. */
    void sampleVolume(SamplerContext context, DensityBuffer outputBuffer, DensityVolume volume);

    /**
     * Samples each block of the volume through {@code sampler.sampleValue}, X outermost and Z
     * innermost, and writes the values in that order.
     */
    static void sampleVolumeNaive(SamplerContext context, DensityBuffer outputBuffer, DensityVolume volume, DensitySampler sampler) {
        int index = 0;
        for (int x = volume.minBlockX(); x <= volume.maxBlockX(); x++) {
            for (int y = volume.minBlockY(); y <= volume.maxBlockY(); y++) {
                for (int z = volume.minBlockZ(); z <= volume.maxBlockZ(); z++) {
                    outputBuffer.set(index++, sampler.sampleValue(context, x, y, z));
                }
            }
        }
    }
}
