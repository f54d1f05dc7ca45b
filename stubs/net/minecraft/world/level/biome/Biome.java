// Stand-in for Minecraft's Biome (not the real class): the tint colours, 0xRRGGBB.
package net.minecraft.world.level.biome;

public record Biome(int grassColour, int foliageColour, int waterColour) {
}
