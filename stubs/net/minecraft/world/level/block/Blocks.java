// Stand-in for Minecraft's Blocks (not the real class): the blocks the example's terrain uses,
// looked up by id.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    private static final Map<ResourceLocation, Block> BY_ID = new HashMap<>();

    public static final Block AIR = register("air", MapColor.NONE, 0, 0, Block.Tint.NONE, Fluid.EMPTY, true);
    public static final Block STONE = register("stone", MapColor.STONE, 0x7D7D7D, 0x7D7D7D, Block.Tint.NONE, Fluid.EMPTY, false);
    // The grass top is grey in its texture and takes the biome's grass colour.
    public static final Block GRASS_BLOCK = register("grass_block", MapColor.GRASS, 0x939393, 0x7F6A4A, Block.Tint.GRASS, Fluid.EMPTY, false);
    public static final Block SAND = register("sand", MapColor.SAND, 0xDBCFA3, 0xDBCFA3, Block.Tint.NONE, Fluid.EMPTY, false);
    public static final Block SNOW_BLOCK = register("snow_block", MapColor.SNOW, 0xF9FEFE, 0xF9FEFE, Block.Tint.NONE, Fluid.EMPTY, false);
    public static final Block WATER = register("water", MapColor.WATER, 0xBCBCBC, 0xBCBCBC, Block.Tint.WATER, Fluid.WATER, false);
    public static final Block LAVA = register("lava", MapColor.FIRE, 0xCF5B13, 0xCF5B13, Block.Tint.NONE, Fluid.LAVA, false);

    private Blocks() {}

    private static Block register(String name, MapColor map, int top, int side, Block.Tint tint, Fluid fluid,
                                  boolean air) {
        Block b = new Block(ResourceLocation.withDefaultNamespace(name), map, top, side, tint, fluid, air);
        BY_ID.put(b.id, b);
        return b;
    }

    /** The block with this id, or null. */
    public static Block byId(ResourceLocation id) {
        return BY_ID.get(id);
    }
}
