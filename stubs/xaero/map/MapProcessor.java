// Stand-in for Xaero's World Map region processing (not the real class). For each 512x512 region
// in view it keeps the pixels and a hash; a region whose hash changed or was cleared is computed
// again, and the region-compute hook (the mod's injection point) fills the pixels of each chunk.
// This stand-in maps no chunks from the world itself, so it asks the hook for every chunk.
// Pixels are packed blue, green, red, alpha from the high byte down, 0 where nothing is drawn.
package xaero.map;

import com.welnetix.maphorizons.client.xaero.XaeroRegionHook;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

public final class MapProcessor {
    private static final MapProcessor INSTANCE = new MapProcessor();
    private static final int SIZE = 512;

    private record Key(ResourceLocation dim, int rx, int rz) {
    }

    private static final class Region {
        int hash;
        boolean hashCleared;
        final int[] pixels = new int[SIZE * SIZE];
    }

    private final Map<Key, Region> regions = new HashMap<>();
    /** The level mapped; another one (a new join) starts an empty map. */
    private ClientLevel level;

    public static MapProcessor get() {
        return INSTANCE;
    }

    /** Computes the regions around (rx, rz) that are new, changed or had their hash cleared. */
    public void update(ClientLevel level, int rx, int rz, int radius) {
        if (level != this.level) {
            regions.clear();
            this.level = level;
        }
        ResourceLocation dim = level.dimension().location();
        for (int z = rz - radius; z <= rz + radius; z++) {
            for (int x = rx - radius; x <= rx + radius; x++) {
                Region r = regions.get(new Key(dim, x, z));
                int hash = XaeroRegionHook.hash(dim, x, z);
                if (r != null && !r.hashCleared && r.hash == hash) continue;
                r = new Region();
                r.hash = hash;
                compute(dim, x, z, r.pixels);
                regions.put(new Key(dim, x, z), r);
            }
        }
    }

    private static void compute(ResourceLocation dim, int rx, int rz, int[] pixels) {
        if (!XaeroRegionHook.region(dim, rx, rz)) return;
        for (int c = 0; c < 32 * 32; c++) {
            int cx = rx * 32 + c % 32, cz = rz * 32 + c / 32;
            int[] chunk = XaeroRegionHook.chunk(dim, cx, cz);
            if (chunk == null) continue;
            for (int z = 0; z < 16; z++) {
                System.arraycopy(chunk, z * 16, pixels, ((c / 32) * 16 + z) * SIZE + (c % 32) * 16, 16);
            }
        }
    }

    public void clearHash(ResourceLocation dim, int rx, int rz) {
        Region r = regions.get(new Key(dim, rx, rz));
        if (r != null) r.hashCleared = true;
    }

    public void clearAllHashes() {
        regions.values().forEach(r -> r.hashCleared = true);
    }

    /** The region as drawn, or null when it was never in view. */
    public BufferedImage regionImage(ResourceLocation dim, int rx, int rz) {
        Region r = regions.get(new Key(dim, rx, rz));
        if (r == null) return null;
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < r.pixels.length; i++) {
            int p = r.pixels[i];
            int argb = (p & 0xFF) << 24 | (p >>> 8 & 0xFF) << 16 | (p >>> 16 & 0xFF) << 8 | p >>> 24;
            img.setRGB(i % SIZE, i / SIZE, argb);
        }
        return img;
    }
}
