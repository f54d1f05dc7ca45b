// Stand-in for Distant Horizons' server level (not the real class): the DH level of a ServerLevel.
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;

public class DhServerLevel implements IDhLevel {
    private final ServerLevelWrapper wrapper;
    private final FullDataSourceProviderV2 provider;

    public DhServerLevel(ServerLevel level) {
        this.wrapper = new ServerLevelWrapper(level);
        this.provider = new FullDataSourceProviderV2("server", level.dimension().location());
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
