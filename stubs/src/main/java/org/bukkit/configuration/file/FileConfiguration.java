// Stand-in for Bukkit's plug-in configuration, with only what this project calls. Not Bukkit.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The top-level keys of a YAML file.
 */
public final class FileConfiguration {
    private final Map<?, ?> values;

    private FileConfiguration(Map<?, ?> values) {
        this.values = values;
    }

    /** A missing or empty file gives an empty configuration. */
    public static FileConfiguration load(Path file) {
        if (!Files.isRegularFile(file)) {
            return new FileConfiguration(Map.of());
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Object loaded = new Yaml().load(reader);
            return new FileConfiguration(loaded instanceof Map<?, ?> map ? map : Map.of());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The value at {@code path}, or {@code def} where it is absent or not a number. */
    public int getInt(String path, int def) {
        return this.values.get(path) instanceof Number number ? number.intValue() : def;
    }
}
