// Stand-in for Minecraft's random source, with only what the stand-in server and noise call. Not Minecraft.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {

    /** A value in [0, 1). */
    double nextDouble();

    static RandomSource create(long seed) {
        return new Random(seed)::nextDouble;
    }
}
