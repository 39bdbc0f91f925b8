/*
 * Runs the datapack installer against world/datapacks under the working directory and checks its
 * output as JSON. Each noise-settings preset gets a final_density wrapped in a range_choice on
 * radius_check. It also gets an old_overworld_noise derived from the vanilla overworld
 * final_density, and a pack.mcmeta at the current data format. Further tests cover replacing its
 * own pack, sparing a foreign one in the same folder, removing legacy packs by their meta, and
 * matching the Python build script file for file. Vanilla JSON is read from the loader that holds
 * BlendedNoise, and the world folder is removed before each test.
 */
package dev.xeaf.farlandsorigin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import standin.StandInServer;

/**
 * Runs in the test's working directory, as the server's folder, with no server.properties.
 */
class FarlandsOriginDatapackInstallerTest {
    private static final Path DATAPACKS = Path.of("world", "datapacks");
    private static final Path PACK = DATAPACKS.resolve("farlandsorigin");
    private static final Path DENSITY = PACK.resolve("data/farlandsorigin/worldgen/density_function");
    private static final Path NOISE_SETTINGS = PACK.resolve("data/minecraft/worldgen/noise_settings");

    @BeforeEach
    void removeWorld() throws IOException {
        // Files.walk includes every entry, and a child path sorts after its parent, so reverse
        // order deletes the deepest entries first and each folder is empty when its turn comes.
        for (Path path : files(Path.of("world")).stream().sorted(Comparator.reverseOrder()).toList()) {
            Files.delete(path);
        }
    }

    private static void install() {
        FarlandsOriginDatapackInstaller.install(
                new StandInServer.Context(Path.of("plugins", "FarlandsOrigin"), LoggerFactory.getLogger("FarlandsOrigin")));
    }

    /** Every file and folder below {@code root}, root included. */
    private static List<Path> files(Path root) throws IOException {
        // No world folder, as before the first install, gives an empty list rather than an
        // exception from walk.
        if (!Files.exists(root)) {
            return List.of();
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Sorted so two trees can be compared as lists of relative paths; the root comes
            // first.
            return paths.sorted().toList();
        }
    }

    private static JsonObject json(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    private static JsonObject resource(String name) throws IOException {
        try (var reader = new InputStreamReader(BlendedNoise.class.getClassLoader().getResourceAsStream(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * radius_check gives 1 at or past the switch distance and 0 inside, so the range [1, 2) picks
     * the old noise out there and the vanilla density everywhere else.
     */
    private static JsonObject wrapper(String vanillaFinalDensity) {
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("type", "minecraft:range_choice");
        JsonObject input = new JsonObject();
        input.addProperty("type", "farlandsorigin:radius_check");
        wrapper.add("input", input);
        wrapper.addProperty("min_inclusive", 1);
        wrapper.addProperty("max_exclusive", 2);
        wrapper.addProperty("when_in_range", "farlandsorigin:old_overworld_noise");
        wrapper.addProperty("when_out_of_range", vanillaFinalDensity);
        return wrapper;
    }

    @Test
    void wrapsEachPresetAndDerivesTheOldNoise() throws IOException {
        install();
        // overworld's final_density is a reference, which the wrapper keeps as its vanilla branch.
        assertEquals(wrapper("minecraft:overworld/final_density"), json(DENSITY.resolve("final_density_overworld.json")));
        // The preset's router then points at the wrapper instead of the vanilla reference.
        assertEquals("farlandsorigin:final_density_overworld",
                json(NOISE_SETTINGS.resolve("overworld.json")).getAsJsonObject("noise_router").get("final_density").getAsString());
        // amplified's is inline, and moves to a file of its own.
        JsonObject amplified = resource("data/minecraft/worldgen/noise_settings/amplified.json");
        JsonObject router = amplified.getAsJsonObject("noise_router");
        // The inline object is written unchanged as its own density function, so the wrapper can
        // refer to it by id.
        assertEquals(router.get("final_density"), json(DENSITY.resolve("vanilla_final_density_amplified.json")));
        assertEquals(wrapper("farlandsorigin:vanilla_final_density_amplified"), json(DENSITY.resolve("final_density_amplified.json")));
        // Apart from final_density, the written preset must equal the vanilla one field for field.
        router.addProperty("final_density", "farlandsorigin:final_density_amplified");
        assertEquals(amplified, json(NOISE_SETTINGS.resolve("amplified.json")));
        // large_biomes is only checked to exist.
        assertTrue(Files.isRegularFile(NOISE_SETTINGS.resolve("large_biomes.json")));

        JsonObject oldNoise = resource("data/minecraft/worldgen/density_function/overworld/final_density.json");
        // The old noise is vanilla's overworld final_density with one branch swapped:
        // argument2.argument's when_out_of_range now points at base_3d_noise.
        oldNoise.getAsJsonObject("argument2").getAsJsonObject("argument").addProperty("when_out_of_range", "minecraft:overworld/base_3d_noise");
        assertEquals(oldNoise, json(DENSITY.resolve("old_overworld_noise.json")));
        // The bundled fallback holds the same swap.
        assertEquals(oldNoise, resource("data/farlandsorigin/worldgen/density_function/old_overworld_noise.json"));

        JsonObject pack = json(PACK.resolve("pack.mcmeta")).getAsJsonObject("pack");
        // Both bounds equal the data major read from version.json, so the pack claims only the
        // running format.
        int format = SharedConstants.getCurrentVersion().packVersion(PackType.SERVER_DATA).major();
        assertEquals(format, pack.get("min_format").getAsInt());
        assertEquals(format, pack.get("max_format").getAsInt());
    }

    @Test
    void aSecondRunReplacesItsOwnPack() throws IOException {
        install();
        // A file the installer never writes; its removal on the next run shows the pack is
        // replaced whole, not merged.
        Files.writeString(DENSITY.resolve("stale.json"), "{}");
        install();
        assertFalse(Files.exists(DENSITY.resolve("stale.json")));
        assertTrue(Files.isRegularFile(PACK.resolve("pack.mcmeta")));
    }

    @Test
    void aForeignPackOfTheSameNameIsLeftAlone() throws IOException {
        Files.createDirectories(PACK);
        Files.writeString(PACK.resolve("pack.mcmeta"), "{\"pack\": {\"description\": \"Someone else's pack\"}}");
        // The meta is not the installer's, so install writes nothing: the tree stays these three
        // entries and the meta keeps its text.
        install();
        assertEquals(List.of(DATAPACKS, PACK, PACK.resolve("pack.mcmeta")), files(DATAPACKS));
        assertEquals("{\"pack\": {\"description\": \"Someone else's pack\"}}", Files.readString(PACK.resolve("pack.mcmeta")));
    }

    private static Path legacyPack(String folder, String description) throws IOException {
        // Each legacy pack holds a data/classicfarlands folder, so only the description tells them
        // apart.
        Path pack = DATAPACKS.resolve(folder);
        Files.createDirectories(pack.resolve("data/classicfarlands"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\": {\"description\": \"" + description + "\"}}");
        return pack;
    }

    @Test
    void aLegacyPackIsRemovedOnlyWhenItsMetaNamesThePlugin() throws IOException {
        Path classic = legacyPack("classicfarlands", "ClassicFarlands worldgen");
        Path renamed = legacyPack("farlands-old", "FarlandsOrigin 1.0");
        // Also holds data/classicfarlands but names neither plug-in, so that folder alone does not
        // get a pack removed.
        Path other = legacyPack("other", "Another pack");
        install();
        assertFalse(Files.exists(classic));
        assertFalse(Files.exists(renamed));
        assertTrue(Files.isRegularFile(other.resolve("pack.mcmeta")));
    }

    @Test
    void theBuildDatapackScriptWritesWhatTheInstallerWrites(@TempDir Path out) throws Exception {
        install();
        Path serverJar = Path.of(BlendedNoise.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path script = Path.of(System.getProperty("basedir"), "tools", "build_datapack.py");
        // Needs python3 on the path and the basedir property; the script is given the jar that
        // holds BlendedNoise, where this test reads vanilla JSON too.
        Process python = new ProcessBuilder("python3", script.toString(), serverJar.toString(), out.toString()).inheritIO().start();
        assertEquals(0, python.waitFor());
        Path built = out.resolve("farlandsorigin");
        // Same set of relative paths, folders included, then each regular file compared as parsed
        // JSON, so whitespace may differ.
        List<Path> expected = files(PACK).stream().map(PACK::relativize).toList();
        assertEquals(expected, files(built).stream().map(built::relativize).toList());
        for (Path file : expected) {
            if (Files.isRegularFile(PACK.resolve(file))) {
                assertEquals(json(PACK.resolve(file)), json(built.resolve(file)), file.toString());
            }
        }
    }
}
