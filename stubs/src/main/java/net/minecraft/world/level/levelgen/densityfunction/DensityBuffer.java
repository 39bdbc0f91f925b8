// Stand-in for Minecraft's density buffer, with only what this project calls. Not Minecraft.
package net.minecraft.world.level.levelgen.densityfunction;

public final class DensityBuffer {
    private final float[] values;

    public DensityBuffer(int size) {
        this.values = new float[size];
    }

    public void set(int index, float value) {
        this.values[index] = value;
    }

    public float get(int index) {
        return this.values[index];
    }
}
