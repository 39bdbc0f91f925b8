// Stand-in for Minecraft's value range, with only what this project calls. Not Minecraft.
package net.minecraft.util;

public record Interval(float min, float max) {

    public static Interval of(float min, float max) {
        return new Interval(min, max);
    }
}
