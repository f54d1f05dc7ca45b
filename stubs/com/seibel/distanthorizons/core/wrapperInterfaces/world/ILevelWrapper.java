// Stand-in for Distant Horizons' ILevelWrapper (not the real interface): DH's own view of a level.
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

public interface ILevelWrapper extends IDhApiLevelWrapper {
}
