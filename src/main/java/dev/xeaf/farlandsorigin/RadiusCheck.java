/*
 * Implements the farlandsorigin:radius_check density function as a stateless singleton. Its
 * sampler reads FarlandsOriginState.SWITCH_DISTANCE on every call, so a reload moves the threshold
 * for later samples without building a new function.
 */
package dev.xeaf.farlandsorigin;

import com.mojang.serialization.MapCodec;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Density function used as the input of the generated {@code minecraft:range_choice} wrappers:
 * 1 where the block's Chebyshev distance from (0, 0) in X/Z is at least
 * {@link FarlandsOriginState#SWITCH_DISTANCE}, otherwise 0.
 */
public final class RadiusCheck implements DensityFunction {

	public static final RadiusCheck INSTANCE = new RadiusCheck();

	/**
	 * A unit codec has no fields, so any reference to this type decodes to INSTANCE.
	 */
	public static final MapCodec<RadiusCheck> CODEC = MapCodec.unit(INSTANCE);

	/**
	 * Bounds exactly the two values the sampler can return.
	 */
	private static final Interval RANGE = Interval.of(0.0F, 1.0F);
	private static final DensitySampler SAMPLER = new Sampler();

	private RadiusCheck() {
	}

	@Override
	public DensitySampler compileSampler(final CompileContext compileContext) {
		return SAMPLER;
	}

	@Override
	public DensityFunction rewriteChildren(final DfRewriteRule rule) {
		// No child functions exist, so a rewrite has nothing to replace.
		return this;
	}

	@Override
	public Interval range() {
		return RANGE;
	}

	@Override
	public int domainAxes() {
		return 5;
	}

	@Override
	public MapCodec<RadiusCheck> codec() {
		return CODEC;
	}

	private static final class Sampler implements DensitySampler {

		@Override
		public void sampleVolume(final SamplerContext context, final DensityBuffer outputBuffer, final DensityVolume volume) {
			// Fills the volume by calling sampleValue for each position.
			DensitySampler.sampleVolumeNaive(context, outputBuffer, volume, this);
		}

		@Override
		public float sampleValue(final SamplerContext context, final int blockX, final int blockY, final int blockZ) {
			// Y is ignored. With SWITCH_DISTANCE at 12550821, block (12550821, y, -5) gives 1 and
			// selects old_overworld_noise, while (12550820, y, 0) gives 0.
			return Math.max(Math.abs(blockX), Math.abs(blockZ)) >= FarlandsOriginState.SWITCH_DISTANCE ? 1.0F : 0.0F;
		}
	}
}
