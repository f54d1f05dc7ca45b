// Stand-in for Distant Horizons' AbstractDhWorld (not the real class): the loaded DH levels. This
// stand-in has one world for both sides, since server and client run in one JVM here.
package com.seibel.distanthorizons.core.world;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelUnloadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.core.level.IDhLevel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AbstractDhWorld {
    private final List<IDhLevel> levels = new CopyOnWriteArrayList<>();

    public Iterable<IDhLevel> getAllLoadedLevels() {
        return levels;
    }

    public void loadLevel(IDhLevel level) {
        levels.add(level);
    }

    /** Removes the level and fires every bound DhApiLevelUnloadEvent with its level wrapper. */
    public void unloadLevel(IDhLevel level) {
        levels.remove(level);
        var param = new DhApiEventParam<>(new DhApiLevelUnloadEvent.EventParam(level.getLevelWrapper()));
        for (DhApiLevelUnloadEvent handler : DhApi.events.getHandlers(DhApiLevelUnloadEvent.class)) {
            handler.onLevelUnload(param);
        }
    }
}
