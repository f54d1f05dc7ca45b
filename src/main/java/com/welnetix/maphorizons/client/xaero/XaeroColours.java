package com.welnetix.maphorizons.client.xaero;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

import xaero.map.misc.BlockColours;

/**
 * Block colours from Xaero's World Map (top-face texture colour tinted by the biome), cached per
 * state and biome. A failure of Xaero's code switches painting to Distant Horizons' colours until
 * {@link #resetFailure()}.
 */
public final class XaeroColours {

    private static final Logger LOG = LogUtils.getLogger();

    /** A block state and the biome it stands in; the biome may be null. */
    public record Key(BlockState state, Holder<Biome> biome) {}

    private static final Map<Key, Integer> CACHE = new ConcurrentHashMap<>();

    private static volatile boolean failed;
    /** Only the first failure is logged. */
    private static volatile boolean failureLogged;

    private XaeroColours() {}

    /**
     * One 0xRRGGBB per key, in key order; null when a colour can't be had yet (the region stays
     * pending) or Xaero's code failed (see {@link #failed()}).
     */
    public static int[] resolve(List<Key> keys) {
        if (failed) return null;
        int[] out = new int[keys.size()];
        try {
            for (int i = 0; i < out.length; i++) {
                Key k = keys.get(i);
                Integer c = CACHE.get(k);
                if (c == null) {
                    int rgb = BlockColours.getColour(k.state(), k.biome());
                    if (rgb < 0) return null;
                    CACHE.put(k, c = rgb);
                }
                out[i] = c;
            }
        } catch (RuntimeException | LinkageError e) {
            if (!failureLogged) {
                LOG.error("MapHorizons: Xaero's block colours failed; painting with Distant Horizons colours", e);
            }
            failureLogged = true;
            failed = true;
            return null;
        }
        return out;
    }

    public static boolean failed() {
        return failed;
    }

    public static void resetFailure() {
        failed = false;
    }

    public static void clear() {
        CACHE.clear();
    }
}
