// Stand-in for Distant Horizons' IDataSourceUpdateListenerFunc (not the real interface): told of
// each section a level stores.
package com.seibel.distanthorizons.core.file.fullDatafile;

@FunctionalInterface
public interface IDataSourceUpdateListenerFunc<T> {
    void onDataSourceUpdated(T src);
}
