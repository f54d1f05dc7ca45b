// Stand-in for Distant Horizons' IDhApiBiomeWrapper (not the real interface): a wrapped Minecraft
// biome Holder.
package com.seibel.distanthorizons.api.interfaces.block;

public interface IDhApiBiomeWrapper {
    Object getWrappedMcObject();
}
