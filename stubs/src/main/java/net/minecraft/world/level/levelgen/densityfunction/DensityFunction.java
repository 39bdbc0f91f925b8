// Stand-in for Minecraft's density function type, with only what this project and the stand-in server call. Not Minecraft.
package net.minecraft.world.level.levelgen.densityfunction;

import com.mojang.serialization.MapCodec;

import net.minecraft.util.Interval;

/**
 * A worldgen function of the block position, compiled into a {@link DensitySampler}.
 */
public interface DensityFunction {

    DensitySampler compileSampler(CompileContext compileContext);

    DensityFunction rewriteChildren(DfRewriteRule rule);

    /** The values that the function's samplers can return. */
    Interval range();

    int domainAxes();

    /** The codec registered under this function's type. */
    MapCodec<? extends DensityFunction> codec();

    /** What compiling a function may consult; the stand-in's has nothing in it. */
    final class CompileContext {
    }
}
