// Stand-in for Minecraft's Block (not the real class). The game keeps a block's look in its
// textures and block colour handlers; here a block carries the average colour of its top face and
// of its sides, and which biome colour tints it.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;

public class Block {
    public enum Tint { NONE, GRASS, FOLIAGE, WATER }

    public final ResourceLocation id;
    public final MapColor mapColor;
    public final int topColour;
    public final int sideColour;
    public final Tint tint;
    public final Fluid fluid;
    public final boolean air;
    private final BlockState defaultState = new BlockState(this);

    public Block(ResourceLocation id, MapColor mapColor, int topColour, int sideColour, Tint tint, Fluid fluid,
                 boolean air) {
        this.id = id;
        this.mapColor = mapColor;
        this.topColour = topColour;
        this.sideColour = sideColour;
        this.tint = tint;
        this.fluid = fluid;
        this.air = air;
    }

    /** The biome colour that multiplies this block's texture colour, 0xFFFFFF for none. */
    public int tintColour(Biome biome) {
        return switch (tint) {
            case GRASS -> biome.grassColour();
            case FOLIAGE -> biome.foliageColour();
            case WATER -> biome.waterColour();
            case NONE -> 0xFFFFFF;
        };
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
