// Stand-in for Distant Horizons' DhSectionPos (not the real class): a section position packed in a
// long: the detail level in the top 8 bits, then x and z as signed 28-bit fields.
package com.seibel.distanthorizons.core.pos;

public final class DhSectionPos {
    private static final long MASK_28 = 0xFFFFFFFL;

    private DhSectionPos() {}

    public static long encode(byte detailLevel, int x, int z) {
        return ((long) detailLevel << 56) | ((x & MASK_28) << 28) | (z & MASK_28);
    }

    public static byte getDetailLevel(long pos) {
        return (byte) (pos >>> 56);
    }

    public static int getX(long pos) {
        return (int) (pos << 8 >> 36);
    }

    public static int getZ(long pos) {
        return (int) (pos << 36 >> 36);
    }
}
