// Stand-in for Distant Horizons' client level (not the real class): the DH level of a ClientLevel.
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.multiplayer.ClientLevel;

public class DhClientLevel implements IDhClientLevel {
    /** Serves as both the level wrapper and the client level wrapper. */
    private final ClientLevelWrapper wrapper;
    private final FullDataSourceProviderV2 provider;

    public DhClientLevel(ClientLevel level) {
        this.wrapper = new ClientLevelWrapper(level);
        this.provider = new FullDataSourceProviderV2("client", level.dimension().location());
    }

    @Override
    public ILevelWrapper getLevelWrapper() {
        return wrapper;
    }

    @Override
    public IClientLevelWrapper getClientLevelWrapper() {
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
