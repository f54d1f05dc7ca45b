// Stand-in for Distant Horizons' block state wrapper (not the real class): one wrapper per
// BlockState, so wrappers compare by identity.
package com.seibel.distanthorizons.common.wrappers.block;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateWrapper implements IDhApiBlockStateWrapper {
    private static final Map<BlockState, BlockStateWrapper> INTERNED = new ConcurrentHashMap<>();

    private final BlockState state;

    private BlockStateWrapper(BlockState state) {
        this.state = state;
    }

    public static BlockStateWrapper of(BlockState state) {
        return INTERNED.computeIfAbsent(state, BlockStateWrapper::new);
    }

    @Override
    public BlockState getWrappedMcObject() {
        return state;
    }

    @Override
    public boolean isAir() {
        return state.isAir();
    }

    @Override
    public boolean isLiquid() {
        return !state.getFluidState().isEmpty();
    }
}
