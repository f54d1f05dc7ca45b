// Stand-in for Xaero's World Map block colour code (not the real class): a block's colour is the
// average colour of its top-face texture times the biome's tint for that block.
package xaero.map.misc;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockColours {
    private BlockColours() {}

    /** 0xRRGGBB, or -1 for a block with no texture to take a colour from (air). */
    public static int getColour(BlockState state, Holder<Biome> biome) {
        if (state.isAir()) return -1;
        Block block = state.getBlock();
        int tint = biome == null ? 0xFFFFFF : block.tintColour(biome.value());
        int rgb = block.topColour;
        int r = (rgb >> 16 & 0xFF) * (tint >> 16 & 0xFF) / 255;
        int g = (rgb >> 8 & 0xFF) * (tint >> 8 & 0xFF) / 255;
        int b = (rgb & 0xFF) * (tint & 0xFF) / 255;
        return r << 16 | g << 8 | b;
    }
}
