// Stand-in for Distant Horizons' DhApiTerrainDataPoint (not the real class): one run of the same
// block and biome in a column.
package com.seibel.distanthorizons.api.objects.data;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;

public class DhApiTerrainDataPoint {
    public final IDhApiBlockStateWrapper blockStateWrapper;
    public final IDhApiBiomeWrapper biomeWrapper;
    /** One above the run's top block, counted from the level's minY. */
    public final int topYBlockPos;
    /** The run's bottom block, counted from the level's minY. */
    public final int bottomYBlockPos;

    public DhApiTerrainDataPoint(IDhApiBlockStateWrapper blockStateWrapper, IDhApiBiomeWrapper biomeWrapper,
                                 int topYBlockPos, int bottomYBlockPos) {
        this.blockStateWrapper = blockStateWrapper;
        this.biomeWrapper = biomeWrapper;
        this.topYBlockPos = topYBlockPos;
        this.bottomYBlockPos = bottomYBlockPos;
    }
}
