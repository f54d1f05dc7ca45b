package com.welnetix.maphorizons.client.xaero;

import com.welnetix.maphorizons.Config;
import com.welnetix.maphorizons.client.Diagnostics;
import com.welnetix.maphorizons.client.ExploredClient;
import com.welnetix.maphorizons.client.RegionColours;
import com.welnetix.maphorizons.client.ShareFetch;
import com.welnetix.maphorizons.client.dh.DhSource;

import net.minecraft.resources.ResourceLocation;

/**
 * The region-compute hook: Xaero's World Map calls it where it computes a region's pixels for a
 * dimension. Pixels are packed as {@link com.welnetix.maphorizons.client.TerrainMath#pack} does.
 */
public final class XaeroRegionHook {

    private XaeroRegionHook() {}

    /** The hash Xaero keeps of the region; when it changes, Xaero computes the region again. */
    public static int hash(ResourceLocation dim, int rx, int rz) {
        return RegionColours.version(dim, rx, rz);
    }

    /** Called once per region computation; false when the region gets no DH pixels. */
    public static boolean region(ResourceLocation dim, int rx, int rz) {
        if (!Config.ENABLED.get()) return false;
        Diagnostics.REGION_QUERIES.incrementAndGet();
        // Noted even without DH data: those are the regions shared terrain may fill.
        ShareFetch.note(dim, rx, rz);
        if (DhSource.isDisabled() || !DhSource.hasRegion(dim, rx, rz)) {
            Diagnostics.REGION_NO_DH_DATA.incrementAndGet();
            return false;
        }
        if (!ExploredClient.anyAllowed(dim, rx, rz)) {
            Diagnostics.REGION_NOT_ALLOWED.incrementAndGet();
            return false;
        }
        return true;
    }

    /**
     * The 16x16 pixels of a chunk Xaero has none of its own for, row by row; null when DH has no
     * data there, the rules don't allow it, or its region isn't computed yet.
     */
    public static int[] chunk(ResourceLocation dim, int cx, int cz) {
        Diagnostics.CHUNK_COLOUR_CALLS.incrementAndGet();
        if (!DhSource.hasChunk(dim, cx, cz) || !ExploredClient.allowed(dim, cx, cz)) return null;
        int[] region = RegionColours.get(dim, cx >> 5, cz >> 5);
        if (region == null) return null;
        int[] out = new int[16 * 16];
        // The chunk's first pixel: (cx & 31) * 16 columns across and (cz & 31) * 16 rows down.
        int first = (cz & 31) * 16 * RegionColours.SIZE + (cx & 31) * 16;
        for (int z = 0; z < 16; z++) {
            System.arraycopy(region, first + z * RegionColours.SIZE, out, z * 16, 16);
        }
        return out;
    }
}
