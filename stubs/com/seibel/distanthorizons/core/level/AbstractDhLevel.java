// Stand-in for the common part of Distant Horizons' levels (not the real class): a level wrapper
// and the provider of the level's saved sections.
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.Level;

public abstract class AbstractDhLevel implements IDhLevel {
    private final ILevelWrapper wrapper;
    private final FullDataSourceProviderV2 provider;

    protected AbstractDhLevel(ILevelWrapper wrapper, String side, Level level) {
        this.wrapper = wrapper;
        this.provider = new FullDataSourceProviderV2(side, level.dimension().location());
    }

    @Override
    public ILevelWrapper getLevelWrapper() {
        return wrapper;
    }

    @Override
    public FullDataSourceProviderV2 getFullDataProvider() {
        return provider;
    }

    /** Runs on the calling thread; the returned future is already complete. */
    @Override
    public CompletableFuture<Void> updateDataSourcesAsync(FullDataSourceV2 src) {
        return CompletableFuture.runAsync(() -> provider.update(src), Runnable::run);
    }
}
