// Stand-in for Distant Horizons' FullDataSourceProviderV2 (not the real class): a level's section
// repository and the listeners told of each stored section.
package com.seibel.distanthorizons.core.file.fullDatafile.V2;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.file.fullDatafile.IDataSourceUpdateListenerFunc;
import com.seibel.distanthorizons.core.sql.dto.FullDataSourceV2DTO;
import com.seibel.distanthorizons.core.sql.repo.FullDataSourceV2Repo;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceLocation;

public class FullDataSourceProviderV2 {
    public final FullDataSourceV2Repo repo;
    private final List<IDataSourceUpdateListenerFunc<FullDataSourceV2>> listeners = new CopyOnWriteArrayList<>();

    /** side is "server" or "client"; it and the dimension name the data's place. */
    public FullDataSourceProviderV2(String side, ResourceLocation dim) {
        this.repo = new FullDataSourceV2Repo(
                new File("DistantHorizons/" + side + "/" + dim.getNamespace() + "/" + dim.getPath()));
    }

    public void addDataSourceUpdateListener(IDataSourceUpdateListenerFunc<FullDataSourceV2> listener) {
        listeners.add(listener);
    }

    public void removeDataSourceUpdateListener(IDataSourceUpdateListenerFunc<FullDataSourceV2> listener) {
        listeners.remove(listener);
    }

    /** Stores the section as its DTO, then calls every listener with it. */
    public void update(FullDataSourceV2 src) {
        repo.save(FullDataSourceV2DTO.CreateFromDataSource(src));
        for (IDataSourceUpdateListenerFunc<FullDataSourceV2> l : listeners) l.onDataSourceUpdated(src);
    }
}
