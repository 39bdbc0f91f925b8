/*
 * Checks what bootstrap leaves behind. The radius_check codec is in the density-function-type
 * registry, which is frozen again afterwards. The switch distance comes from config.yml, and the
 * bridge is published as a system property. The static bootstrap runs once for this class and is
 * also called by FarlandsOriginAgentIT, which needs the same state.
 */
package dev.xeaf.farlandsorigin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import static net.minecraft.core.registries.BuiltInRegistries.DENSITY_FUNCTION_TYPE;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import standin.StandInServer;

class FarlandsOriginBootstrapTest {
    private static final Identifier RADIUS_CHECK = Identifier.fromNamespaceAndPath("farlandsorigin", "radius_check");

    /** Bootstraps once, as the server does: with the data directory relative to the server folder. */
    @BeforeAll
    static void bootstrap() throws IOException {
        // Relative path, resolved against the working directory as the server folder; the config
        // written here sets distance 1000.
        Path dataDirectory = Path.of("plugins", "FarlandsOrigin");
        Files.createDirectories(dataDirectory);
        Files.writeString(dataDirectory.resolve("config.yml"), "distance: 1000\n");
        new FarlandsOriginBootstrap().bootstrap(new StandInServer.Context(dataDirectory, LoggerFactory.getLogger("FarlandsOrigin")));
    }

    /**
     * test:late is a new id, so MappedRegistry can only refuse it for being frozen, not as a
     * duplicate.
     */
    private static void assertFrozen() {
        assertThrows(IllegalStateException.class,
                () -> Registry.register(DENSITY_FUNCTION_TYPE, Identifier.fromNamespaceAndPath("test", "late"), RadiusCheck.CODEC));
    }

    @Test
    void registersTheTypeReadsTheDistanceAndPublishesTheBridge() {
        assertSame(RadiusCheck.CODEC, DENSITY_FUNCTION_TYPE.get(RADIUS_CHECK));
        assertFrozen();
        // 1000 is already a multiple of four, and the switch distance sits three below it.
        assertEquals(997, FarlandsOriginState.SWITCH_DISTANCE);
        @SuppressWarnings("unchecked")
        Function<Object, Object> bridge = (Function<Object, Object>) System.getProperties().get(BlendedNoiseTransformer.BRIDGE_PROPERTY);
        assertInstanceOf(BlendedNoiseSampler.class, bridge.apply(new BlendedNoise().compileSampler(RandomSource.create(0L))));
    }

    @Test
    void radiusCheckIsOneFromTheSwitchDistanceOnEitherAxisAndSign() {
        // radius_check takes no fields, so an empty object decodes.
        DensitySampler sampler = DENSITY_FUNCTION_TYPE.get(RADIUS_CHECK).decode(new JsonObject())
                .compileSampler(new DensityFunction.CompileContext());
        SamplerContext context = new SamplerContext();
        int distance = FarlandsOriginState.SWITCH_DISTANCE;
        // For 997, ±996 on either axis gives 0 and ±997 gives 1, with the other axis at 0.
        for (int sign : new int[] {1, -1}) {
            assertEquals(0.0F, sampler.sampleValue(context, sign * (distance - 1), 64, 0));
            assertEquals(1.0F, sampler.sampleValue(context, sign * distance, 64, 0));
            assertEquals(0.0F, sampler.sampleValue(context, 0, 64, sign * (distance - 1)));
            assertEquals(1.0F, sampler.sampleValue(context, 0, 64, sign * distance));
        }
    }

    @Test
    void aFailedForcedRegistrationIsReportedAndTheRegistryFrozenAgain() {
        // radius_check is already registered by bootstrap, so this forced registration hits the
        // duplicate check; the registry must be frozen again despite the failure.
        assertThrows(IllegalStateException.class,
                () -> NmsRegistryUnfreezer.forceRegister(DENSITY_FUNCTION_TYPE, RADIUS_CHECK, RadiusCheck.CODEC));
        assertFrozen();
    }
}
