// Stand-in for Distant Horizons' client level (not the real class): the DH level of a ClientLevel.
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import net.minecraft.client.multiplayer.ClientLevel;

public class DhClientLevel extends AbstractDhLevel implements IDhClientLevel {
    public DhClientLevel(ClientLevel level) {
        super(new ClientLevelWrapper(level), "client", level);
    }

    /** The same wrapper serves as the level wrapper and the client level wrapper. */
    @Override
    public IClientLevelWrapper getClientLevelWrapper() {
        return (IClientLevelWrapper) getLevelWrapper();
    }
}
