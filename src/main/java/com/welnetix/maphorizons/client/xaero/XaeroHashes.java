package com.welnetix.maphorizons.client.xaero;

import com.welnetix.maphorizons.client.RegionColours;

import net.minecraft.resources.ResourceLocation;

import xaero.map.MapProcessor;

/**
 * Makes Xaero's World Map forget the hash it keeps of a region (or of all), so the map asks
 * {@link XaeroRegionHook} again and redraws it. Called on the main thread.
 */
public final class XaeroHashes implements RegionColours.HashClearer {

    @Override
    public void region(ResourceLocation dim, int rx, int rz) {
        MapProcessor.get().clearHash(dim, rx, rz);
    }

    @Override
    public void all() {
        MapProcessor.get().clearAllHashes();
    }
}
