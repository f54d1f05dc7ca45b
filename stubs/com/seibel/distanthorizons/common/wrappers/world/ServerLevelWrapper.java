// Stand-in for Distant Horizons' server level wrapper (not the real class): wraps a ServerLevel.
package com.seibel.distanthorizons.common.wrappers.world;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import net.minecraft.server.level.ServerLevel;

public class ServerLevelWrapper implements ILevelWrapper {
    private final ServerLevel level;

    public ServerLevelWrapper(ServerLevel level) {
        this.level = level;
    }

    @Override
    public ServerLevel getWrappedMcObject() {
        return level;
    }
}
