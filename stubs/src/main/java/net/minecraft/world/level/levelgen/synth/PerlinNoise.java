// Stand-in for Minecraft's PerlinNoise, the class the agent patches: only its precision fix. Not Minecraft's noise.
package net.minecraft.world.level.levelgen.synth;

public final class PerlinNoise {
    private static final double WRAP_PERIOD = 33554432.0; // 2^25

    private PerlinNoise() {
    }

    /** The precision fix: subtracts the nearest multiple of 2^25, so noise coordinates stay small. */
    public static double wrap(double value) {
        return value - Math.floor(value / WRAP_PERIOD + 0.5) * WRAP_PERIOD;
    }
}
