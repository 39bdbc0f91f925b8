// Stand-in for Minecraft's built-in registries, with only what this project calls. Not Minecraft.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.MappedRegistry;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public final class BuiltInRegistries {

    /** Already frozen when the server starts, as the game's registries are. */
    public static final MappedRegistry<MapCodec<? extends DensityFunction>> DENSITY_FUNCTION_TYPE =
            new MappedRegistry<MapCodec<? extends DensityFunction>>("density_function_type").freeze();

    private BuiltInRegistries() {
    }
}
