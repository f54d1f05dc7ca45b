// Stand-in for Distant Horizons' IDhLevel (not the real interface): a DH level with its saved
// sections.
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import java.util.concurrent.CompletableFuture;

public interface IDhLevel {
    ILevelWrapper getLevelWrapper();

    FullDataSourceProviderV2 getFullDataProvider();

    /** Stores the section and tells the update listeners about it. */
    CompletableFuture<Void> updateDataSourcesAsync(FullDataSourceV2 src);
}
