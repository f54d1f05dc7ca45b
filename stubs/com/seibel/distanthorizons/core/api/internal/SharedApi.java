// Stand-in for Distant Horizons' SharedApi (not the real class): holds the current DH world.
package com.seibel.distanthorizons.core.api.internal;

import com.seibel.distanthorizons.core.world.AbstractDhWorld;

public final class SharedApi {
    private static volatile AbstractDhWorld world;

    private SharedApi() {}

    /** The current world, or null when none is loaded. */
    public static AbstractDhWorld getAbstractDhWorld() {
        return world;
    }

    public static void setDhWorld(AbstractDhWorld newWorld) {
        world = newWorld;
    }
}
