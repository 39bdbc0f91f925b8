/*
 * Runs at plugin enable. It reapplies the distance from the Bukkit config, then checks three
 * conditions in order: agent attached, Minecraft's Far Lands flag on, and BlendedNoise patched. It
 * logs an error for the first condition that fails, or a single info line when all hold.
 */
package dev.xeaf.farlandsorigin;

import net.minecraft.SharedConstants;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads the configured distance and reports whether the java agent attached and the terrain
 * hooks are active.
 */
public final class FarlandsOrigin extends JavaPlugin {
    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so getConfig below reads the same
        // file the bootstrap already parsed directly.
        saveDefaultConfig();
        // Applied again after saveDefaultConfig, falling back to BASE_DISTANCE when the key is absent.
        FarlandsOriginState.reload(this.getConfig().getInt("distance", FarlandsOriginState.BASE_DISTANCE));
        boolean agentAttached = FarlandsOriginAgent.isAttached();
        boolean precisionFixReverted = SharedConstants.DEBUG_ENABLE_FARLANDS;
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        // BlendedNoiseTransformer.transform sets it only after hooking at least one return.
        boolean terrainNoiseHooked = Boolean.getBoolean(BlendedNoiseTransformer.PATCHED_PROPERTY);
        // The branches are exclusive, so a later problem is not reported while an earlier check
        // still fails.
        if (!agentAttached) {
            this.getSLF4JLogger().error(
                    "The FarlandsOrigin java agent did not attach, so Far Lands terrain will NOT generate "
                    + "(you get vanilla terrain). Add -javaagent:plugins/{} to your server start flags, "
                    + "before -jar, and restart.", this.getFile().getName());
        } else if (!precisionFixReverted) {
            this.getSLF4JLogger().error(
                    "The agent attached but Minecraft's Far Lands flag (SharedConstants.DEBUG_ENABLE_FARLANDS) "
                    + "is off, so the noise precision fix is still active and Far Lands will not form. "
                    + "Something set MC_DEBUG_ENABLE_FARLANDS=false (or MC_DEBUG_ENABLED=false) before "
                    + "the game started.");
        } else if (!terrainNoiseHooked) {
            this.getSLF4JLogger().error(
                    "The agent attached but could not hook BlendedNoise (see the \"[FarlandsOrigin]\" lines "
                    + "earlier in the log). Far Lands will still form, but the configured distance won't "
                    + "be honoured exactly.");
        } else {
            this.getSLF4JLogger().info("FarlandsOrigin active: Far Lands generate from {} blocks out.",
                    FarlandsOriginState.SWITCH_DISTANCE);
        }
    }

    @Override
    public void onDisable() {
    }
}
