/*
 * Drives the order a server follows with the agent attached. Bootstrap runs first, then an early
 * enable finds BlendedNoise not yet hooked, then the noise classes load and are patched, and a
 * second enable reports the plug-in active. Between the two enables it compiles one sampler
 * without the bridge property and one with it, both from the same seed. It then checks that the
 * hooked sampler equals the unhooked one shifted past the distance.
 */
package dev.xeaf.farlandsorigin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;

import org.junit.jupiter.api.Test;

/**
 * Runs with the packaged jar as -javaagent, in the order a server runs: bootstrap, then the world
 * loads the noise classes, then the plug-in is enabled.
 */
class FarlandsOriginAgentIT {
    private static final Path DATA_DIRECTORY = Path.of("plugins", "FarlandsOrigin");

    @Test
    void theAgentPatchesTheNoiseClassesAsTheyLoad() throws Exception {
        FarlandsOriginBootstrapTest.bootstrap();
        assertTrue(FarlandsOriginAgent.isAttached());
        assertTrue(FarlandsOriginTest.enable(DATA_DIRECTORY).contains("could not hook BlendedNoise"));

        // Unpatched, wrap would subtract 30 × 2^25 and return -6,632,960; getting 1.0e9 back shows
        // the patched wrap no longer subtracts it.
        assertEquals(1.0e9, PerlinNoise.wrap(1.0e9));
        BlendedNoise noise = new BlendedNoise();
        // Both samplers use seed 7, so they differ only in the hook; the same bridge object is put
        // back so the hooked compile and the final enable see it.
        Object bridge = System.getProperties().remove(BlendedNoiseTransformer.BRIDGE_PROPERTY);
        DensitySampler unhooked = noise.compileSampler(RandomSource.create(7L));
        System.getProperties().put(BlendedNoiseTransformer.BRIDGE_PROPERTY, bridge);
        DensitySampler hooked = noise.compileSampler(RandomSource.create(7L));

        SamplerContext context = new SamplerContext();
        int inside = FarlandsOriginState.COORDINATE_DISTANCE;
        // With distance 1000 from bootstrap, inside is 998 and adjustCoordinate(999) is BASE + 1,
        // so one block past maps to inside + 1 + shift, mirrored on the negative Z side.
        int shift = FarlandsOriginState.BASE_DISTANCE - inside;
        assertEquals(unhooked.sampleValue(context, inside, 64, -inside), hooked.sampleValue(context, inside, 64, -inside));
        assertEquals(unhooked.sampleValue(context, inside + 1 + shift, 64, -inside - 1 - shift),
                hooked.sampleValue(context, inside + 1, 64, -inside - 1));
        // A volume that crosses the distance is sampled block by block, through the shift.
        DensityBuffer buffer = new DensityBuffer(2);
        // Two blocks along X with X outermost, so buffer index 1 holds x = inside + 1, the block
        // past the distance.
        hooked.sampleVolume(context, buffer, new DensityVolume(inside, 64, 0, inside + 1, 64, 0));
        assertEquals(hooked.sampleValue(context, inside + 1, 64, 0), buffer.get(1));

        assertTrue(FarlandsOriginTest.enable(DATA_DIRECTORY).contains("FarlandsOrigin active"));
    }
}
