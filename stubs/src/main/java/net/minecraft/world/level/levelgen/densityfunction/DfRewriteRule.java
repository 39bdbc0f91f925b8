// Stand-in for Minecraft's density function rewrite rule; nothing here calls into it. Not Minecraft.
package net.minecraft.world.level.levelgen.densityfunction;

public interface DfRewriteRule {
}
