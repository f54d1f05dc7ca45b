// Stand-in for Minecraft's DimensionType (not the real class): the three values the mod reads.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasCeiling, int minY, int logicalHeight) {
    public static final DimensionType OVERWORLD = new DimensionType(false, -64, 384);
}
