// Stand-in for Distant Horizons' client level wrapper (not the real class): wraps a ClientLevel and
// colours blocks.
package com.seibel.distanthorizons.common.wrappers.world;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import java.awt.Color;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Averages the block's top and side colours and scales each channel by the biome tint, where
 * Distant Horizons instead samples the block's texture colour.
 */
public class ClientLevelWrapper implements IClientLevelWrapper {
    private final ClientLevel level;

    public ClientLevelWrapper(ClientLevel level) {
        this.level = level;
    }

    @Override
    public ClientLevel getWrappedMcObject() {
        return level;
    }

    /** The average of the block's top and side colours, times the biome tint when a biome is given. */
    @Override
    @SuppressWarnings("unchecked")
    public DhApiResult<Color> getBlockColorPreApi(IDhApiBlockStateWrapper block, IDhApiBiomeWrapper biome,
                                                  int x, int y, int z, FullDataSourceV2 src) {
        try {
            if (block.isAir()) return DhApiResult.createFail("air has no colour");
            Block b = ((BlockState) block.getWrappedMcObject()).getBlock();
            int tint = biome == null ? 0xFFFFFF
                    : b.tintColour(((Holder<Biome>) biome.getWrappedMcObject()).value());
            int[] rgb = new int[3];
            for (int i = 0; i < 3; i++) {
                int shift = 16 - 8 * i;
                int avg = (((b.topColour >> shift) & 0xFF) + ((b.sideColour >> shift) & 0xFF)) / 2;
                rgb[i] = avg * ((tint >> shift) & 0xFF) / 255;
            }
            return DhApiResult.createSuccess(new Color(rgb[0], rgb[1], rgb[2]));
        } catch (RuntimeException e) {
            return DhApiResult.createFail(String.valueOf(e));
        }
    }
}
