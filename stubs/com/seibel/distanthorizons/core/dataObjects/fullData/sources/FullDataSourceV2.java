// Stand-in for Distant Horizons' FullDataSourceV2 (not the real class): one section's columns, each
// a list of data points with the step it was generated to. A leaf section is 64 x 64 columns.
package com.seibel.distanthorizons.core.dataObjects.fullData.sources;

import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FullDataSourceV2 implements AutoCloseable {
    private static final int WIDTH = 64;

    private final long pos;
    /** True until a column is set. */
    public boolean isEmpty = true;
    /** One EDhApiWorldGenerationStep value per column, indexed by relativePosToIndex. */
    public final ByteArrayList columnGenerationSteps = ByteArrayList.wrap(new byte[WIDTH * WIDTH]);
    private final List<List<DhApiTerrainDataPoint>> columns =
            new ArrayList<>(Collections.<List<DhApiTerrainDataPoint>>nCopies(WIDTH * WIDTH, List.of()));

    private FullDataSourceV2(long pos) {
        this.pos = pos;
    }

    /** A section at this DhSectionPos with no data and every column at step EMPTY. */
    public static FullDataSourceV2 createEmpty(long pos) {
        return new FullDataSourceV2(pos);
    }

    public long getPos() {
        return pos;
    }

    public int getWidthInDataColumns() {
        return WIDTH;
    }

    /** The column's data points; empty where there are none. */
    public List<DhApiTerrainDataPoint> getApiDataPointColumn(int x, int z) {
        return columns.get(relativePosToIndex(x, z));
    }

    /** Sets one column's data points and the generation step it reached. */
    public void setColumn(int x, int z, byte generationStep, List<DhApiTerrainDataPoint> points) {
        int i = relativePosToIndex(x, z);
        columns.set(i, List.copyOf(points));
        columnGenerationSteps.set(i, generationStep);
        isEmpty = false;
    }

    public static int relativePosToIndex(int x, int z) {
        return x * WIDTH + z;
    }

    /** Nothing to release: the section holds plain lists. */
    @Override
    public void close() {
    }
}
