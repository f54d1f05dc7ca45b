/*
 * Reads Distant Horizons' stored 64-block leaf sections for a dimension and turns each 8 by 8
 * group of them into a packed colour array for one map region. `init` binds DH's level-unload
 * event, and `tick` on the client thread does three jobs: it attaches to the matching DH client
 * level, drains leaf positions queued by DH's update listener into a per-dimension tile-mask
 * index, and asks `RegionColours` to refresh the touched regions. `buildIndex` and `computeRegion`
 * run on `RegionColours`' worker. They read the shared `LEVELS` and `INDEX` maps, which the tick
 * thread replaces copy-on-write rather than mutating. The first DH linkage or runtime failure in
 * `init`, `tick` or `reset` sets `disabled`; a `LinkageError` does the same in `insert` and
 * `computeRegion`. After that, ticks do nothing and region computation returns nothing.
 */
package com.welnetix.maphorizons.client.dh;

import com.mojang.logging.LogUtils;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelUnloadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.file.fullDatafile.IDataSourceUpdateListenerFunc;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.level.IDhClientLevel;
import com.seibel.distanthorizons.core.level.IDhLevel;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.sql.dto.FullDataSourceV2DTO;
import com.seibel.distanthorizons.core.util.objects.DataCorruptedException;
import com.seibel.distanthorizons.core.world.AbstractDhWorld;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.welnetix.maphorizons.Bits;
import com.welnetix.maphorizons.Config;
import com.welnetix.maphorizons.client.Diagnostics;
import com.welnetix.maphorizons.client.ExploredClient;
import com.welnetix.maphorizons.client.RegionColours;
import com.welnetix.maphorizons.client.TerrainMath;
import com.welnetix.maphorizons.client.xaero.XaeroColours;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

import org.slf4j.Logger;

/**
 * Reads Distant Horizons' saved leaf sections through {@link FullDataSourceProviderV2} and paints
 * map regions from them.
 *
 * <p>Any DH API failure disables DH-sourced terrain for the session.
 */
public final class DhSource {
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Static-only holder; not instantiated.
     */
    private DhSource() {}

    /** DH detail level of a leaf section (64 blocks square). */
    private static final byte LEAF = 6;

    /**
     * Leaf tiles per region side, so a region covers 8 × 64 = 512 blocks on each axis.
     */
    private static final int TILES = 8;
    /**
     * Passed to `TerrainMath.blur` when a region contains coarse columns.
     */
    private static final int COARSE_BLUR = 8;
    /** Columns generated below this step are treated as coarse and get smoothed shading. */
    private static final byte FULL_STEP = EDhApiWorldGenerationStep.FEATURES.value;

    /**
     * Dimension → current attachment. `attachedDimension` and `tick` compare its client level by
     * identity, so rejoining a dimension with a new `ClientLevel` triggers a fresh attach.
     */
    private static final Map<ResourceLocation, Attached> LEVELS = new ConcurrentHashMap<>();
    /** Region key -> 64-bit mask of the region's leaf tiles present in DH, per dimension. */
    private static final Map<ResourceLocation, Long2LongOpenHashMap> INDEX = new ConcurrentHashMap<>();
    /**
     * Filled by the DH update listener and drained only in `tick`, so the index is only modified
     * from that thread.
     */
    private static final Queue<Dirty> DIRTY = new ConcurrentLinkedQueue<>();

    /**
     * Once set, it is not cleared in this code.
     */
    private static volatile boolean disabled;
    /**
     * These three flags limit each kind of warning to one log line per session; the failing
     * operation itself is still skipped each time.
     */
    private static volatile boolean readFailureLogged;
    private static volatile boolean colourFailureLogged;
    private static volatile boolean insertFailureLogged;

    /** Nothing painted, nothing pending. */
    private static final RegionColours.Result NOTHING = new RegionColours.Result(null, false);

    /**
     * Must run before DH unloads any level, otherwise stale attachments are only replaced on the
     * next attach to the same dimension.
     */
    public static void init() {
        try {
            // Detach from a dimension when DH unloads its level.
            DhApi.events.bind(DhApiLevelUnloadEvent.class, new DhApiLevelUnloadEvent() {
                @Override
                public void onLevelUnload(DhApiEventParam<EventParam> event) {
                    // Matches the wrapper against both wrappers held by every attachment.
                    detachWrapper(event.value.levelWrapper);
                }
            });
        } catch (RuntimeException | LinkageError e) {
            disable(e);
        }
    }

    /** Logged only when debug logging is enabled in the config. */
    private static void debug(String msg, Object... args) {
        // SLF4J-style placeholders; the prefix is prepended to the format string, not passed as an
        // argument.
        if (Config.DEBUG_LOGGING.get()) LOG.info("[MapHorizons] " + msg, args);
    }

    public static boolean isDisabled() {
        return disabled;
    }

    /**
     * Any failure after the first is silent, and the flag is set in both cases.
     */
    private static void disable(Throwable e) {
        if (!disabled) {
            // Log only the first failure.
            LOG.error("MapHorizons: Distant Horizons access failed, terrain painting is off", e);
        }
        disabled = true;
    }

    // ------------------------------------------------------------------
    // attach / detach
    // ------------------------------------------------------------------

    /** Attaches to the DH level of the current client level once it exists, then folds dirty
     *  leaf sections into the index and refreshes their regions. */
    public static void tick() {
        if (disabled) return;
        try {
            // The status report fires once, on the first tick more than 15 s after an attach, then
            // `summaryAt` is cleared.
            if (summaryAt != 0 && System.currentTimeMillis() > summaryAt) {
                summaryAt = 0;
                logSummary();
            }

            ClientLevel mcLevel = Minecraft.getInstance().level;
            if (mcLevel != null) {
                Attached a = LEVELS.get(mcLevel.dimension().location());
                // Also reattaches when the dimension is the same but the `ClientLevel` instance
                // differs, e.g. after leaving and rejoining.
                if (a == null || a.mcLevel() != mcLevel) tryAttach(mcLevel);
            }

            Map<ResourceLocation, Long2LongOpenHashMap> changed = new HashMap<>();
            Map<ResourceLocation, LongOpenHashSet> regions = new HashMap<>();
            // Drains everything queued so far; sections added during the loop are picked up in
            // this same pass.
            for (Dirty d; (d = DIRTY.poll()) != null; ) {
                // Copy-on-write: each changed dimension collects its new tiles in a fresh map, which
                // union below fills with the map published by then and publishes. Worker threads
                // reading INDEX therefore never see a fastutil map while it is being modified. A
                // missing key reads as 0, so OR-ing a first tile into a new region works.
                Long2LongOpenHashMap idx = changed.computeIfAbsent(d.dim(), dim -> new Long2LongOpenHashMap());
                int tx = DhSectionPos.getX(d.pos()), tz = DhSectionPos.getZ(d.pos());
                // Bit arithmetic example from `computeRegion`'s loop: bit t is tile column t % 8
                // and row t / 8 of the region, so t = 10 is tx = rx*8+2, tz = rz*8+1.
                long key = Bits.tileRegionKey(tx, tz);
                idx.put(key, idx.get(key) | Bits.tileBit(tx, tz));
                // A set, so several dirty sections in one region produce one refresh below.
                regions.computeIfAbsent(d.dim(), k -> new LongOpenHashSet()).add(key);
            }
            // When a dimension has no published map yet, `merge` stores the fresh map directly
            // without calling `union`.
            changed.forEach((dim, idx) -> INDEX.merge(dim, idx, DhSource::union));
            // One job per region, not per dirty section.
            regions.forEach((dim, keys) -> keys.forEach(key ->
                    RegionColours.refresh(dim, Bits.unpackX(key), Bits.unpackZ(key))));
            // Runs after the refresh requests so any deferred work they queued is released in the
            // same tick.
            RegionColours.flushDeferred();
        } catch (RuntimeException | LinkageError e) {
            // Covers attach, drain and refresh alike; a single failure turns everything off.
            disable(e);
        }
    }

    /**
     * Counts consecutive failed attach attempts across ticks; zeroed on success and on `reset`.
     */
    private static int attachTries;
    /** After this many failed attach attempts, say so once. */
    private static final int ATTACH_LOG_AFTER = 200;
    /** When to log the one-shot status report, 15 s after an attach; 0 when none is due. */
    private static long summaryAt;

    /**
     * Attaches to the loaded DH client level whose level wrapper and client level wrapper both
     * belong to this client level's dimension and which has a full data provider.
     */
    private static void tryAttach(ClientLevel mcLevel) {
        ResourceLocation dim = mcLevel.dimension().location();
        AbstractDhWorld world = SharedApi.getAbstractDhWorld();
        IDhClientLevel found = null;
        StringBuilder seen = new StringBuilder();
        if (world != null) {
            for (IDhLevel l : world.getAllLoadedLevels()) {
                seen.append(l.getClass().getSimpleName()).append(' ');
                // All conditions must hold on the same level: a client level, whose plain and
                // client wrappers both wrap levels of this dimension, and which exposes a full
                // data provider.
                if (l instanceof IDhClientLevel cl
                        && l.getLevelWrapper() != null
                        && l.getLevelWrapper().getWrappedMcObject() instanceof Level own
                        && own.dimension() == mcLevel.dimension()
                        && cl.getClientLevelWrapper() != null
                        && cl.getClientLevelWrapper().getWrappedMcObject() instanceof ClientLevel cw
                        && cw.dimension() == mcLevel.dimension()
                        && l.getFullDataProvider() != null) {
                    found = cl;
                    break;
                }
            }
        }
        if (found == null) {
            // DH may not have created the level yet; report once if it keeps missing.
            attachTries++;
            // Equality rather than `>=`, so the message is logged once per streak of failures.
            if (attachTries == ATTACH_LOG_AFTER) {
                LOG.info("MapHorizons: no Distant Horizons level for {} yet (DH world {}, loaded "
                        + "levels: [{}]); still trying", dim,
                        world == null ? "not ready" : world.getClass().getSimpleName(),
                        seen.toString().trim());
            }
            return;
        }
        attachTries = 0;

        FullDataSourceProviderV2 provider = found.getFullDataProvider();
        DimensionType type = mcLevel.dimensionType();
        // Invoked by DH when a data source is updated, on whatever thread DH uses, hence the
        // concurrent `DIRTY` queue.
        IDataSourceUpdateListenerFunc<FullDataSourceV2> listener = src -> {
            long pos = src.getPos();
            // Only leaf sections feed the index.
            if (DhSectionPos.getDetailLevel(pos) == LEAF) DIRTY.add(new Dirty(dim, pos));
        };
        // `ceilingY` is `logicalHeight - 1`, e.g. 127 for a logical height of 128, and is later
        // passed to `TerrainMath.pickSurface` with the ceiling flag.
        Attached a = new Attached(mcLevel, found, found.getClientLevelWrapper(), provider, listener,
                type.hasCeiling(), type.minY(), type.logicalHeight() - 1);
        // Replacing first and then unhooking the previous attachment's listener stops the old
        // provider from feeding this dimension's queue twice.
        Attached old = LEVELS.put(dim, a);
        if (old != null) old.provider().removeDataSourceUpdateListener(old.listener());
        provider.addDataSourceUpdateListener(listener);
        Diagnostics.reset();
        summaryAt = System.currentTimeMillis() + 15_000L;
        LOG.info("MapHorizons: attached {} to Distant Horizons {} (ceiling={}, minY={}, logicalHeight={})",
                dim, found.getClass().getSimpleName(), type.hasCeiling(), type.minY(), type.logicalHeight());
        // The full repo scan runs off the client thread; it checks afterwards that this attachment
        // is still current.
        RegionColours.submit(() -> buildIndex(dim, a));
    }

    /** Why-it-draws-nothing in one line (see {@link #summaryAt}). */
    private static void logSummary() {
        long computed = Diagnostics.REGIONS_COMPUTED.get();
        String why;
        // Checks run in this order, so the first matching reason wins; painting counts beat every
        // other condition.
        if (computed > 0) why = "painting is running";
        else if (INDEX.values().stream().allMatch(Long2LongOpenHashMap::isEmpty))
            why = "no index: DH lists no leaf sections";
        else if (Diagnostics.REGION_QUERIES.get() == 0) why = "Xaero never asked (open the world map)";
        else if (Diagnostics.REGION_NOT_ALLOWED.get() > 0 && Diagnostics.CHUNK_COLOUR_CALLS.get() == 0)
            why = "no allowed bits: explored mask blocks every region";
        else why = "regions queried but no chunk colours requested";
        int indexed = INDEX.values().stream().mapToInt(Long2LongOpenHashMap::size).sum();
        LOG.info("MapHorizons status after 15 s: {}. {}; {}; index regions={}",
                why, Diagnostics.summary(), ExploredClient.describe(), indexed);
    }

    /** Detaches every dimension whose colour wrapper or level wrapper is the unloaded one. */
    private static void detachWrapper(IDhApiLevelWrapper w) {
        // `ConcurrentHashMap` iteration tolerates `detach` removing entries during the loop.
        for (var e : LEVELS.entrySet()) {
            Attached a = e.getValue();
            if (a.colours() == w || a.level().getLevelWrapper() == w) {
                detach(e.getKey(), a);
            }
        }
    }

    private static void detach(ResourceLocation dim, Attached a) {
        // The two-argument remove only succeeds if `a` is still the mapped attachment, so a newer
        // attachment of the same dimension is left alone.
        if (!LEVELS.remove(dim, a)) return; // already detached
        a.provider().removeDataSourceUpdateListener(a.listener());
        // The index and cached region results belong to this attachment, so both are dropped with
        // it.
        INDEX.remove(dim);
        RegionColours.dropDimension(dim);
        LOG.info("MapHorizons: detached {}", dim);
    }

    public static void reset() {
        try {
            // Detaches every attachment; a failure disables DH terrain but the attach counter is
            // still reset.
            LEVELS.forEach(DhSource::detach);
        } catch (RuntimeException | LinkageError e) {
            disable(e);
        }
        attachTries = 0;
    }

    // ------------------------------------------------------------------
    // index / reads (worker thread)
    // ------------------------------------------------------------------

    private static void buildIndex(ResourceLocation dim, Attached a) {
        // Lists every stored section position of all detail levels; only leaf ones are kept below.
        LongArrayList positions = a.provider().repo.getAllPositions();
        Long2LongOpenHashMap idx = new Long2LongOpenHashMap();
        for (int i = 0; i < positions.size(); i++) {
            long pos = positions.getLong(i);
            if (DhSectionPos.getDetailLevel(pos) != LEAF) continue;
            int tx = DhSectionPos.getX(pos), tz = DhSectionPos.getZ(pos);
            long key = Bits.tileRegionKey(tx, tz);
            // A missing key reads as 0, so the first tile of a region starts a new mask.
            idx.put(key, idx.get(key) | Bits.tileBit(tx, tz));
        }
        // Compared by identity so a reattach during the scan discards this now-stale index.
        if (LEVELS.get(dim) != a) return; // detached while scanning
        // Merged, so tiles that tick published from sections saved during the scan are kept.
        INDEX.merge(dim, idx, DhSource::union);
        LOG.info("MapHorizons: index built for {}: {} leaf sections, {} regions (provider {}, db {})",
                dim, idx.values().longStream().map(Long::bitCount).sum(), idx.size(),
                a.provider().getClass().getSimpleName(), a.provider().repo.databaseFile);
        // Results cached before the index existed are dropped and recomputed.
        RegionColours.dropDimension(dim);
        RegionColours.permissionsChangedAll();
    }

    /** ORs the published index's tiles into a fresh map, which then replaces it. */
    private static Long2LongOpenHashMap union(Long2LongOpenHashMap published, Long2LongOpenHashMap fresh) {
        // Only reads `published`; the returned fresh map becomes the new value, so readers of the
        // old map see it unchanged.
        published.long2LongEntrySet().forEach(e ->
                fresh.put(e.getLongKey(), fresh.get(e.getLongKey()) | e.getLongValue()));
        return fresh;
    }

    public static boolean hasRegion(ResourceLocation dim, int rx, int rz) {
        Long2LongOpenHashMap idx = INDEX.get(dim);
        // A nonzero mask means at least one of the region's 64 leaf tiles is stored.
        return idx != null && idx.get(Bits.pack(rx, rz)) != 0;
    }

    public static boolean hasChunk(ResourceLocation dim, int cx, int cz) {
        Long2LongOpenHashMap idx = INDEX.get(dim);
        if (idx == null) return false;
        // A chunk is 16 blocks and a leaf tile 64, so 4 chunks per tile; the arithmetic shift
        // floors negatives, e.g. cx = -1 gives tx = -1.
        int tx = cx >> 2, tz = cz >> 2;
        return (idx.get(Bits.tileRegionKey(tx, tz)) & Bits.tileBit(tx, tz)) != 0;
    }

    public static boolean isCeiling(ResourceLocation dim) {
        Attached a = LEVELS.get(dim);
        return a != null && a.ceiling();
    }

    /** Single-key lookup straight from DH's repo. */
    private static FullDataSourceV2 read(Attached a, long pos) {
        // The DTO is closed when the block exits; the data source built from it is returned and
        // closed by the caller's try-with-resources.
        try (FullDataSourceV2DTO dto = a.provider().repo.getByKey(pos)) {
            return dto == null ? null : dto.createDataSource(a.level().getLevelWrapper(), null);
        } catch (IOException | InterruptedException | DataCorruptedException e) {
            // Wrapping as unchecked lets `computeRegion` handle read problems in its
            // `RuntimeException` branch.
            throw new IllegalStateException(e);
        }
    }

    /** DH's network protocol version, or 0 when DH is disabled or unavailable. */
    public static int protocol() {
        try {
            // Any failure reading the version also yields 0 instead of disabling.
            return disabled ? 0 : DhApi.getNetworkProtocolVersion();
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }

    /** The current client level's dimension if it is attached to that very level, else null. */
    public static ResourceLocation attachedDimension() {
        ClientLevel mcLevel = Minecraft.getInstance().level;
        if (mcLevel == null) return null;
        Attached a = LEVELS.get(mcLevel.dimension().location());
        // Returns null while the attachment still refers to an earlier `ClientLevel` of the same
        // dimension.
        return a != null && a.mcLevel() == mcLevel ? mcLevel.dimension().location() : null;
    }

    // ------------------------------------------------------------------
    // leaf access
    // ------------------------------------------------------------------

    public static long leafPos(int tx, int tz) {
        return DhSectionPos.encode(LEAF, tx, tz);
    }

    public static double leafCentreX(long pos) {
        // Tile origin plus half a tile, e.g. tx = -2 gives -128 + 32 = -96.
        return DhSectionPos.getX(pos) * LEAF_MC_SPAN + 32;
    }

    public static double leafCentreZ(long pos) {
        return DhSectionPos.getZ(pos) * LEAF_MC_SPAN + 32;
    }

    public static boolean hasTile(ResourceLocation dim, int tx, int tz) {
        Long2LongOpenHashMap idx = INDEX.get(dim);
        return idx != null && (idx.get(Bits.tileRegionKey(tx, tz)) & Bits.tileBit(tx, tz)) != 0;
    }

    // ------------------------------------------------------------------
    // insertion
    // ------------------------------------------------------------------

    /**
     * Decodes one encoded section and hands it to the attached DH level through
     * {@code updateDataSourcesAsync}; failures are logged once and skipped.
     */
    public static void insert(ResourceLocation dim, byte[] encoded) {
        // Looked up before decoding so the identity check after decoding can detect a detach or
        // reattach in between.
        Attached a = LEVELS.get(dim);
        if (disabled || a == null) return;
        try (FullDataSourceV2DTO dto = FullDataSourceV2DTO.CreateEmptyDataSourceForDecoding()) {
            dto.decode(Unpooled.wrappedBuffer(encoded));
            if (LEVELS.get(dim) != a) return; // detached while decoding
            FullDataSourceV2 src = dto.createDataSource(a.level().getLevelWrapper(), null);
            try {
                // The async update owns the source from here and closes it when the future
                // completes, successfully or not.
                a.level().updateDataSourcesAsync(src).whenComplete((v, t) -> src.close());
            } catch (Throwable t) { // never leak the source on a throw
                src.close();
                throw t;
            }
        } catch (LinkageError e) {
            // A missing or mismatched DH class turns DH terrain off; other errors only skip this
            // section.
            disable(e);
        } catch (Exception e) {
            if (!insertFailureLogged) {
                LOG.warn("MapHorizons: a shared Distant Horizons section could not be stored; skipping",
                        e);
            }
            insertFailureLogged = true;
        }
    }

    // ------------------------------------------------------------------
    // region computation (worker thread)
    // ------------------------------------------------------------------

    private static boolean xaeroColours() {
        // Falls back to DH colours once Xaero colour resolution has reported failure.
        return Config.COLOR_MODE.get() == Config.ColorMode.XAERO && !XaeroColours.failed();
    }

    public static RegionColours.Result computeRegion(ResourceLocation dim, long regionKey) {
        Attached a = LEVELS.get(dim);
        Long2LongOpenHashMap idx = INDEX.get(dim);
        // Returns the empty, not-pending result when there is nothing indexed or no attachment to
        // read from.
        if (disabled || a == null || idx == null) return NOTHING;
        long mask = idx.get(regionKey);
        if (mask == 0) return NOTHING;
        long started = System.nanoTime();
        boolean xaero = xaeroColours();

        int rx = Bits.unpackX(regionKey), rz = Bits.unpackZ(regionKey);
        Canvas c = new Canvas();
        int emptyTiles = 0;
        try {
            for (int t = 0; t < 64; t++) {
                // Only tiles whose bit is set are read; bit t maps to tile column t % 8 and row t
                // / 8 of the region.
                if ((mask & (1L << t)) == 0) continue;
                int tx = rx * TILES + t % TILES, tz = rz * TILES + t / TILES;
                try (FullDataSourceV2 src = read(a, DhSectionPos.encode(LEAF, tx, tz))) {
                    // A listed tile that reads back as missing or empty is counted and makes the
                    // result pending.
                    if (src == null || src.isEmpty) { emptyTiles++; continue; }
                    paintSection(a, src, tx, tz, rx, rz, c, !xaero);
                }
            }
            // Read after the region's own tiles so fine columns on the north and west edges can
            // shade against neighbours.
            readApron(a, idx, rx, rz, c);
        } catch (LinkageError e) {
            disable(e);
            return NOTHING;
        } catch (RuntimeException e) {
            // A read failure caused by a detach mid-read is not logged and returns nothing rather
            // than pending.
            if (LEVELS.get(dim) != a) return NOTHING; // detached mid-read
            if (!readFailureLogged) {
                LOG.warn("MapHorizons: reading a Distant Horizons region failed; skipping it", e);
            }
            readFailureLogged = true;
            // Pending with no pixels, so the region can be requested again.
            return new RegionColours.Result(null, true);
        }

        // In Xaero mode the whole region's palette is resolved as one batch.
        int[] palette;
        if (xaero) {
            List<XaeroColours.Key> keys = new ArrayList<>(c.keys.size());
            for (ColourKey k : c.keys) keys.add(xaeroKey(k));
            // The palette is indexed by position in `c.keys`, so the key list is converted in the
            // same order.
            palette = XaeroColours.resolve(keys);
            if (palette == null) {
                return XaeroColours.failed()
                        ? computeRegion(dim, regionKey) // Xaero colours off: recompute in DH mode
                        : new RegionColours.Result(null, true); // not resolved: still pending
            }
        } else {
            // In DH mode `keyId` appended a colour for each key, so this list lines up with
            // `c.keys`.
            palette = c.dhColours.stream().mapToInt(Integer::intValue).toArray();
        }

        int[] out = shadeAndPack(c, palette, xaero);
        int painted = 0, coarse = 0;
        // `height` is `Integer.MIN_VALUE` for columns no tile painted.
        for (int i = 0; i < c.height.length; i++) {
            if (c.height[i] != Integer.MIN_VALUE) painted++;
            if (c.coarse[i]) coarse++;
        }
        debug("region {} {},{}: {} sections indexed, {} empty, {} columns painted ({} coarse), "
                + "{} colours ({}), {} ms", dim, rx, rz, Long.bitCount(mask), emptyTiles, painted,
                coarse, c.keys.size(), xaero ? "xaero" : "dh", (System.nanoTime() - started) / 1_000_000);
        // Still pending when any indexed tile read back empty.
        return new RegionColours.Result(painted > 0 ? out : null, emptyTiles > 0);
    }

    private static XaeroColours.Key xaeroKey(ColourKey k) {
        // Keys whose wrapper does not hold a vanilla `BlockState` are coloured as stone; a missing
        // biome is passed as null.
        BlockState state = k.state().getWrappedMcObject() instanceof BlockState bs
                ? bs : Blocks.STONE.defaultBlockState();
        @SuppressWarnings("unchecked")
        Holder<Biome> biome = k.biome() != null && k.biome().getWrappedMcObject() instanceof Holder<?> h
                ? (Holder<Biome>) h : null;
        return new XaeroColours.Key(state, biome);
    }

    private static int[] shadeAndPack(Canvas c, int[] palette, boolean xaero) {
        int n = c.n;
        double strength = Config.SHADE_STRENGTH.get();
        int[] out = new int[n * n];
        // The blurred height field is built only when some column is coarse, since only coarse
        // columns read it.
        double[] smooth = c.anyCoarse ? TerrainMath.blur(c.height, n, COARSE_BLUR) : null;
        for (int z = 0; z < n; z++) for (int x = 0; x < n; x++) {
            int i = z * n + x;
            int h = c.height[i];
            // Unpainted columns keep 0 in `out`.
            if (h == Integer.MIN_VALUE) continue;
            int rgb = palette[c.surface[i]];
            if (c.liquid[i]) {
                // Lava is excluded from the depth blend and only darkened.
                boolean lava = c.keys.get(c.surface[i]).state().getWrappedMcObject() instanceof BlockState bs
                        && bs.getFluidState().is(FluidTags.LAVA);
                // Blending requires Xaero mode and a floor key; otherwise the liquid colour is
                // darkened by depth.
                if (xaero && !lava && c.floor[i] >= 0) {
                    // Blend the water colour with the floor beneath it by depth.
                    rgb = TerrainMath.blendWater(rgb, palette[c.floor[i]], c.depth[i]);
                } else {
                    rgb = TerrainMath.darkenLiquid(rgb, c.depth[i]);
                }
            }
            // Coarse columns shade against the blurred heights, fine ones against raw heights.
            if (c.coarse[i]) {
                // A missing neighbour, or the first row or column, falls back to this column's own
                // smoothed height. Coarse columns do not use the apron rows.
                double sN = z > 0 && c.height[i - n] != Integer.MIN_VALUE ? smooth[i - n] : smooth[i];
                double sW = x > 0 && c.height[i - 1] != Integer.MIN_VALUE ? smooth[i - 1] : smooth[i];
                out[i] = TerrainMath.pack(TerrainMath.shade(rgb, smooth[i], sN, sW, strength), 255);
            } else {
                // At the region edge the apron heights read from the neighbouring tiles are used;
                // an unpainted or missing neighbour falls back to `h` and so adds no slope on that
                // side.
                int hN = z > 0 ? c.height[i - n] : c.north[x];
                int hW = x > 0 ? c.height[i - 1] : c.west[z];
                if (hN == Integer.MIN_VALUE) hN = h;
                if (hW == Integer.MIN_VALUE) hW = h;
                // Alpha is fixed at 255 for every painted column.
                out[i] = TerrainMath.pack(TerrainMath.shade(rgb, h, hN, hW, strength), 255);
            }
        }
        return out;
    }

    /**
     * Gives each distinct block-state and biome pair a palette index. Record equality compares the
     * two wrappers, so repeated pairs reuse the first index.
     */
    private static int keyId(Canvas c, Attached a, FullDataSourceV2 src,
                             DhApiTerrainDataPoint p, int x, int z, boolean dh) {
        ColourKey k = new ColourKey(p.blockStateWrapper, p.biomeWrapper);
        Integer id = c.ids.get(k);
        if (id != null) return id;
        id = c.keys.size();
        c.keys.add(k);
        c.ids.put(k, id);
        // In DH mode the colour is computed once per key, at the first column that used it, and
        // stored at the same index as the key.
        if (dh) c.dhColours.add(dhColour(a, src, p, x, z));
        return id;
    }

    /** Paints one leaf section's columns into the canvas, marking columns generated below
     *  {@link #FULL_STEP} as coarse. */
    private static void paintSection(Attached a, FullDataSourceV2 src, int tx, int tz,
                                     int rx, int rz, Canvas c, boolean dh) {
        // Columns beyond 64 per side, if a source reported more, are ignored.
        int w = Math.min(LEAF_MC_SPAN, src.getWidthInDataColumns());
        int x0 = tx * LEAF_MC_SPAN, z0 = tz * LEAF_MC_SPAN;
        ByteArrayList steps = src.columnGenerationSteps;
        for (int z = 0; z < w; z++) for (int x = 0; x < w; x++) {
            Column col = Column.of(src.getApiDataPointColumn(x, z), a);
            if (col == null) continue;
            int bx = x0 + x, bz = z0 + z;
            // Converts world block coordinates to region-local ones, assuming `c.n` is the
            // 512-block region width; e.g. tx = 9, rx = 1 gives bx = 576, local x = 64.
            int i = (bz - rz * c.n) * c.n + (bx - rx * c.n);
            int si = FullDataSourceV2.relativePosToIndex(x, z);
            // The bounds check leaves columns with no recorded step as fine.
            if (steps != null && si < steps.size() && steps.getByte(si) < FULL_STEP) {
                c.coarse[i] = true;
                c.anyCoarse = true;
            }
            c.height[i] = col.height();
            c.surface[i] = keyId(c, a, src, col.surface(), bx, bz, dh);
            c.liquid[i] = col.liquid();
            c.depth[i] = col.depth();
            // `-1` marks "no floor", which `shadeAndPack` checks before blending.
            c.floor[i] = col.floor() != null ? keyId(c, a, src, col.floor(), bx, bz, dh) : -1;
        }
    }

    /** Reads the facing rows of the tiles north and west of the region so edge columns shade
     *  like internal ones. Tiles missing from the index are skipped. */
    private static void readApron(Attached a, Long2LongOpenHashMap idx, int rx, int rz, Canvas c) {
        for (int k = 0; k < TILES; k++) {
            // The north neighbour row is tiles rz*8-1 along x; the west neighbour column is tiles
            // rx*8-1 along z. Each contributes 64 heights at offset k*64.
            edge(a, idx, rx * TILES + k, rz * TILES - 1, true, c.north, k * LEAF_MC_SPAN);
            edge(a, idx, rx * TILES - 1, rz * TILES + k, false, c.west, k * LEAF_MC_SPAN);
        }
    }

    private static void edge(Attached a, Long2LongOpenHashMap idx, int tx, int tz, boolean southRow,
                             int[] into, int offset) {
        // Only tiles already in the index are read, so absent neighbours cost no repo lookup and
        // leave `Integer.MIN_VALUE`.
        if ((idx.get(Bits.tileRegionKey(tx, tz)) & Bits.tileBit(tx, tz)) == 0) return;
        try (FullDataSourceV2 src = read(a, DhSectionPos.encode(LEAF, tx, tz))) {
            if (src == null || src.isEmpty) return;
            int w = Math.min(LEAF_MC_SPAN, src.getWidthInDataColumns());
            for (int j = 0; j < w; j++) {
                // From a north tile the southernmost row (z = w-1) faces the region; from a west
                // tile the easternmost column (x = w-1).
                Column col = southRow ? Column.of(src.getApiDataPointColumn(j, w - 1), a)
                                      : Column.of(src.getApiDataPointColumn(w - 1, j), a);
                if (col != null) into[offset + j] = col.height();
            }
        }
    }

    /** DH's own block colour for the data point. */
    private static int dhColour(Attached a, FullDataSourceV2 src, DhApiTerrainDataPoint p, int x, int z) {
        IDhApiBlockStateWrapper state = p.blockStateWrapper;
        // The y passed is `topYBlockPos - 1` offset by the dimension's `minY`, placing the query
        // at the data point's top block in world coordinates.
        DhApiResult<Color> r = a.colours().getBlockColorPreApi(
                state, p.biomeWrapper, x, (p.topYBlockPos - 1) + a.minY(), z, src);
        if (r != null && r.success && r.payload != null) return r.payload.getRGB() & 0xFFFFFF;
        // DH declined the colour: fall back to the vanilla map colour.
        if (!colourFailureLogged) {
            LOG.warn("MapHorizons: Distant Horizons block colour failed ({}); using vanilla map colours",
                    r == null ? "null result" : r.message);
        }
        colourFailureLogged = true;
        // Without a vanilla `BlockState` a fixed grey is used.
        return state != null && state.getWrappedMcObject() instanceof BlockState bs
                ? bs.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col : 0x7F7F7F;
    }

    /**
     * Blocks per leaf side; being a compile-time constant, it is usable by the methods above its
     * declaration.
     */
    private static final int LEAF_MC_SPAN = 64;

    // ------------------------------------------------------------------
    // data
    // ------------------------------------------------------------------

    private record Attached(ClientLevel mcLevel, IDhLevel level, IClientLevelWrapper colours,
                            FullDataSourceProviderV2 provider,
                            IDataSourceUpdateListenerFunc<FullDataSourceV2> listener,
                            boolean ceiling, int minY, int ceilingY) {}

    /**
     * One leaf section position reported by DH's listener, tagged with its dimension.
     */
    private record Dirty(ResourceLocation dim, long pos) {}

    /**
     * Palette key; `keyId` deduplicates by this record's equality.
     */
    private record ColourKey(IDhApiBlockStateWrapper state, IDhApiBiomeWrapper biome) {}

    /** The visible surface of one data column, with the floor under it when it is liquid. */
    private record Column(DhApiTerrainDataPoint surface, DhApiTerrainDataPoint floor, boolean liquid,
                          int height, int depth) {
        static Column of(List<DhApiTerrainDataPoint> col, Attached a) {
            // Empty or null data yields no column, which callers treat as unpainted.
            if (col == null || col.isEmpty()) return null;
            int size = col.size();
            int[] top = new int[size];
            int[] bottom = new int[size];
            boolean[] air = new boolean[size];
            boolean[] liquid = new boolean[size];
            for (int i = 0; i < size; i++) {
                DhApiTerrainDataPoint p = col.get(i);
                top[i] = p.topYBlockPos;
                bottom[i] = p.bottomYBlockPos;
                // A null block wrapper counts as air and therefore never as liquid.
                air[i] = p.blockStateWrapper == null || p.blockStateWrapper.isAir();
                liquid[i] = !air[i] && p.blockStateWrapper.isLiquid();
            }
            // Per-point arrays go to `TerrainMath` helpers that pick the surface, using the
            // ceiling flag and height, and for liquid surfaces a floor index and a depth.
            int[] order = TerrainMath.byTopDescending(top);
            int s = TerrainMath.pickSurface(order, top, bottom, air, a.ceiling(), a.ceilingY());
            // No usable surface in the column leaves it unpainted.
            if (s < 0) return null;
            int f = liquid[s] ? TerrainMath.floorBelow(order, top, air, liquid, s) : -1;
            int depth = liquid[s] ? TerrainMath.liquidDepth(order, top, bottom, air, liquid, s) : 0;
            // Height is the surface point's top Y as DH stores it, before the `minY` offset.
            return new Column(col.get(s), f >= 0 ? col.get(f) : null, liquid[s], top[s], depth);
        }
    }

    /** One region's columns (512 x 512) plus the heights bordering it to the north and west. */
    private static final class Canvas {
        /**
         * The canvas holds n × n columns in row-major order, index z * n + x.
         */
        final int n = RegionColours.SIZE;
        final int[] height = new int[n * n];
        final int[] surface = new int[n * n];
        /**
         * Palette index of the floor under liquid, or -1; only meaningful where `liquid` is set.
         */
        final int[] floor = new int[n * n];
        final int[] depth = new int[n * n];
        final boolean[] liquid = new boolean[n * n];
        final boolean[] coarse = new boolean[n * n];
        /**
         * Set by `paintSection` alongside any `coarse` flag so shading knows whether to build the
         * blurred heights.
         */
        boolean anyCoarse;
        /**
         * Apron heights for the row north of and the column west of the region, filled by
         * `readApron`.
         */
        final int[] north = new int[n];
        final int[] west = new int[n];
        final List<ColourKey> keys = new ArrayList<>();
        final Map<ColourKey, Integer> ids = new HashMap<>();
        /**
         * Filled only in DH mode, parallel to `keys`.
         */
        final List<Integer> dhColours = new ArrayList<>();

        Canvas() {
            // `Integer.MIN_VALUE` is the "not painted" sentinel checked by shading, counting and
            // `edge`.
            Arrays.fill(height, Integer.MIN_VALUE);
            Arrays.fill(north, Integer.MIN_VALUE);
            Arrays.fill(west, Integer.MIN_VALUE);
        }
    }

}
