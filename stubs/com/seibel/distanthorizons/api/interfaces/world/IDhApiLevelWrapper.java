// Stand-in for Distant Horizons' IDhApiLevelWrapper (not the real interface): a wrapped Minecraft
// level.
package com.seibel.distanthorizons.api.interfaces.world;

public interface IDhApiLevelWrapper {
    Object getWrappedMcObject();
}
