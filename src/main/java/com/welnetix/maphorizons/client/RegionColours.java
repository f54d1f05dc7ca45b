package com.welnetix.maphorizons.client;

import com.mojang.logging.LogUtils;
import com.welnetix.maphorizons.Bits;
import com.welnetix.maphorizons.Config;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Caches the computed colours of map regions.
 * <p>
 * Regions are computed by the installed {@link #computer} on a single low-priority
 * {@linkplain #submit worker} thread. Each region carries a version that is bumped when
 * its colours may have changed; {@link #dropDimension} forgets one dimension's state and
 * {@link #clearAll} forgets every cached region and discards computations still running.
 */
public final class RegionColours {
    /**
     * Only the first failure reaches this logger; later ones are swallowed.
     */
    private static final Logger LOG = LogUtils.getLogger();

    /** Side length of a region. */
    public static final int SIZE = 512;

    /** How long an incomplete or empty region waits before it is computed again. */
    private static final long RETRY_MS = 30_000;

    /** The region computation, set by {@link #install}. */
    private static volatile BiFunction<ResourceLocation, Long, Result> computer;

    /** Receives region and global hash invalidations; installed alongside {@link #computer}. */
    private static volatile HashClearer hashClearer;

    /** Clears cached per-region hashes, for one region or for all. */
    public interface HashClearer {
        void region(ResourceLocation dim, int rx, int rz);

        void all();
    }

    /** A computation result: the colours (null if none) and whether the region was incomplete. */
    public record Result(int[] colours, boolean incomplete) {
    }

    /** Single low-priority daemon thread running the computations and submitted tasks. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "MapHorizons worker");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /**
     * Cached for a region computed with no colours, so get() stops re-requesting it. Tested by
     * identity and reported to callers as null.
     */
    private static final int[] EMPTY = new int[0];

    /** Computed regions in access order, bounded by {@code Config.CACHE_REGIONS}. */
    private static final Map<Key, int[]> CACHE = new LinkedHashMap<>(64, 0.75f, true);

    /** Per-region version, bumped when its pixels may have changed. */
    private static final Map<Key, Integer> VERSIONS = new ConcurrentHashMap<>();

    /**
     * Regions with a computation queued or running. request() adds and the task's finally removes,
     * so at most one per region is ever queued.
     */
    private static final Set<Key> PENDING = ConcurrentHashMap.newKeySet();

    /** When an incomplete or empty region may be computed again. */
    private static final Map<Key, Long> RETRY_AT = new ConcurrentHashMap<>();

    /** Minimum spacing between refreshes of one region. */
    private static final long REFRESH_DEBOUNCE_MS = 1500;

    /** When each region was last refreshed. */
    private static final Map<Key, Long> LAST_REFRESH = new ConcurrentHashMap<>();

    /** Refreshes held back by the debounce, retried by {@link #flushDeferred}. */
    private static final Set<Key> DEFERRED = ConcurrentHashMap.newKeySet();

    /** Bumped when permissions change everywhere; mixed into every version. */
    private static volatile int epoch;

    /** Bumped by {@link #clearAll}; a computation started under an older value discards its result. */
    private static final AtomicInteger GENERATION = new AtomicInteger();

    /** Only the first failure is logged. */
    private static boolean failureLogged;

    private RegionColours() {
    }

    /**
     * Until this runs, request() queues nothing and bump() skips hash clearing.
     */
    public static void install(BiFunction<ResourceLocation, Long, Result> regionComputer,
                               HashClearer clearer) {
        computer = regionComputer;
        hashClearer = clearer;
    }

    /** Runs a task on the worker, logging the first failure instead of letting it escape. */
    public static void submit(Runnable task) {
        // One thread, so tasks run in submission order. Only RuntimeException and LinkageError are
        // caught; other errors still end the task.
        WORKER.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException | LinkageError e) {
                logOnce(e);
            }
        });
    }

    /**
     * The cached colours for a region, or {@code null} if it isn't computed yet or has no
     * colours. An uncached region is queued for computation; an incomplete one is queued
     * again once its retry time has passed.
     */
    public static int[] get(ResourceLocation dim, int rx, int rz) {
        Key k = new Key(dim, Bits.pack(rx, rz));
        int[] hit;
        // An access-ordered LinkedHashMap reorders itself on get, so even reads need the lock.
        synchronized (CACHE) {
            hit = CACHE.get(k);
        }
        if (hit == null) {
            request(k);
        } else {
            // Incomplete regions are computed again after their retry time.
            Long retry = RETRY_AT.get(k);
            if (retry != null && System.currentTimeMillis() > retry) request(k);
        }
        return hit == EMPTY ? null : hit;
    }

    /** Asks for a region to be recomputed, debounced per region. */
    public static void refresh(ResourceLocation dim, int rx, int rz) {
        Key k = new Key(dim, Bits.pack(rx, rz));
        long now = System.currentTimeMillis();
        Long last = LAST_REFRESH.get(k);
        // Example: refreshes at 1000 ms and 2000 ms are 1000 apart, under 1500, so the second
        // waits for a flush at or after 2500 ms.
        if (last != null && now - last < REFRESH_DEBOUNCE_MS) {
            // Too soon after the last refresh: left to flushDeferred.
            DEFERRED.add(k);
            return;
        }
        LAST_REFRESH.put(k, now);
        refreshNow(k);
    }

    /** Refreshes the deferred regions whose debounce has elapsed. */
    public static void flushDeferred() {
        if (DEFERRED.isEmpty()) return;
        long now = System.currentTimeMillis();
        // A weakly consistent iterator, so removing here is fine while other threads add.
        Iterator<Key> it = DEFERRED.iterator();
        while (it.hasNext()) {
            Key k = it.next();
            // Still inside the debounce window: stays deferred for the next flush.
            Long last = LAST_REFRESH.get(k);
            if (last != null && now - last < REFRESH_DEBOUNCE_MS) continue;
            it.remove();
            LAST_REFRESH.put(k, now);
            refreshNow(k);
        }
    }

    private static void refreshNow(Key k) {
        boolean cached;
        synchronized (CACHE) {
            cached = CACHE.containsKey(k);
        }
        // A cached region is recomputed and compared; an uncached one only has its version bumped.
        if (cached) request(k);
        else bump(k);
    }

    /** Queues a computation of the region unless one is already pending. */
    private static void request(Key k) {
        BiFunction<ResourceLocation, Long, Result> c = computer;
        // Nothing is queued before install(). A false add means the region is already pending, so
        // no duplicate is queued.
        if (c == null || !PENDING.add(k)) return;
        // Captured when queued, not when run, so a task queued before clearAll() but run after it
        // is also discarded.
        int generation = GENERATION.get();
        submit(() -> {
            try {
                Result r = c.apply(k.dim(), k.region());
                if (generation != GENERATION.get()) {
                    // Started before a clear: the result is dropped, the region still invalidated.
                    Minecraft.getInstance().execute(() -> bump(k));
                    return;
                }
                Diagnostics.REGIONS_COMPUTED.incrementAndGet();
                int[] colours = r.colours();
                // Incomplete or colourless results are retried after RETRY_MS; a complete result
                // stops retries.
                if (!r.incomplete() && colours != null) RETRY_AT.remove(k);
                else RETRY_AT.put(k, System.currentTimeMillis() + RETRY_MS);
                // Only a visible change bumps the version; an empty entry counts as no colours.
                int[] prev;
                synchronized (CACHE) {
                    // Checked again under the lock that clearAll() clears under, so a clear since
                    // the first check drops this result too.
                    if (generation != GENERATION.get()) {
                        Minecraft.getInstance().execute(() -> bump(k));
                        return;
                    }
                    prev = CACHE.put(k, colours != null ? colours : EMPTY);
                    // Evict the least recently used entries beyond the configured limit.
                    int max = Config.CACHE_REGIONS.get();
                    Iterator<Map.Entry<Key, int[]>> it = CACHE.entrySet().iterator();
                    while (CACHE.size() > max && it.hasNext()) {
                        it.next();
                        it.remove();
                    }
                }
                boolean was = prev != null && prev != EMPTY;
                // With colours: bump if there were none before or they differ. Without colours:
                // bump only if there were colours before. A region evicted and recomputed has prev
                // null, so it bumps.
                if (colours != null ? !was || !Arrays.equals(prev, colours) : was) bump(k);
            } finally {
                // Runs even when the computation throws, so a failed region can be requested
                // again.
                PENDING.remove(k);
            }
        });
    }

    /** The region's version combined with the global epoch. */
    public static int version(ResourceLocation dim, int rx, int rz) {
        // Example: version 2 under epoch 3 gives 2 * 31 + 3 = 65.
        return VERSIONS.getOrDefault(new Key(dim, Bits.pack(rx, rz)), 0) * 31 + epoch;
    }

    /** Invalidates a region because its permissions changed. */
    public static void permissionsChanged(ResourceLocation dim, int rx, int rz) {
        bump(new Key(dim, Bits.pack(rx, rz)));
    }

    /** Invalidates every region because permissions changed. */
    public static void permissionsChangedAll() {
        // Changes every version() result at once without touching VERSIONS.
        epoch++;
        clearAllHashes();
    }

    /** Drops every cached region and retry time, discards running computations and invalidates everything. */
    public static void clearAll() {
        // Bumped before the clear, so a computation finishing during the clear can't put a stale
        // result into the emptied cache. VERSIONS is kept, so region versions keep counting up.
        GENERATION.incrementAndGet();
        synchronized (CACHE) {
            CACHE.clear();
            RETRY_AT.clear();
        }
        permissionsChangedAll();
    }

    /** Drops one dimension's cached state, leaving other dimensions untouched. */
    public static void dropDimension(ResourceLocation dim) {
        synchronized (CACHE) {
            // VERSIONS is kept here too, so a region's version keeps counting up if the dimension
            // returns.
            CACHE.keySet().removeIf(k -> k.dim().equals(dim));
        }
        RETRY_AT.keySet().removeIf(k -> k.dim().equals(dim));
        LAST_REFRESH.keySet().removeIf(k -> k.dim().equals(dim));
        DEFERRED.removeIf(k -> k.dim().equals(dim));
    }

    /** Bumps one region's version and clears its hash on the main thread. */
    private static void bump(Key k) {
        // An unseen region starts at 1.
        VERSIONS.merge(k, 1, Integer::sum);
        HashClearer h = hashClearer;
        // The hash clearer always runs on the main thread, whichever thread bumps.
        if (h != null) Minecraft.getInstance().execute(() ->
                h.region(k.dim(), Bits.unpackX(k.region()), Bits.unpackZ(k.region())));
    }

    /** Clears every hash on the main thread. */
    private static void clearAllHashes() {
        HashClearer h = hashClearer;
        if (h != null) Minecraft.getInstance().execute(h::all);
    }

    static void logOnce(Throwable e) {
        if (!failureLogged)
            LOG.error("MapHorizons terrain painting hit an error; continuing", e);
        failureLogged = true;
    }

    /** A region key: dimension and packed region coordinates (see {@link Bits#pack}). */
    private record Key(ResourceLocation dim, long region) {
    }
}
