// Stand-in for Distant Horizons' server level (not the real class): the DH level of a ServerLevel.
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;

import net.minecraft.server.level.ServerLevel;

public class DhServerLevel extends AbstractDhLevel {
    public DhServerLevel(ServerLevel level) {
        super(new ServerLevelWrapper(level), "server", level);
    }
}
