/*
 * Runs during Paper's plugin bootstrap, in a fixed order. It aborts on a Minecraft without the
 * density function classes, then loads the configured distance by reading config.yml itself. It
 * then registers the radius_check type, publishes the sampler bridge that the hook copied into
 * BlendedNoise looks up, and installs the datapack.
 */
package dev.xeaf.farlandsorigin;

import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;

import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

/**
 * Registers the {@code farlandsorigin:radius_check} density function type, publishes the sampler
 * bridge used by {@link BlendedNoiseHook} and installs the plugin's datapack.
 */
public final class FarlandsOriginBootstrap implements PluginBootstrap {
    /**
     * Checked by name so that an older Minecraft surfaces as a {@link ClassNotFoundException}.
     */
    private static final String MODERN_DENSITY_FUNCTION =
            "net.minecraft.world.level.levelgen.densityfunction.DensityFunction";

    @Override
    public void bootstrap(BootstrapContext context) {
        requireModernDensityFunctions();
        // Path.of("").toAbsolutePath() is the working directory. resolve keeps an absolute data
        // directory as it is and anchors a relative one there.
        Path dataDirectory = Path.of("").toAbsolutePath().resolve(context.getDataDirectory());
        FarlandsOriginState.reload(FarlandsOriginState.readConfiguredDistance(dataDirectory.resolve("config.yml")));
        NmsRegistryUnfreezer.forceRegister(
                BuiltInRegistries.DENSITY_FUNCTION_TYPE,
                Identifier.fromNamespaceAndPath("farlandsorigin", "radius_check"),
                RadiusCheck.CODEC);
        context.getLogger().info("Registered farlandsorigin:radius_check density function type.");
        // Typed as java.util.function.Function so the hook copied into BlendedNoise only touches
        // JDK types; the lambda casts its argument to DensitySampler and wraps it.
        Function<Object, Object> samplerBridge = sampler -> new BlendedNoiseSampler((DensitySampler) sampler);
        // Put into System.getProperties() directly, not via setProperty, because the value is not
        // a String; the hook reads it back with get.
        System.getProperties().put(BlendedNoiseTransformer.BRIDGE_PROPERTY, samplerBridge);
        FarlandsOriginDatapackInstaller.install(context);
    }

    private static void requireModernDensityFunctions() {
        try {
            // initialize is false, so the class is only looked up, not initialised.
            Class.forName(MODERN_DENSITY_FUNCTION, false, FarlandsOriginBootstrap.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("This build of FarlandsOrigin needs Minecraft 26.3 or newer: "
                    + "26.3 rewrote the density function system this plugin plugs into. On 26.2 or older, "
                    + "use a FarlandsOrigin 1.0.x build instead.", e);
        }
    }
}
