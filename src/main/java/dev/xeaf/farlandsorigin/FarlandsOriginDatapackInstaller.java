/*
 * At server bootstrap, builds a datapack inside the world's datapacks folder that makes terrain
 * switch to an older noise far from spawn. The world folder is found from the working directory
 * plus the level-name in server.properties. The method first clears out packs this plugin
 * generated earlier. It then writes the shared old_overworld_noise function and, for each preset,
 * a range_choice wrapper plus a noise_settings override that points at it. All of these are built
 * from vanilla JSON read off the classpath. pack.mcmeta is written last, and only if at least one
 * preset override succeeded.
 */
package dev.xeaf.farlandsorigin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.papermc.paper.plugin.bootstrap.BootstrapContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.server.packs.PackType;

/**
 * Generates the FarlandsOrigin datapack in the world's {@code datapacks/farlandsorigin/} folder at
 * bootstrap. Each vanilla preset's {@code final_density} is wrapped in a {@code minecraft:range_choice}
 * on {@code farlandsorigin:radius_check}, which switches to {@code old_overworld_noise} far from spawn.
 *
 * <p>Presets whose vanilla JSON can't be loaded are skipped with a warning; an existing folder that
 * doesn't look like one this plugin generated is left alone.
 */
final class FarlandsOriginDatapackInstaller {

	/**
	 * Used both as the data directory name and as the prefix of every density function id the pack
	 * writes, such as farlandsorigin:old_overworld_noise.
	 */
	private static final String NAMESPACE = "farlandsorigin";
	private static final String PACK_FOLDER = "farlandsorigin";
	/**
	 * Sibling packs with a data directory under this namespace are deleted only if isOurs also
	 * accepts them.
	 */
	private static final String LEGACY_NAMESPACE = "classicfarlands";

	/**
	 * Each name selects data/minecraft/worldgen/noise_settings/<name>.json and is also used in the
	 * output file names final_density_<name> and vanilla_final_density_<name>.
	 */
	private static final List<String> PRESETS = List.of("overworld", "amplified", "large_biomes");

	private static final String NOISE_SETTINGS_PREFIX = "data/minecraft/worldgen/noise_settings/";
	/**
	 * Read through the class loader, so it comes from the server's own bundled vanilla data rather
	 * than from the world.
	 */
	private static final String VANILLA_FINAL_DENSITY = "data/minecraft/worldgen/density_function/overworld/final_density.json";

	private static final String SLOPED_CHEESE = "minecraft:overworld/sloped_cheese";
	private static final String BASE_3D_NOISE = "minecraft:overworld/base_3d_noise";

	private static final String BUNDLED_OLD_NOISE_RESOURCE = "data/" + NAMESPACE + "/worldgen/density_function/old_overworld_noise.json";

	private FarlandsOriginDatapackInstaller() {
	}

	/**
	 * Only IOException is caught, and it is logged rather than rethrown, so an I/O failure leaves
	 * Far Lands uninstalled without stopping bootstrap.
	 */
	static void install(final BootstrapContext context) {
		try {
			final Path serverRoot = findServerRoot();
			final String levelName = readLevelName(serverRoot);
			final Path datapacksDir = serverRoot.resolve(levelName).resolve("datapacks");
			final Path datapackDir = datapacksDir.resolve(PACK_FOLDER);

			// False means the target folder belongs to someone else, so nothing may be written
			// there.
			if (!removeOwnedDatapacks(context, datapacksDir, datapackDir)) {
				return;
			}

			final Path namespaceDensityDir = datapackDir.resolve("data").resolve(NAMESPACE).resolve("worldgen").resolve("density_function");
			final Path noiseSettingsDir = datapackDir.resolve("data").resolve("minecraft").resolve("worldgen").resolve("noise_settings");
			// createDirectories also creates datapackDir and the datapacks folder itself when
			// removeOwnedDatapacks returned early because that folder was absent.
			Files.createDirectories(namespaceDensityDir);
			Files.createDirectories(noiseSettingsDir);

			final Gson gson = new GsonBuilder().setPrettyPrinting().create();

			// Written before the presets because every wrapper names it as its when_in_range
			// branch. An IOException here aborts the whole install before any preset is written.
			writeOldOverworldNoise(context, namespaceDensityDir.resolve("old_overworld_noise.json"), gson);

			boolean wroteAny = false;
			for (final String preset : PRESETS) {
				final String resourcePath = NOISE_SETTINGS_PREFIX + preset + ".json";
				// Null covers a missing resource, unparsable JSON, or a root that is not an
				// object.
				final JsonObject settings = readJsonResource(resourcePath);
				if (settings == null) {
					context.getLogger().warn("Could not find " + resourcePath + " on the classpath - skipping " + preset + ". "
							+ "(Falls back fine if the other presets still work; see tools/build_datapack.py to install manually if this preset matters to you.)");
					continue;
				}

				final JsonObject router = settings.getAsJsonObject("noise_router");
				if (router == null || !router.has("final_density")) {
					context.getLogger().warn(resourcePath + " has no noise_router.final_density - skipping " + preset);
					continue;
				}

				final JsonElement originalFinalDensity = router.get("final_density");
				final String whenOutOfRange;
				// A string final_density is already a reference to a registered function, so it
				// can be reused directly as the fallback branch.
				if (originalFinalDensity.isJsonPrimitive()) {
					whenOutOfRange = originalFinalDensity.getAsString();
				} else {
					// An inline final_density has no id, so it is saved as its own file for the
					// wrapper to reference, e.g. farlandsorigin:vanilla_final_density_amplified
					// for the amplified preset.
					final String extractedName = "vanilla_final_density_" + preset;
					writeJson(namespaceDensityDir.resolve(extractedName + ".json"), originalFinalDensity, gson);
					whenOutOfRange = NAMESPACE + ":" + extractedName;
				}

				final JsonObject wrapper = new JsonObject();
				wrapper.addProperty("type", "minecraft:range_choice");
				final JsonObject input = new JsonObject();
				input.addProperty("type", NAMESPACE + ":radius_check");
				wrapper.add("input", input);
				// radius_check only yields 0 or 1, so the band [1, 2) picks old_overworld_noise
				// exactly when it reports 1; a 0 falls outside and keeps the vanilla density.
				wrapper.addProperty("min_inclusive", 1);
				wrapper.addProperty("max_exclusive", 2);
				wrapper.addProperty("when_in_range", NAMESPACE + ":old_overworld_noise");
				wrapper.addProperty("when_out_of_range", whenOutOfRange);

				final String wrapperName = "final_density_" + preset;
				writeJson(namespaceDensityDir.resolve(wrapperName + ".json"), wrapper, gson);

				// router is a live child of settings, so this in-place change is what gets written
				// out below.
				router.addProperty("final_density", NAMESPACE + ":" + wrapperName);

				// Same file name under data/minecraft, so the pack replaces the vanilla preset
				// rather than adding a new one.
				writeJson(noiseSettingsDir.resolve(preset + ".json"), settings, gson);
				context.getLogger().info("Wrote Far Lands override for " + preset + ".");
				wroteAny = true;
			}

			// Without at least one override the pack would do nothing, so pack.mcmeta is not
			// written and the folder is not a loadable pack.
			if (!wroteAny) {
				context.getLogger().error("Could not auto-generate any noise_settings overrides - Far Lands generation will NOT work as installed. "
						+ "This usually means Mojang restructured worldgen data paths in this Minecraft version. Try tools/build_datapack.py manually against your server jar "
						+ "for a more detailed error, and please report this version mismatch.");
				return;
			}

			// Written last, so every earlier failure path leaves the folder without a pack.mcmeta.
			writeJson(datapackDir.resolve("pack.mcmeta"), buildPackMeta(), gson);

			context.getLogger().info("FarlandsOrigin datapack auto-installed at " + datapackDir + " (only affects chunks generated from now on - see README for existing-world caveats).");
		} catch (IOException e) {
			context.getLogger().error("Failed to auto-install the FarlandsOrigin datapack - Far Lands generation will NOT work until this is fixed. "
					+ "You can install it manually instead: see tools/build_datapack.py in the README.", e);
		}
	}

	/**
	 * Removes the datapack this plugin previously generated and any outdated ones using the legacy
	 * namespace. Returns false if {@code datapackDir} already exists but {@link #isOurs(Path)} doesn't
	 * recognise it, leaving it untouched and signalling the caller to give up.
	 */
	private static boolean removeOwnedDatapacks(final BootstrapContext context, final Path datapacksDir, final Path datapackDir) throws IOException {
		// With no datapacks folder there is nothing to delete or check; install creates the folder
		// afterwards.
		if (!Files.isDirectory(datapacksDir)) {
			return true;
		}

		if (Files.exists(datapackDir)) {
			if (!isOurs(datapackDir)) {
				context.getLogger().error("{} already exists in the datapacks folder but doesn't look like it was created by FarlandsOrigin, so it was left alone "
						+ "and Far Lands generation will NOT be installed. Rename or remove it and restart.", datapackDir);
				return false;
			}
			// The whole folder is removed rather than overwritten, so files from a preset that no
			// longer generates do not linger.
			deleteRecursively(datapackDir);
			context.getLogger().info("Replacing the existing FarlandsOrigin datapack with a freshly generated one.");
		}

		// Files.list is closed by try-with-resources; only direct subdirectories are considered,
		// and packs stored as zip files are ignored.
		try (final Stream<Path> children = Files.list(datapacksDir)) {
			for (final Path child : children.filter(Files::isDirectory).toList()) {
				// Already handled above, and it may have just been deleted.
				if (child.equals(datapackDir)) {
					continue;
				}
				// Both checks must pass, so a foreign pack that merely uses the old namespace is
				// kept.
				if (!Files.isDirectory(child.resolve("data").resolve(LEGACY_NAMESPACE)) || !isOurs(child)) {
					continue;
				}
				deleteRecursively(child);
				context.getLogger().info("Removed the outdated datapack {} left by an earlier version (it uses the old '{}' namespace, which no longer exists).", child.getFileName(), LEGACY_NAMESPACE);
			}
		}

		return true;
	}

	/**
	 * True if {@code datapackFolder} was probably generated by this plugin: it has a
	 * {@value #NAMESPACE} data dir, or a {@value #LEGACY_NAMESPACE} data dir and a pack.mcmeta
	 * mentioning "FarlandsOrigin" or "ClassicFarlands", or otherwise a pack.mcmeta mentioning
	 * "FarlandsOrigin".
	 */
	static boolean isOurs(final Path datapackFolder) {
		// A data directory under the current namespace alone counts as proof, regardless of
		// pack.mcmeta.
		if (Files.isDirectory(datapackFolder.resolve("data").resolve(NAMESPACE))) {
			return true;
		}
		if (Files.isDirectory(datapackFolder.resolve("data").resolve(LEGACY_NAMESPACE))) {
			return descriptionMentions(datapackFolder, "FarlandsOrigin", "ClassicFarlands");
		}
		return descriptionMentions(datapackFolder, "FarlandsOrigin");
	}

	/**
	 * Matches case-sensitively against the whole pack.mcmeta text, not only its description. A
	 * missing or unreadable file counts as no match.
	 */
	private static boolean descriptionMentions(final Path datapackFolder, final String... needles) {
		try {
			final String meta = Files.readString(datapackFolder.resolve("pack.mcmeta"), StandardCharsets.UTF_8);
			for (final String needle : needles) {
				if (meta.contains(needle)) {
					return true;
				}
			}
		} catch (final IOException ignored) {
		}
		return false;
	}

	private static void deleteRecursively(final Path root) throws IOException {
		try (final Stream<Path> paths = Files.walk(root)) {
			// Reverse path order puts every child before its parent, e.g. root/a/b.json, then
			// root/a, then root, so each directory is already empty when it is deleted.
			for (final Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
				Files.delete(path);
			}
		}
	}

	/**
	 * Derives {@code old_overworld_noise.json} from the server's own vanilla
	 * {@code overworld/final_density.json} by swapping the {@code when_out_of_range} of the
	 * {@code minecraft:range_choice} on {@value #SLOPED_CHEESE} to {@value #BASE_3D_NOISE}. If the file
	 * can't be loaded or no such node is found, falls back to the copy bundled in this plugin's jar.
	 */
	private static void writeOldOverworldNoise(final BootstrapContext context, final Path destination, final Gson gson) throws IOException {
		final JsonObject vanilla = readJsonResource(VANILLA_FINAL_DENSITY);
		// replaceUndergroundBranch edits vanilla in place, so the tree written next already
		// carries the swapped branch.
		if (vanilla != null && replaceUndergroundBranch(vanilla)) {
			writeJson(destination, vanilla, gson);
			context.getLogger().info("Derived old_overworld_noise from this server's own overworld/final_density.");
			return;
		}

		context.getLogger().warn("Could not derive old_overworld_noise from " + VANILLA_FINAL_DENSITY + " (its structure no longer has a "
				+ "range_choice on " + SLOPED_CHEESE + "?) - falling back to the copy bundled in this plugin, which matches Minecraft 26.3 "
				+ "and may not match a newer version.");
		// The bundled copy overwrites any existing file. If it is missing from the jar, the
		// IOException ends the install.
		copyBundledResource(BUNDLED_OLD_NOISE_RESOURCE, destination);
	}

	/**
	 * Walks a density function JSON tree depth-first and swaps the {@code when_out_of_range} of the
	 * first {@code minecraft:range_choice} whose {@code input} is {@value #SLOPED_CHEESE} to
	 * {@value #BASE_3D_NOISE}. Returns whether such a node was found.
	 */
	private static boolean replaceUndergroundBranch(final JsonElement node) {
		// Depth-first in entry order, stopping at the first match. Primitives and null values
		// simply yield false.
		if (node.isJsonObject()) {
			final JsonObject object = node.getAsJsonObject();
			if (isSlopedCheeseRangeChoice(object)) {
				// Only the out-of-range branch is changed; the in-range branch and the thresholds
				// stay as vanilla defined them.
				object.addProperty("when_out_of_range", BASE_3D_NOISE);
				return true;
			}
			for (final Map.Entry<String, JsonElement> entry : object.entrySet()) {
				if (replaceUndergroundBranch(entry.getValue())) {
					return true;
				}
			}
		} else if (node.isJsonArray()) {
			for (final JsonElement element : node.getAsJsonArray()) {
				if (replaceUndergroundBranch(element)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isSlopedCheeseRangeChoice(final JsonObject object) {
		if (!"minecraft:range_choice".equals(stringOrNull(object.get("type")))) {
			return false;
		}
		// Only a plain string reference matches; an inline object input gives null from
		// stringOrNull and is skipped.
		if (!SLOPED_CHEESE.equals(stringOrNull(object.get("input")))) {
			return false;
		}
		return object.has("when_out_of_range");
	}

	private static String stringOrNull(final JsonElement element) {
		return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
	}

	private static JsonObject buildPackMeta() throws IOException {
		final int major = detectDataFormat();

		final JsonObject pack = new JsonObject();
		pack.addProperty("description", "FarlandsOrigin - Far Lands worldgen overrides (auto-installed)");
		// Setting min and max to the same detected value declares support for exactly this
		// server's format.
		pack.addProperty("min_format", major);
		pack.addProperty("max_format", major);

		final JsonObject packMeta = new JsonObject();
		packMeta.add("pack", pack);
		return packMeta;
	}

	/**
	 * The data pack format this server version expects, asked from {@link SharedConstants}; if that
	 * fails, read from {@code pack_version.data_major} in the classpath's {@code version.json}.
	 */
	private static int detectDataFormat() throws IOException {
		try {
			// The primary source, asked directly from the running server.
			return SharedConstants.getCurrentVersion().packVersion(PackType.SERVER_DATA).major();
		} catch (final RuntimeException e) {
			final JsonObject versionJson = readJsonResource("version.json");
			if (versionJson != null && versionJson.has("pack_version")) {
				final JsonObject packVersion = versionJson.getAsJsonObject("pack_version");
				if (packVersion.has("data_major")) {
					return packVersion.get("data_major").getAsInt();
				}
			}
			// Reached only when neither source yields a number. By then the preset files are
			// already on disk, but without pack.mcmeta.
			throw new IOException("Could not determine this server's data pack format", e);
		}
	}

	private static Path findServerRoot() {
		// Resolving the empty path against the working directory gives the directory the server
		// was started from.
		return Path.of("").toAbsolutePath();
	}

	private static String readLevelName(final Path serverRoot) throws IOException {
		final Path propsFile = serverRoot.resolve("server.properties");
		if (!Files.exists(propsFile)) {
			// Falls back to world both when server.properties is absent and, below, when it lacks
			// a level-name key.
			return "world";
		}
		final Properties props = new Properties();
		try (final InputStream in = Files.newInputStream(propsFile)) {
			props.load(in);
		}
		return props.getProperty("level-name", "world");
	}

	private static JsonObject readJsonResource(final String path) {
		try (final InputStream in = FarlandsOriginDatapackInstaller.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null) {
				return null;
			}
			try (final Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				// getAsJsonObject throws on a non-object root, and the catch below turns that into
				// null, like any other read or parse failure.
				return JsonParser.parseReader(reader).getAsJsonObject();
			}
		} catch (final Exception ignored) {
			return null;
		}
	}

	/**
	 * Copies a resource shipped inside this plugin's own jar straight to {@code dest} without parsing
	 * it as JSON.
	 */
	private static void copyBundledResource(final String resourcePath, final Path dest) throws IOException {
		try (final InputStream in = FarlandsOriginDatapackInstaller.class.getClassLoader().getResourceAsStream(resourcePath)) {
			if (in == null) {
				throw new IOException("Bundled resource " + resourcePath + " not found in this plugin's own jar - the build is broken (missing src/main/resources file).");
			}
			Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static void writeJson(final Path path, final JsonElement element, final Gson gson) throws IOException {
		// Files.writeString replaces an existing file, so repeated runs overwrite earlier output.
		Files.writeString(path, gson.toJson(element), StandardCharsets.UTF_8);
	}
}
