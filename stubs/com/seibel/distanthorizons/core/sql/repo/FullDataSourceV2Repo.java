// Stand-in for Distant Horizons' FullDataSourceV2Repo (not the real class): the stored sections by
// position. Rows are kept in memory; databaseFile only names where DH keeps its data.
package com.seibel.distanthorizons.core.sql.repo;

import com.seibel.distanthorizons.core.sql.dto.FullDataSourceV2DTO;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FullDataSourceV2Repo {
    public final File databaseFile;
    private final Map<Long, FullDataSourceV2DTO> rows = new ConcurrentHashMap<>();

    public FullDataSourceV2Repo(File databaseFile) {
        this.databaseFile = databaseFile;
    }

    public LongArrayList getAllPositions() {
        return new LongArrayList(rows.keySet());
    }

    /** The stored row at this position, or null. */
    public FullDataSourceV2DTO getByKey(long pos) {
        return rows.get(pos);
    }

    /** Stores the row, replacing any at its position. */
    public void save(FullDataSourceV2DTO dto) {
        rows.put(dto.pos, dto);
    }
}
