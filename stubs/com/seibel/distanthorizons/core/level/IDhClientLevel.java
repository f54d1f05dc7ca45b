// Stand-in for Distant Horizons' IDhClientLevel (not the real interface): a DH level on the client.
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

public interface IDhClientLevel extends IDhLevel {
    IClientLevelWrapper getClientLevelWrapper();
}
