// Stand-in for Distant Horizons' IClientLevelWrapper (not the real interface): a client level that
// can colour blocks.
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;

import java.awt.Color;

public interface IClientLevelWrapper extends ILevelWrapper {
    /** DH's own colour for the block at x, y, z; fails for air or when colouring throws. */
    DhApiResult<Color> getBlockColorPreApi(IDhApiBlockStateWrapper block, IDhApiBiomeWrapper biome,
                                           int x, int y, int z, FullDataSourceV2 src);
}
