/*
 * Enables the plug-in on a temporary data folder and checks the first message it logs. The bundled
 * config is saved and its distance applied. Without the agent, or with the agent but no Far Lands
 * flag, the message says which is missing. enable is also called from FarlandsOriginAgentIT.
 */
package dev.xeaf.farlandsorigin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Queue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.event.SubstituteLoggingEvent;
import org.slf4j.helpers.SubstituteLogger;

class FarlandsOriginTest {
    @TempDir
    Path dataFolder;

    /** Enables the plug-in as the server does and returns the message it logs. */
    static String enable(Path dataFolder) {
        // With no delegate, the SubstituteLogger queues each event, so the first one is the
        // message enable returns; if nothing is logged, remove throws.
        Queue<SubstituteLoggingEvent> log = new ArrayDeque<>();
        FarlandsOrigin plugin = new FarlandsOrigin();
        plugin.init(new File("FarlandsOrigin-1.1.0.jar"), dataFolder.toFile(), new SubstituteLogger("FarlandsOrigin", log, false));
        plugin.onEnable();
        return log.remove().getMessage();
    }

    @AfterEach
    void restore() {
        // Resets what the tests change, so the agent flag and the distance don't leak into later
        // tests.
        System.clearProperty("farlandsorigin.agentAttached");
        FarlandsOriginState.reload(FarlandsOriginState.BASE_DISTANCE);
    }

    @Test
    void savesTheDefaultConfigAndAppliesItsDistance() throws IOException {
        // Starting from 997 makes the later 12,550,821 show that enable read the saved config; by
        // reload's rule its distance rounds down to 12,550,824.
        FarlandsOriginState.reload(1000);
        enable(this.dataFolder);
        try (InputStream bundled = FarlandsOrigin.class.getClassLoader().getResourceAsStream("config.yml")) {
            assertEquals(new String(bundled.readAllBytes(), StandardCharsets.UTF_8), Files.readString(this.dataFolder.resolve("config.yml")));
        }
        assertEquals(12550821, FarlandsOriginState.SWITCH_DISTANCE);
    }

    @Test
    void reportsTheMissingAgentThenTheFarLandsFlagBeingOff() {
        // This JVM runs without the agent, and without the MC_DEBUG properties that it sets.
        assertTrue(enable(this.dataFolder).contains("java agent did not attach"));
        // Marks the agent as attached, so enable moves on to the next check.
        System.setProperty("farlandsorigin.agentAttached", "true");
        assertTrue(enable(this.dataFolder).contains("Far Lands flag"));
    }
}
