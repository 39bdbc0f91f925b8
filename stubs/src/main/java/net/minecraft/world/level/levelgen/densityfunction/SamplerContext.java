// Stand-in for Minecraft's sampler context; nothing here calls into it. Not Minecraft.
package net.minecraft.world.level.levelgen.densityfunction;

public final class SamplerContext {
}
