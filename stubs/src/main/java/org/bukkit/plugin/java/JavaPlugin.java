// Stand-in for Bukkit's JavaPlugin, with only what this project and the stand-in server call. Not Bukkit.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.FileConfiguration;
import org.slf4j.Logger;

/**
 * A plug-in's main class. The server creates it, calls {@link #init} and then {@link #onEnable()}.
 */
public abstract class JavaPlugin {
    private File file;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the server once, before {@link #onEnable()}. */
    public final void init(File file, File dataFolder, Logger logger) {
        this.file = file;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Copies the jar's config.yml into the data folder, unless the folder has one already. */
    public void saveDefaultConfig() {
        Path target = configFile();
        if (Files.exists(target)) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The plug-in jar has no config.yml");
            }
            Files.createDirectories(target.getParent());
            Files.copy(in, target);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The data folder's config.yml, read on the first call. */
    public FileConfiguration getConfig() {
        if (this.config == null) {
            this.config = FileConfiguration.load(configFile());
        }
        return this.config;
    }

    public Logger getSLF4JLogger() {
        return this.logger;
    }

    public File getFile() {
        return this.file;
    }

    private Path configFile() {
        return this.dataFolder.toPath().resolve("config.yml");
    }
}
