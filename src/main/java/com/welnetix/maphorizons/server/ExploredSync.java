package com.welnetix.maphorizons.server;

import com.mojang.logging.LogUtils;
import com.welnetix.maphorizons.Bits;
import com.welnetix.maphorizons.Config;
import com.welnetix.maphorizons.net.ExploredPayload;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Server side of the sync protocol. Every tick it (1) honors immediate full-resend requests
 * (login, team change) and (2) every SYNC_INTERVAL_SECONDS flushes newly explored chunks accumulated
 * from ChunkWatchEvent.Sent as an incremental payload.
 */
public final class ExploredSync {

    private static final Logger LOG = LogUtils.getLogger();

    // Per-payload weight cap; large maps flush as several payloads.
    private static final int MAX_WEIGHT_PER_PACKET = 60_000;

    /** Set by FtbTeamsCompat when FTB Teams is present: viewer → source player UUIDs. */
    static Function<ServerPlayer, Set<UUID>> teamSources;

    // uuid → dim → region keys touched since the last flush.
    private static final Map<UUID, Map<ResourceLocation, LongOpenHashSet>> CHANGED = new HashMap<>();
    /**
     * Players queued for a full snapshot on the next tick; only touched on the server thread.
     */
    private static final Set<UUID> NEEDS_FULL = new HashSet<>();
    /**
     * The flag is volatile because requestFullForAll may set it from any thread; only the tick
     * reads and clears it.
     */
    private static volatile boolean resyncAll;
    private static int ticks;
    /**
     * This flag suppresses repeat error logs until a guarded run succeeds again.
     */
    private static boolean failureLogged;

    private ExploredSync() {}

    /** Marks the sent chunk explored and records its region for the next delta sync. */
    public static void onChunkSent(ChunkWatchEvent.Sent event) {
        ServerPlayer p = event.getPlayer();
        var dim = event.getLevel().dimension().location();
        int cx = event.getPos().x, cz = event.getPos().z;
        // Only newly marked chunks are queued; CHANGED keeps region keys, so the whole 16-word
        // region is resent.
        if (ExploredData.get(p.server).mark(p.getUUID(), dim, cx, cz)) {
            CHANGED.computeIfAbsent(p.getUUID(), u -> new HashMap<>())
                    .computeIfAbsent(dim, d -> new LongOpenHashSet())
                    .add(Bits.regionKey(cx, cz));
        }
    }

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        requestFull(event.getEntity().getUUID());
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only a pending full request is dropped here; this player's CHANGED entries stay and
        // still reach teammates at the next flush.
        NEEDS_FULL.remove(event.getEntity().getUUID());
    }

    /** Immediate full snapshot for one player (login, direct membership hook). Server thread only. */
    static void requestFull(UUID player) {
        NEEDS_FULL.add(player);
    }

    /** Team/ally graph changed; everyone re-resolves scope. Safe from any thread. */
    public static void requestFullForAll() {
        resyncAll = true;
    }

    public static void onTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (resyncAll) {
            // The flag is cleared before enqueueing, so a request arriving mid-loop is picked up
            // on the next tick.
            resyncAll = false;
            server.getPlayerList().getPlayers().forEach(p -> NEEDS_FULL.add(p.getUUID()));
        }

        // Seconds become ticks at 20 per second, so 5 seconds is 100 ticks. If the guarded block
        // throws, ticks isn't reset and every later tick retries.
        boolean interval = ++ticks >= Config.SYNC_INTERVAL_SECONDS.get() * 20;
        if (NEEDS_FULL.isEmpty() && !interval) return;

        // An exception here must not crash the tick loop.
        guarded(() -> {
            var data = ExploredData.get(server);
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                boolean full = NEEDS_FULL.remove(p.getUUID());
                // Deltas go out only on interval ticks when some player changed anything; collect
                // then filters by each viewer's sources.
                if (!full && (!interval || CHANGED.isEmpty())) continue;
                sync(p, data, full);
            }
            if (interval) {
                ticks = 0;
                // CHANGED is cleared only after every viewer has been synced, since all viewers
                // read the same pending deltas.
                CHANGED.clear();
            }
        });
    }

    private static void guarded(Runnable r) {
        try {
            r.run();
            failureLogged = false;
        } catch (RuntimeException | LinkageError e) {
            if (!failureLogged) {
                LOG.error("MapHorizons sync failed; will keep retrying quietly", e);
                failureLogged = true;
            }
        }
    }

    private static void sync(ServerPlayer viewer, ExploredData data, boolean full) {
        // The full request was already consumed, so a client without the channel doesn't get it
        // later.
        if (!viewer.connection.hasChannel(ExploredPayload.TYPE)) return; // client lacks the mod

        Set<UUID> sources = sourcesFor(viewer);
        boolean unexplored = Config.SHOW_UNEXPLORED_TERRAIN.get();
        // When unrestricted, mine stays empty and anyone carries all paint.
        boolean unrestricted = unexplored && sources == null;

        // Scoped paint: team sources, or every player when no team scope applies.
        var mine = unrestricted ? List.<ExploredPayload.Regions>of() : collect(data, sources == null ? data.players() : sources, full);
        // Everyone's paint, only when unexplored terrain is shown.
        var anyone = (!unrestricted && !unexplored) ? List.<ExploredPayload.Regions>of()
                : collect(data, data.players(), full);

        // A full sync always sends, even with no regions, so the full flag arrives; an empty delta
        // sends nothing.
        if (!full && mine.isEmpty() && anyone.isEmpty()) return;
        send(viewer, full, unrestricted, unexplored, shareProtocol(), mine, anyone);
    }

    /** Team source scope for a viewer, or null when team scoping is off or unavailable. */
    public static Set<UUID> sourcesFor(ServerPlayer viewer) {
        // Returns null until FtbTeamsCompat.init has installed teamSources, even with team scoping
        // on.
        return Config.TEAM_SCOPED.get() && teamSources != null ? teamSources.apply(viewer) : null;
    }

    private static int shareProtocol() {
        if (Config.SHARE_TERRAIN.get() && ModList.get().isLoaded("distanthorizons")) {
            // The result is 0 whenever sharing is off or Distant Horizons isn't loaded.
            return ShareServer.protocol();
        }
        return 0;
    }

    /** Union of explored chunks across source players, as paint; full = whole set, else delta. */
    private static List<ExploredPayload.Regions> collect(ExploredData data, Collection<UUID> sources, boolean full) {
        Map<ResourceLocation, LongOpenHashSet> keys = new HashMap<>();
        for (UUID s : sources) {
            if (full) {
                for (var dim : data.dimensions()) {
                    var r = data.regions(s, dim);
                    if (r != null) keys.computeIfAbsent(dim, d -> new LongOpenHashSet()).addAll(r.keySet());
                }
            } else {
                var changed = CHANGED.get(s);
                // A delta picks keys from CHANGED, but the words sent are each region's current
                // bits ORed across all sources.
                if (changed != null) changed.forEach((dim, set) -> keys.computeIfAbsent(dim, d -> new LongOpenHashSet()).addAll(set));
            }
        }
        var out = new ArrayList<ExploredPayload.Regions>();
        keys.forEach((dim, set) -> {
            long[] k = set.toLongArray();
            long[] words = new long[k.length * Bits.WORDS];
            // OR every source's words for one region key at a time.
            long[] tmp = new long[Bits.WORDS];
            for (int i = 0; i < k.length; i++) {
                // tmp is reused for every key, so it must be cleared first.
                Arrays.fill(tmp, 0L);
                for (UUID s : sources) {
                    var r = data.regions(s, dim);
                    if (r != null) Bits.or(tmp, r.get(k[i]));
                }
                System.arraycopy(tmp, 0, words, i * Bits.WORDS, Bits.WORDS);
            }
            out.add(new ExploredPayload.Regions(dim, k, words));
        });
        return out;
    }

    /** Streams the (possibly large) region list out, flushing the packet before its weight cap. */
    private static void send(ServerPlayer viewer, boolean full, boolean unrestricted, boolean paintUnexplored,
                             int protocol,
                             List<ExploredPayload.Regions> mine, List<ExploredPayload.Regions> anyone) {
        var m = new ArrayList<ExploredPayload.Regions>();
        var a = new ArrayList<ExploredPayload.Regions>();
        // Single-element arrays let the flush lambda change these values.
        final int[] weight = {0};
        final boolean[] first = {true};
        Runnable flush = () -> {
            PacketDistributor.sendToPlayer(viewer, new ExploredPayload(
                    first[0] && full, unrestricted, paintUnexplored, protocol, List.copyOf(m), List.copyOf(a)));
            first[0] = false;
            m.clear();
            a.clear();
            weight[0] = 0;
        };
        for (int pass = 0; pass < 2; pass++) {
            var target = pass == 0 ? m : a;
            for (var r : pass == 0 ? mine : anyone) {
                for (var part : split(r, MAX_WEIGHT_PER_PACKET)) {
                    // The packet is flushed before it would pass the cap, never when it is empty;
                    // one packet may hold the tail of mine and the head of anyone.
                    if (weight[0] > 0 && weight[0] + part.weight() > MAX_WEIGHT_PER_PACKET) flush.run();
                    target.add(part);
                    weight[0] += part.weight();
                }
            }
        }
        // At least one payload always goes out, so an empty full sync still arrives.
        if (first[0] || weight[0] > 0) flush.run();
    }

    private static List<ExploredPayload.Regions> split(ExploredPayload.Regions r, int maxWeight) {
        // With the 60,000 cap, per is 3,529 keys, a weight of 59,993; Math.max keeps the loop
        // moving when the cap is under 17.
        int per = Math.max(1, maxWeight / 17);
        if (r.keys().length <= per) return List.of(r);
        var out = new ArrayList<ExploredPayload.Regions>();
        for (int i = 0; i < r.keys().length; i += per) {
            int end = Math.min(r.keys().length, i + per);
            out.add(new ExploredPayload.Regions(r.dim(),
                    Arrays.copyOfRange(r.keys(), i, end), Arrays.copyOfRange(r.words(), i * Bits.WORDS, end * Bits.WORDS)));
        }
        return out;
    }
}
