// Stand-in for Minecraft's BlockState (not the real class): one state per block.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block.air;
    }

    public FluidState getFluidState() {
        return block.fluid.defaultFluidState();
    }

    /**
     * Both arguments are ignored, and every state gives its block's one map colour; the game's
     * blocks can set a colour per state.
     */
    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return block.mapColor;
    }
}
