// Stand-in for Minecraft's sampled volume, with only what this project calls. Not Minecraft.
package net.minecraft.world.level.levelgen.densityfunction;

/**
 * A box of blocks; each max is inclusive.
 */
public record DensityVolume(int minBlockX, int minBlockY, int minBlockZ, int maxBlockX, int maxBlockY, int maxBlockZ) {
}
