// Stand-in for Distant Horizons' DhApiLevelUnloadEvent (not the real class): fired when DH unloads
// one of its levels.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public abstract class DhApiLevelUnloadEvent {
    public abstract void onLevelUnload(DhApiEventParam<EventParam> event);

    public static class EventParam {
        /** The wrapper of the level being unloaded. */
        public final IDhApiLevelWrapper levelWrapper;

        public EventParam(IDhApiLevelWrapper levelWrapper) {
            this.levelWrapper = levelWrapper;
        }
    }
}
