/*
 * Tests the pure helpers with no server involved: Bits' chunk bitsets and keys, TerrainMath's
 * surface choice, liquid depth and colour arithmetic, ShareMath's size checks and packet split,
 * and TokenBucket's byte budget. Each test feeds small hand-built arrays and checks exact results.
 * The numbers therefore pin down flooring for negative coordinates and integer rounding.
 */
package com.welnetix.maphorizons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnetix.maphorizons.client.TerrainMath;
import com.welnetix.maphorizons.share.ShareMath;
import com.welnetix.maphorizons.share.TokenBucket;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The pure rules the jobs rest on: chunk bits, pixel maths and the byte budget. */
class RulesTest {

    @Test
    void bitsFloorNegativeCoordinatesIntoTheirRegionsAndTiles() {
        // x -1 falls in the region before 0 and z 32 in the one after it. Coordinates are floored,
        // which is consistent with 32-chunk regions.
        assertEquals(Bits.pack(-1, 1), Bits.regionKey(-1, 32));
        assertEquals(-1, Bits.unpackX(Bits.pack(-1, 5)));
        assertEquals(5, Bits.unpackZ(Bits.pack(-1, 5)));
        long[] words = new long[Bits.WORDS];
        // set returns true only when the bit was newly set; the second call finds it already set.
        assertTrue(Bits.set(words, -1, -1));
        assertFalse(Bits.set(words, -1, -1));
        // (-1, -1) and (31, 31) hit the same bit, since -1 wraps to local index 31.
        assertTrue(Bits.get(words, 31, 31));
        assertFalse(Bits.get(words, 0, 0));
        // A null bitset reads as unset rather than throwing.
        assertFalse(Bits.get(null, 0, 0));
        // Tile z 8 maps to region z 1 and tile x -1 wraps to local 7, which with z 0 is bit 7.
        assertEquals(Bits.pack(-1, 1), Bits.tileRegionKey(-1, 8));
        assertEquals(1L << 7, Bits.tileBit(-1, 0));
        // Only tile (-1, -1) contains the bit set above; its neighbour is empty.
        assertTrue(Bits.anyInTile(words, -1, -1));
        assertFalse(Bits.anyInTile(words, -2, -1));
        long[] union = new long[Bits.WORDS];
        assertFalse(Bits.any(union));
        Bits.or(union, words);
        assertTrue(Bits.any(union));
    }

    @Test
    void surfaceSkipsTheCeilingRunAndLiquidsMeasureDepthToTheirFloor() {
        // Three runs in one column: solid 120–128, air 70–120, solid 0–70. byTopDescending returns
        // their indices sorted by top, highest first. The next line shows that equal tops keep
        // their input order.
        int[] top = {128, 120, 70};
        int[] bottom = {120, 70, 0};
        boolean[] air = {false, true, false};
        int[] order = TerrainMath.byTopDescending(top);
        assertArrayEquals(new int[] {1, 0, 2}, TerrainMath.byTopDescending(new int[] {3, 7, 3}));
        // With the flag on and limit 127, the top solid run reaching 128 and the air under it are
        // passed over, so the surface is run 2. With the flag off, run 0 is picked.
        assertEquals(2, TerrainMath.pickSurface(order, top, bottom, air, true, 127));
        assertEquals(0, TerrainMath.pickSurface(order, top, bottom, air, false, 0));

        int[] wTop = {64, 60};
        int[] wBottom = {58, 0};
        boolean[] none = {false, false};
        boolean[] liquid = {true, false};
        int[] wOrder = TerrainMath.byTopDescending(wTop);
        // Liquid 58–64 over solid 0–60. The depth is 64 - 60 = 4, measured to the top of the floor
        // run. When both runs are liquid there is no floor, and the depth falls back to the
        // liquid's own bottom: 64 - 58 = 6.
        assertEquals(1, TerrainMath.floorBelow(wOrder, wTop, none, liquid, 0));
        assertEquals(4, TerrainMath.liquidDepth(wOrder, wTop, wBottom, none, liquid, 0));
        assertEquals(6, TerrainMath.liquidDepth(wOrder, wTop, wBottom, none, new boolean[] {true, true}, 0));
    }

    @Test
    void coloursBlendTintShadeAndPack() {
        assertEquals(0x3D0099, TerrainMath.blendWater(0x0000FF, 0xFF0000, 6));
        // 200 * 128 / 255 = 100.4, which truncates to 100 (0x64).
        assertEquals(0x646464, TerrainMath.tint(0xC8C8C8, 0x808080));
        assertEquals(0x373737, TerrainMath.darkenLiquid(0x646464, 20));
        // Factor 1 lifts 100 to 132; factor 2 on 240 clamps at 255; factor 0 leaves the colour
        // unchanged.
        assertEquals(0x848484, TerrainMath.shade(0x646464, 80, 60, 60, 1.0));
        assertEquals(0xFFFFFF, TerrainMath.shade(0xF0F0F0, 80, 60, 60, 2.0));
        assertEquals(0x646464, TerrainMath.shade(0x646464, 80, 60, 60, 0.0));
        // The channel order is reversed and alpha goes in the low byte.
        assertEquals(0x332211FF, TerrainMath.pack(0x112233, 0xFF));
        // Integer.MIN_VALUE marks a missing value. Missing cells are skipped, so every cell gets
        // the mean of 10 and 20, which is 15. An all-missing input stays missing.
        int m = Integer.MIN_VALUE;
        assertArrayEquals(new double[] {15, 15, 15, 15}, TerrainMath.blur(new int[] {m, 10, m, 20}, 2, 1));
        assertArrayEquals(new double[] {m, m, m, m}, TerrainMath.blur(new int[] {m, m, m, m}, 2, 1));
    }

    @Test
    void sharingRefusesOversizedSectionsAndSplitsPacketsBySize() {
        // With a limit of 164, the boundary falls between 100 and 101 bytes; a section that is too
        // large comes back as an empty array, not an exception.
        assertEquals(100, ShareMath.fitOrMissing(new byte[100], 164).length);
        assertEquals(0, ShareMath.fitOrMissing(new byte[101], 164).length);
        // The results are exclusive end indices. 300 + 300 passes 500, so the first packet ends at
        // 1, and 300 + 100 fits, so the next ends at 3. An item that is too large on its own still
        // gets a packet. Empty input gives no packets.
        assertEquals(List.of(1, 3), ShareMath.splitBySize(new int[] {300, 300, 100}, 500));
        assertEquals(List.of(1, 2), ShareMath.splitBySize(new int[] {600, 10}, 500));
        assertEquals(List.of(), ShareMath.splitBySize(new int[0], 500));
    }

    @Test
    void tokenBucketOverdrawsThenWaitsAndRefillsOneSecondAtMost() {
        TokenBucket b = new TokenBucket(1000, 0);
        assertTrue(b.ready(0));
        // A 3000 charge overdraws the bucket. It is still not ready at 1000 and becomes ready just
        // past 3000.
        b.charge(3000, 0);
        assertFalse(b.ready(1000));
        assertTrue(b.ready(3001));
        // After a long idle gap a 1000 charge still blocks, because refill is capped and idle time
        // banks no extra credit.
        b.charge(1000, 100_000);
        assertFalse(b.ready(100_000));
    }
}
