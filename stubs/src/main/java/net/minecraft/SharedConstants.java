// Stand-in for Minecraft's SharedConstants, with only what this project calls. Not Minecraft.
package net.minecraft;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonParser;

import net.minecraft.server.packs.PackType;

/**
 * The game's debug flags and version.
 */
public final class SharedConstants {

    /**
     * True only when the system properties MC_DEBUG_ENABLED and MC_DEBUG_ENABLE_FARLANDS are both
     * "true" as this class initialises. Computed, so javac does not inline it into callers.
     */
    public static final boolean DEBUG_ENABLE_FARLANDS =
            Boolean.getBoolean("MC_DEBUG_ENABLED") && Boolean.getBoolean("MC_DEBUG_ENABLE_FARLANDS");

    private SharedConstants() {
    }

    /** Read from the classpath's version.json. */
    public static Version getCurrentVersion() {
        try (InputStream in = SharedConstants.class.getClassLoader().getResourceAsStream("version.json")) {
            var packVersion = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("pack_version");
            return new Version(packVersion.get("data_major").getAsInt());
        } catch (Exception e) {
            throw new IllegalStateException("Could not read version.json", e);
        }
    }

    public record Version(int dataMajor) {

        public PackFormat packVersion(PackType type) {
            return new PackFormat(this.dataMajor);
        }
    }

    public record PackFormat(int major) {
    }
}
