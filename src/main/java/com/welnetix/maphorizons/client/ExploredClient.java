package com.welnetix.maphorizons.client;

import com.mojang.logging.LogUtils;
import com.welnetix.maphorizons.Bits;
import com.welnetix.maphorizons.Config;
import com.welnetix.maphorizons.net.ExploredPayload;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Client-side cache of the server's exploration payloads, keyed by the current connection
 * (state from a previous connection is dropped on login).
 */
public final class ExploredClient {

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * An immutable snapshot that is replaced as a whole. apply builds new maps and fresh long[]
     * bitmaps before publishing, so a published state's contents are never modified.
     */
    private record State(
            Object owner,
            boolean serverPresent,
            boolean unrestricted,
            boolean paintUnexplored,
            int shareProtocol,
            Map<ResourceLocation, Long2ObjectOpenHashMap<long[]>> mine,
            Map<ResourceLocation, Long2ObjectOpenHashMap<long[]>> anyone) {

        /**
         * serverPresent is false, so allowed and anyAllowed fall back to paintWithoutServer.
         */
        static final State NONE = new State(null, false, false, false, 0, Map.of(), Map.of());
    }

    /**
     * Readers copy this field into a local once, so one call always sees a single snapshot.
     */
    private static volatile State state = State.NONE;
    /**
     * Only the first payload after clear() is logged.
     */
    private static boolean payloadLogged;

    private ExploredClient() {}

    /**
     * Called on login with the connection and whether the server negotiated the channel.
     * State belonging to another connection is discarded; a payload already received for
     * this connection is kept.
     */
    public static void onLogin(Object connection, boolean serverHasMod) {
        State s = state;
        // A payload that arrived before the login event has already set owner to this connection,
        // so it is kept.
        if (s.owner() != null && s.owner() != connection) {
            s = State.NONE;
        }
        // A payload already received proves the server has the mod, even if the channel check said
        // no.
        state = new State(connection, serverHasMod || s.serverPresent(), s.unrestricted(),
                s.paintUnexplored(), s.shareProtocol(), s.mine(), s.anyone());
        RegionColours.permissionsChangedAll();
    }

    public static void clear() {
        state = State.NONE;
        payloadLogged = false;
    }

    /** One-line capability summary for the diagnose command. */
    public static String describe() {
        State s = state;
        return "server has MapHorizons=" + s.serverPresent()
                + ", unrestricted=" + s.unrestricted()
                + ", paintUnexplored=" + s.paintUnexplored()
                + ", shareProtocol=" + s.shareProtocol()
                + ", allowed regions=" + s.mine().values().stream().mapToInt(Long2ObjectOpenHashMap::size).sum();
    }

    /** Applies a payload for the current connection; invalidates affected colours. */
    public static void apply(ExploredPayload p) {
        State s = state;
        // A full payload starts empty. A delta keeps every other region and replaces each listed
        // region's bitmap as a whole, without OR-ing.
        Map<ResourceLocation, Long2ObjectOpenHashMap<long[]>> mine =
                p.full() ? new HashMap<>() : copy(s.mine());
        Map<ResourceLocation, Long2ObjectOpenHashMap<long[]>> anyone =
                p.full() ? new HashMap<>() : copy(s.anyone());
        put(mine, p.mine());
        put(anyone, p.anyone());
        state = new State(Minecraft.getInstance().getConnection(), true, p.unrestricted(),
                p.paintUnexplored(), p.shareProtocol(), mine, anyone);
        if (!payloadLogged) {
            LOG.info("MapHorizons: explored sync received (full={}, unrestricted={}, paintUnexplored={}, shareProtocol={}, regions mine={} anyone={})",
                    p.full(), p.unrestricted(), p.paintUnexplored(), p.shareProtocol(),
                    p.mine().stream().mapToInt(r -> r.keys().length).sum(),
                    p.anyone().stream().mapToInt(r -> r.keys().length).sum());
            payloadLogged = true;
        }
        // A full payload invalidates every colour; a delta invalidates only the regions it lists.
        if (p.full()) {
            RegionColours.permissionsChangedAll();
            return;
        }
        for (List<ExploredPayload.Regions> list : List.of(p.mine(), p.anyone())) {
            for (ExploredPayload.Regions r : list) {
                for (long key : r.keys()) {
                    RegionColours.permissionsChanged(r.dim(), Bits.unpackX(key), Bits.unpackZ(key));
                }
            }
        }
    }

    private static Map<ResourceLocation, Long2ObjectOpenHashMap<long[]>> copy(
            Map<ResourceLocation, Long2ObjectOpenHashMap<long[]>> src) {
        Map<ResourceLocation, Long2ObjectOpenHashMap<long[]>> out = new HashMap<>();
        src.forEach((k, v) -> out.put(k, new Long2ObjectOpenHashMap<>(v)));
        return out;
    }

    private static void put(Map<ResourceLocation, Long2ObjectOpenHashMap<long[]>> into,
                            List<ExploredPayload.Regions> regions) {
        for (ExploredPayload.Regions r : regions) {
            Long2ObjectOpenHashMap<long[]> m =
                    into.computeIfAbsent(r.dim(), k -> new Long2ObjectOpenHashMap<>());
            for (int i = 0; i < r.keys().length; i++) {
                // words holds WORDS longs per key in key order, so key i owns words[16i, 16i+16).
                // The copy keeps the stored bitmap separate from the payload array.
                m.put(r.keys()[i], Arrays.copyOfRange(r.words(), i * Bits.WORDS, (i + 1) * Bits.WORDS));
            }
        }
    }

    /**
     * May Distant Horizons colours paint this chunk? Without the mod on the server this
     * follows paintWithoutServer; otherwise everything when unrestricted, else the player's
     * own explored chunks plus, with paintUnexplored, chunks nobody has explored.
     */
    public static boolean allowed(ResourceLocation dim, int cx, int cz) {
        State s = state;
        // Until the server shows the mod, the client setting decides.
        if (!s.serverPresent()) {
            return Config.PAINT_WITHOUT_SERVER.get();
        }
        if (s.unrestricted()) {
            return true;
        }
        long key = Bits.regionKey(cx, cz);
        if (Bits.get(region(s.mine(), dim, key), cx, cz)) {
            return true;
        }
        // A chunk explored only by others is never painted. With paintUnexplored, a chunk nobody
        // explored is painted.
        return s.paintUnexplored() && !Bits.get(region(s.anyone(), dim, key), cx, cz);
    }

    /** Terrain-share wire protocol from the last payload (0 until one arrives). */
    public static int shareProtocol() {
        return state.shareProtocol();
    }

    /**
     * May shared terrain be fetched at this chunk? Only explored chunks: the player's own
     * set, or everyone's when unrestricted.
     */
    public static boolean fetchable(ResourceLocation dim, int cx, int cz) {
        State s = state;
        long key = Bits.regionKey(cx, cz);
        // There is no serverPresent check: in NONE the maps are empty, so nothing is fetchable.
        return Bits.get(region(s.unrestricted() ? s.anyone() : s.mine(), dim, key), cx, cz);
    }

    /**
     * The fetchable chunk bitmap of a 512x512 region (16 longs), or null if nothing is
     * explored in it. One lookup per region instead of per chunk.
     */
    public static long[] fetchableRegion(ResourceLocation dim, int rx, int rz) {
        State s = state;
        // Returns the stored array of the current snapshot; callers must not modify it.
        return region(s.unrestricted() ? s.anyone() : s.mine(), dim, Bits.pack(rx, rz));
    }

    /** Does this 512x512 region contain anything paintable? Allows skipping whole regions. */
    public static boolean anyAllowed(ResourceLocation dim, int rx, int rz) {
        State s = state;
        if (!s.serverPresent()) {
            return Config.PAINT_WITHOUT_SERVER.get();
        }
        // These modes can paint chunks nobody explored, so any region may qualify.
        if (s.unrestricted() || s.paintUnexplored()) {
            return true;
        }
        return Bits.any(region(s.mine(), dim, Bits.pack(rx, rz)));
    }

    private static long[] region(Map<ResourceLocation, Long2ObjectOpenHashMap<long[]>> m,
                                 ResourceLocation dim, long key) {
        // A missing dimension or region gives null, which Bits.get and Bits.any treat as nothing
        // explored.
        Long2ObjectOpenHashMap<long[]> r = m.get(dim);
        return r == null ? null : r.get(key);
    }
}
