package com.welnetix.maphorizons;

/**
 * 512x512-block regions of explored chunks: each region is 16 longs (32x32 chunk bits).
 * Keys pack the region coordinates (floor(blockX/512)) into a long.
 */
public final class Bits {

    /**
     * 16 longs of 64 bits give 1024 bits, one per chunk of a 32x32-chunk (512x512-block) region.
     */
    public static final int WORDS = 16;

    private Bits() {}

    /** Region key for a chunk. */
    public static long regionKey(int cx, int cz) {
        // The arithmetic shift floors negative coordinates: chunk -1 lands in region -1 and chunk
        // 32 in region 1.
        return pack(cx >> 5, cz >> 5);
    }

    public static long pack(int x, int z) {
        // Masking to 32 bits stops a negative x from sign-extending over z. For example, x = -1
        // fills only the low word.
        return ((long) x & 0xFFFFFFFFL) | (((long) z & 0xFFFFFFFFL) << 32);
    }

    public static int unpackX(long key) {
        return (int) key;
    }

    public static int unpackZ(long key) {
        return (int) (key >>> 32);
    }

    private static int bit(int cx, int cz) {
        // Bit index 0..1023, row by row in z. The & 31 also maps negative chunks into the region
        // (-1 becomes 31).
        return ((cz & 31) << 5) | (cx & 31);
    }

    /** Marks a chunk explored; returns true if it was newly set. */
    public static boolean set(long[] words, int cx, int cz) {
        int b = bit(cx, cz);
        // b >> 6 picks the long and b & 63 the bit within it.
        long mask = 1L << (b & 63);
        if ((words[b >> 6] & mask) != 0) {
            return false;
        }
        words[b >> 6] |= mask;
        return true;
    }

    public static boolean get(long[] words, int cx, int cz) {
        if (words == null) {
            return false;
        }
        int b = bit(cx, cz);
        return (words[b >> 6] & (1L << (b & 63))) != 0;
    }

    /**
     * dst must be non-null with WORDS entries; a null src is a no-op.
     */
    public static void or(long[] dst, long[] src) {
        if (src == null) {
            return;
        }
        for (int i = 0; i < WORDS; i++) {
            dst[i] |= src[i];
        }
    }

    /** Region key of a 64x64-block tile (8x8 tiles per region). */
    public static long tileRegionKey(int tx, int tz) {
        return pack(Math.floorDiv(tx, 8), Math.floorDiv(tz, 8));
    }

    /** Bit of a tile within its region's long (0..63). */
    public static long tileBit(int tx, int tz) {
        // floorMod keeps negative tiles in range: tx = -1 gives column 7, inside region -1.
        return 1L << ((Math.floorMod(tz, 8) * 8) + Math.floorMod(tx, 8));
    }

    /** True if any chunk of tile (tx, tz) is explored: 64-block tiles, 4x4 chunks each. */
    public static boolean anyInTile(long[] words, int tx, int tz) {
        if (words == null) {
            return false;
        }
        for (int dz = 0; dz < 4; dz++) {
            for (int dx = 0; dx < 4; dx++) {
                // A tile is 4 chunks wide (tile 2 covers chunks 8..11), and 8 tiles span the 32
                // chunks of one region.
                if (get(words, tx * 4 + dx, tz * 4 + dz)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean any(long[] words) {
        if (words == null) {
            return false;
        }
        for (long w : words) {
            if (w != 0) {
                return true;
            }
        }
        return false;
    }
}
