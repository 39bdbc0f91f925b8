// Stand-in for Minecraft's pack types, with only what this project calls. Not Minecraft.
package net.minecraft.server.packs;

public enum PackType {
    SERVER_DATA
}
