package com.welnetix.maphorizons.client;

import com.welnetix.maphorizons.Bits;
import com.welnetix.maphorizons.Config;
import com.welnetix.maphorizons.client.dh.DhSource;
import com.welnetix.maphorizons.net.SectionDataPayload;
import com.welnetix.maphorizons.net.SectionRequestPayload;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of section sharing: finds explored tiles that {@link DhSource} doesn't have,
 * requests them from the server nearest first, and hands the received sections to
 * {@link DhSource}.
 */
public final class ShareFetch {
    /** Most requests outstanding at once. */
    private static final int MAX_IN_FLIGHT = 64;

    /** Requests older than this are forgotten at the next rescan. */
    private static final long REQUEST_TIMEOUT_MS = 60_000;

    /** How often noted regions are forgotten and expired requests dropped. */
    private static final long RESCAN_MS = 30_000;

    /** Tiles per region side. */
    private static final int TILES = 8;

    private record Noted(ResourceLocation dim, long region) {
    }

    /** Regions noted for scanning. */
    private static final Set<Noted> NOTED = ConcurrentHashMap.newKeySet();

    /**
     * Regions already scanned since the last rescan; cleared together with NOTED.
     */
    private static final Set<Noted> SCANNED = new HashSet<>();
    /**
     * Leaf positions waiting to be requested.
     */
    private static final LongOpenHashSet PENDING = new LongOpenHashSet();
    /**
     * Leaf position to send time in ms. Its size is the number of requests in flight.
     */
    private static final Long2LongOpenHashMap REQUESTED = new Long2LongOpenHashMap();
    /**
     * Positions the server answered with no data. They aren't requested again until reset().
     */
    private static final LongOpenHashSet MISSING = new LongOpenHashSet();

    /** Sections already handed to {@link DhSource}, so rescans don't request them again. */
    private static final LongOpenHashSet DELIVERED = new LongOpenHashSet();

    /** Most tiles kept waiting to be requested; the farthest beyond it are dropped. */
    private static final int MAX_PENDING = 4096;

    /** Pending tiles by distance, re-sorted only when new demand arrives. */
    private static final LongArrayList ORDER = new LongArrayList();

    /**
     * Set when PENDING gains a tile, so send() re-sorts ORDER only then.
     */
    private static boolean orderDirty;

    /**
     * The dimension whose state is held; tick() resets everything when it changes.
     */
    private static ResourceLocation dim;
    /**
     * Starts at 0, so the first tick rescans.
     */
    private static long nextRescan;

    private ShareFetch() {
    }

    /** Whether fetches may run: the share protocol matches {@link DhSource}'s, the game isn't
     * singleplayer, and the server has the request channel. */
    public static boolean enabled() {
        // A protocol of 0 never enables fetching.
        int p = ExploredClient.shareProtocol();
        Minecraft mc = Minecraft.getInstance();
        var c = mc.getConnection();
        return p != 0 && p == DhSource.protocol() && !mc.hasSingleplayerServer()
                && c != null && c.hasChannel(SectionRequestPayload.TYPE);
    }

    /** Marks a region to be scanned for tiles to fetch; it's scanned at most once per rescan. */
    public static void note(ResourceLocation d, int rx, int rz) {
        NOTED.add(new Noted(d, Bits.pack(rx, rz)));
    }

    /** Forgets all fetch state. */
    public static void reset() {
        NOTED.clear();
        SCANNED.clear();
        PENDING.clear();
        REQUESTED.clear();
        MISSING.clear();
        DELIVERED.clear();
        ORDER.clear();
        orderDirty = false;
        dim = null;
    }

    /** Per-tick work: expire, scan noted regions, send. */
    public static void tick() {
        ResourceLocation current = DhSource.attachedDimension();
        if (current == null || !enabled()) return;
        if (!current.equals(dim)) {
            reset();
            dim = current;
        }
        long now = System.currentTimeMillis();
        if (now > nextRescan) {
            nextRescan = now + RESCAN_MS;
            // Regions must be noted again to be rescanned, which picks up tiles explored or lost
            // since. Expired requests are not in MISSING or DELIVERED, so a later scan can queue
            // them again.
            NOTED.clear();
            SCANNED.clear();
            REQUESTED.long2LongEntrySet().removeIf(e -> now - e.getLongValue() > REQUEST_TIMEOUT_MS);
        }
        // NOTED is concurrent, so note() may add from other threads during this loop.
        for (Noted n : NOTED) {
            if (n.dim().equals(dim) && SCANNED.add(n)) scan(n);
        }
        send();
    }

    private static void scan(Noted n) {
        int rx = Bits.unpackX(n.region());
        int rz = Bits.unpackZ(n.region());
        long[] words = ExploredClient.fetchableRegion(dim, rx, rz);
        var player = Minecraft.getInstance().player;
        if (!Bits.any(words) || player == null) return;
        // Tiles beyond the configured fetch distance aren't requested.
        double max = (double) Config.FETCH_MAX_DISTANCE.get() * Config.FETCH_MAX_DISTANCE.get();
        for (int t = 0; t < TILES * TILES; t++) {
            // t walks the 8×8 tiles row by row. Example: t = 10 is column 2, row 1, so tx = rx * 8
            // + 2 and tz = rz * 8 + 1.
            int tx = rx * TILES + t % TILES, tz = rz * TILES + t / TILES;
            if (!Bits.anyInTile(words, tx, tz)) continue;   // never explored
            if (DhSource.hasTile(dim, tx, tz)) continue;    // already stored
            long pos = DhSource.leafPos(tx, tz);
            if (REQUESTED.containsKey(pos) || MISSING.contains(pos)
                    || DELIVERED.contains(pos)) continue;
            if (dist(pos, player.getX(), player.getZ()) <= max && PENDING.add(pos)) {
                orderDirty = true;
            }
        }
    }

    /** Sends pending tiles nearest first, in batches of up to 32, without exceeding
     * {@link #MAX_IN_FLIGHT} outstanding requests. */
    private static void send() {
        var player = Minecraft.getInstance().player;
        if (player == null || PENDING.isEmpty() || REQUESTED.size() >= MAX_IN_FLIGHT) return;
        if (orderDirty) {
            double px = player.getX(), pz = player.getZ();
            ORDER.clear();
            ORDER.addAll(PENDING);
            // Distances use the player position at sorting time; ORDER isn't re-sorted as the
            // player moves until new tiles arrive.
            ORDER.sort((a, b) -> Double.compare(dist(a, px, pz), dist(b, px, pz)));
            // Drop the farthest tiles beyond the pending cap.
            while (ORDER.size() > MAX_PENDING) PENDING.remove(ORDER.removeLong(ORDER.size() - 1));
            orderDirty = false;
        }
        long now = System.currentTimeMillis();
        // The sent prefix is removed in one call after the loop.
        int i = 0;
        while (i < ORDER.size() && REQUESTED.size() < MAX_IN_FLIGHT) {
            // Example: 20 in flight and 100 ordered gives min(32, 100, 44) = 32. Next batch at 52
            // in flight is 12, then the limit of 64 stops the loop.
            int n = Math.min(SectionRequestPayload.MAX,
                    Math.min(ORDER.size() - i, MAX_IN_FLIGHT - REQUESTED.size()));
            long[] batch = new long[n];
            for (int j = 0; j < n; j++) {
                batch[j] = ORDER.getLong(i + j);
                PENDING.remove(batch[j]);
                REQUESTED.put(batch[j], now);
            }
            PacketDistributor.sendToServer(new SectionRequestPayload(dim, batch));
            i += n;
        }
        ORDER.removeElements(0, i);
    }

    private static double dist(long pos, double px, double pz) {
        // Squared horizontal distance from the tile centre to the player.
        double dx = DhSource.leafCentreX(pos) - px, dz = DhSource.leafCentreZ(pos) - pz;
        return dx * dx + dz * dz;
    }

    /** A server reply: empty sections are remembered as missing, new ones are inserted into
     * {@link DhSource} on the worker. */
    public static void onData(SectionDataPayload p) {
        if (!p.dim().equals(dim)) return;   // reply for another dimension
        for (var s : p.sections()) {
            // Frees an in-flight slot for the next send().
            REQUESTED.remove(s.pos());
            if (s.data().length == 0) {
                MISSING.add(s.pos());
            } else if (DELIVERED.add(s.pos())) {
                // Inserted on the worker thread rather than the caller's.
                RegionColours.submit(() -> DhSource.insert(p.dim(), s.data()));
            }
        }
    }
}
