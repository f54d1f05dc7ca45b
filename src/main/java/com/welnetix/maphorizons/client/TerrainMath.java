package com.welnetix.maphorizons.client;

/**
 * The pixel-colour maths, kept free of Minecraft types.
 */
public final class TerrainMath {
    private TerrainMath() {
    }

    /** Indices of {@code top} ordered by descending value, ties in index order (insertion sort). */
    public static int[] byTopDescending(int[] top) {
        // The strict < keeps equal tops in index order. Example: top {3, 7, 3} gives {1, 0, 2}.
        int[] order = new int[top.length];
        for (int i = 0; i < order.length; i++) {
            int j = i;
            while (j > 0 && top[order[j - 1]] < top[i]) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = i;
        }
        return order;
    }

    /**
     * The index of the displayed surface column: the first non-air column in {@code order}
     * that, with a ceiling, starts at or below {@code ceilingY}; -1 if there is none. If that
     * column reaches the ceiling, the first non-air column below its contiguous run is
     * returned instead, when there is one.
     */
    public static int pickSurface(
            int[] order, int[] top, int[] bottom, boolean[] air,
            boolean ceiling, int ceilingY) {
        int first = -1;
        for (int i : order) {
            if (!air[i] && (!ceiling || bottom[i] <= ceilingY)) {
                first = i;
                break;
            }
        }
        // With no ceiling, or a column whose top - 1 is below ceilingY, the first match stands.
        if (first < 0 || !ceiling || top[first] - 1 < ceilingY) return first;
        // Non-air columns touching the run extend it downwards; the first non-air
        // column after a gap is the surface.
        int runBottom = bottom[first];
        boolean gap = false;
        for (int i : order) {
            // Only columns no higher than the chosen one are considered.
            if (top[i] > top[first] || i == first) continue;
            if (!gap) {
                // A column whose top reaches the run's bottom touches it and extends the run.
                if (!air[i] && top[i] >= runBottom) {
                    runBottom = Math.min(runBottom, bottom[i]);
                    continue;
                } else {
                    gap = true;
                }
            }
            if (!air[i]) return i;
        }
        // No non-air column lies below the run, so the column at the ceiling is kept.
        return first;
    }

    /**
     * The first column after {@code idx} in {@code order} that is neither air nor liquid and
     * has a lower top, or -1.
     */
    public static int floorBelow(int[] order, int[] top, boolean[] air,
                                  boolean[] liquid, int idx) {
        boolean below = false;
        for (int i : order) {
            // Only columns after idx in order count as below it.
            if (i == idx) below = true;
            else if (below && !air[i] && !liquid[i] && top[i] < top[idx]) return i;
        }
        return -1;
    }

    /**
     * The liquid depth at {@code idx}: down to the floor below it, or the column's own height
     * without one; at least 1.
     */
    public static int liquidDepth(int[] order, int[] top, int[] bottom,
                                   boolean[] air, boolean[] liquid, int idx) {
        int floor = floorBelow(order, top, air, liquid, idx);
        // Example: top 64 over a floor top of 60 gives 4. With no floor and top equal to bottom,
        // it gives 1.
        return Math.max(1, floor >= 0 ? top[idx] - top[floor] : top[idx] - bottom[idx]);
    }

    /** Mixes a water colour over its floor colour, the floor darkened by depth (down to 15%),
     * with the water weighted at 60%. */
    public static int blendWater(int water, int floor, int depth) {
        // Example: depth 6 gives a floor factor of 0.6. Depth 13 or more hits the 0.15 limit.
        floor = scale(floor, Math.max(0.15, 1.0 - depth / 15.0));
        double a = 0.6;
        int r = (int) Math.round(((water >> 16) & 0xFF) * a + ((floor >> 16) & 0xFF) * (1 - a));
        int g = (int) Math.round(((water >> 8) & 0xFF) * a + ((floor >> 8) & 0xFF) * (1 - a));
        int b = (int) Math.round((water & 0xFF) * a + (floor & 0xFF) * (1 - a));
        return (r << 16) | (g << 8) | b;
    }

    /** Component-wise multiply, e.g. a biome tint over a colour. */
    public static int tint(int rgb, int tint) {
        // A component of 255 leaves the colour unchanged. Division truncates: 200 * 128 / 255
        // gives 100.
        int r = ((rgb >> 16) & 0xFF) * ((tint >> 16) & 0xFF) / 255;
        int g = ((rgb >> 8) & 0xFF) * ((tint >> 8) & 0xFF) / 255;
        int b = (rgb & 0xFF) * (tint & 0xFF) / 255;
        return (r << 16) | (g << 8) | b;
    }

    /** Darkens a liquid colour by 3% per block of depth, down to 55%. */
    public static int darkenLiquid(int rgb, int depth) {
        // Example: depth 10 gives 0.70. Depth 15 and beyond gives 0.55.
        return scale(rgb, Math.max(0.55, 1.0 - depth * 0.03));
    }

    /**
     * Widens integer heights to the double overload.
     */
    public static int shade(int rgb, int h, int hNorth, int hWest, double strength) {
        return shade(rgb, (double) h, (double) hNorth, (double) hWest, strength);
    }

    /**
     * Shades a colour by its height differences to the north and west neighbours, the sum
     * clamped to ±4 and scaled by 8% per block times {@code strength}. Strength 0 returns
     * the colour unchanged.
     */
    public static int shade(int rgb, double h, double hNorth, double hWest, double strength) {
        // Example: h 70, north 68, west 69 gives d = 3, which at strength 1 scales by 1.24. The
        // limit of ±4 keeps the factor between 0.68 and 1.32 at strength 1.
        double d = Math.max(-4, Math.min(4, (h - hNorth) + (h - hWest)));
        return scale(rgb, 1 + d * 0.08 * strength);
    }

    /**
     * Separable box blur of an {@code n}×{@code n} heightfield, {@code radius} cells each way.
     * Samples equal to {@code Integer.MIN_VALUE} are skipped; a cell with no samples in range
     * keeps its own value.
     */
    public static double[] blur(int[] h, int n, int radius) {
        // tmp holds the horizontal window sums and cnt the valid samples in each.
        double[] tmp = new double[n * n], out = new double[n * n];
        int[] cnt = new int[n * n];
        // Sliding sums: each step adds the incoming sample and removes the outgoing one,
        // so the cost per cell is independent of the radius.
        for (int z = 0; z < n; z++) {
            double sum = 0;
            int c = 0;
            // Starting at -radius primes the window, so cell 0 already holds samples 0 to radius.
            for (int x = -radius; x < n; x++) {
                // add enters the window [x - radius, x + radius] and rem has just left it.
                int add = x + radius, rem = x - radius - 1;
                if (add < n && h[z * n + add] != Integer.MIN_VALUE) {
                    sum += h[z * n + add];
                    c++;
                }
                if (rem >= 0 && h[z * n + rem] != Integer.MIN_VALUE) {
                    sum -= h[z * n + rem];
                    c--;
                }
                if (x >= 0) {
                    tmp[z * n + x] = sum;
                    cnt[z * n + x] = c;
                }
            }
        }
        for (int x = 0; x < n; x++) {
            double sum = 0;
            int c = 0;
            // Summing the row sums vertically covers the whole square, with counts summed the same
            // way.
            for (int z = -radius; z < n; z++) {
                int add = z + radius, rem = z - radius - 1;
                if (add < n) {
                    sum += tmp[add * n + x];
                    c += cnt[add * n + x];
                }
                if (rem >= 0) {
                    sum -= tmp[rem * n + x];
                    c -= cnt[rem * n + x];
                }
                // A cell with no valid samples keeps its own value, which may be
                // Integer.MIN_VALUE.
                if (z >= 0) out[z * n + x] = c > 0 ? sum / c : h[z * n + x];
            }
        }
        return out;
    }

    /**
     * Factors above 1 saturate each component at 255.
     */
    static int scale(int rgb, double f) {
        int r = clamp((int) Math.round(((rgb >> 16) & 0xFF) * f));
        int g = clamp((int) Math.round(((rgb >> 8) & 0xFF) * f));
        int b = clamp((int) Math.round((rgb & 0xFF) * f));
        return (r << 16) | (g << 8) | b;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /** Packs an RGB colour and an alpha byte as blue, green, red, alpha from the high byte down. */
    public static int pack(int rgb, int alpha) {
        // Example: rgb 0x112233 with alpha 0xFF gives 0x332211FF. Bits above 24 in rgb are
        // dropped.
        return ((rgb & 0xFF) << 24) | (((rgb >> 8) & 0xFF) << 16) | (((rgb >> 16) & 0xFF) << 8) | alpha;
    }
}
