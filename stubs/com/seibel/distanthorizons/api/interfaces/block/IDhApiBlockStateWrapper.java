// Stand-in for Distant Horizons' IDhApiBlockStateWrapper (not the real interface): a wrapped
// Minecraft BlockState.
package com.seibel.distanthorizons.api.interfaces.block;

public interface IDhApiBlockStateWrapper {
    Object getWrappedMcObject();

    boolean isAir();

    boolean isLiquid();
}
