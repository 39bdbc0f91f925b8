// Stand-in for the Paper server's start: not Paper. It does the host's part for the jars in
// plugins/ and no more: bootstrap, load the world's terrain noise, enable, sample, disable.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;

import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;

import org.bukkit.plugin.java.JavaPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * Run from the server folder: {@code java [-javaagent:plugins/<jar>] -jar standin-server.jar X...}.
 * For each block X it prints what the overworld generates at (X, 64, 0).
 */
public final class StandInServer {
    private static final String OVERWORLD_WRAPPER =
            "datapacks/farlandsorigin/data/farlandsorigin/worldgen/density_function/final_density_overworld.json";

    /** The bootstrap context the server hands each plug-in. */
    public record Context(Path getDataDirectory, Logger getLogger) implements BootstrapContext {
    }

    private record Plugin(Path jar, ClassLoader loader, Map<String, Object> description) {

        String name() {
            return (String) this.description.get("name");
        }

        Path dataDirectory() {
            return Path.of("plugins", name());
        }
    }

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        List<Plugin> plugins = new ArrayList<>();
        for (Path jar : pluginJars()) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, StandInServer.class.getClassLoader());
            URL descriptionFile = loader.findResource("paper-plugin.yml");
            // A jar that has only a Bukkit plugin.yml is skipped here, unlike Paper, which also
            // loads such jars as Bukkit plug-ins.
            if (descriptionFile == null) {
                System.err.println(jar + " has no paper-plugin.yml; skipped.");
                continue;
            }
            Map<String, Object> description;
            try (InputStream in = descriptionFile.openStream()) {
                description = new Yaml().load(in);
            }
            Plugin plugin = new Plugin(jar, loader, description);
            plugins.add(plugin);
            if (description.get("bootstrapper") instanceof String bootstrapper) {
                ((PluginBootstrap) newInstance(loader, bootstrapper))
                        .bootstrap(new Context(plugin.dataDirectory(), LoggerFactory.getLogger(plugin.name())));
            }
        }

        // The world loads before plug-ins are enabled, and with it the classes the agent patches.
        String levelName = readLevelName();
        // The terrain noise is always seeded with 0 here, whereas a Paper server seeds world
        // generation from the world's seed.
        DensitySampler terrain = new BlendedNoise().compileSampler(RandomSource.create(0L));

        List<JavaPlugin> enabled = new ArrayList<>();
        for (Plugin plugin : plugins) {
            JavaPlugin main = (JavaPlugin) newInstance(plugin.loader(), (String) plugin.description().get("main"));
            main.init(plugin.jar().toFile(), plugin.dataDirectory().toFile(), LoggerFactory.getLogger(plugin.name()));
            main.onEnable();
            enabled.add(main);
        }

        Path wrapperFile = Path.of(levelName).resolve(OVERWORLD_WRAPPER);
        JsonObject wrapper = Files.isRegularFile(wrapperFile) ? JsonParser.parseString(Files.readString(wrapperFile)).getAsJsonObject() : null;
        DensitySampler input = wrapper == null ? null : compile(wrapper.getAsJsonObject("input"));
        SamplerContext context = new SamplerContext();
        for (String arg : args) {
            int x = Integer.parseInt(arg);
            String choice = "no " + wrapperFile;
            if (input != null) {
                // As minecraft:range_choice does: the input's value picks one of the two branches.
                float value = input.sampleValue(context, x, 64, 0);
                boolean inRange = value >= wrapper.get("min_inclusive").getAsDouble() && value < wrapper.get("max_exclusive").getAsDouble();
                choice = "input=" + value + " branch=" + wrapper.get(inRange ? "when_in_range" : "when_out_of_range").getAsString();
            }
            System.out.println("x=" + x + " " + choice + " blended_noise=" + terrain.sampleValue(context, x, 64, 0));
        }

        for (JavaPlugin main : enabled) {
            main.onDisable();
        }
    }

    private static List<Path> pluginJars() throws IOException {
        Path folder = Files.createDirectories(Path.of("plugins"));
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(file -> file.toString().endsWith(".jar")).sorted().toList();
        }
    }

    private static Object newInstance(ClassLoader loader, String className) throws ReflectiveOperationException {
        return loader.loadClass(className).getDeclaredConstructor().newInstance();
    }

    private static String readLevelName() throws IOException {
        Properties properties = new Properties();
        Path file = Path.of("server.properties");
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
        }
        return properties.getProperty("level-name", "world");
    }

    /** Looks the function's type up in the registry and compiles what its codec decodes. */
    private static DensitySampler compile(JsonObject function) {
        Identifier type = Identifier.parse(function.get("type").getAsString());
        MapCodec<? extends DensityFunction> codec = BuiltInRegistries.DENSITY_FUNCTION_TYPE.get(type);
        if (codec == null) {
            throw new IllegalStateException("Unknown density function type " + type);
        }
        return codec.decode(function).compileSampler(new DensityFunction.CompileContext());
    }
}
