/*
 * Stores which chunks each player has seen, per dimension, as bitsets grouped into region keys,
 * and persists them through the world's saved-data system. mark sets one chunk's bit and flags the
 * data dirty only when the bit was new; regions, players and dimensions expose the stored maps for
 * the sync code to read. save flattens each dimension into parallel key and word arrays, and load
 * rebuilds them, dropping entries it cannot parse.
 */
package com.welnetix.maphorizons.server;

import com.welnetix.maphorizons.Bits;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player exploration memory, persisted in the overworld data storage.
 * Structure: player UUID → dimension → region key → 16 words of chunk bits.
 * Mutated from chunk watch events.
 */
public final class ExploredData extends SavedData {

    /**
     * Saved-data file name under the overworld's data storage.
     */
    private static final String NAME = "maphorizons_explored";

    // uuid → dim → Long2ObjectOpenHashMap<long[16]>
    private final Map<UUID, Map<ResourceLocation, Long2ObjectOpenHashMap<long[]>>> players = new HashMap<>();

    /**
     * Always taken from the overworld storage, so every dimension shares one instance;
     * computeIfAbsent loads the file on first use or creates an empty one.
     */
    public static ExploredData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ExploredData::new, ExploredData::load), NAME);
    }

    /** Marks one chunk explored; returns true if that chunk was new for the player. */
    public boolean mark(UUID player, ResourceLocation dim, int cx, int cz) {
        var dimMap = players.computeIfAbsent(player, p -> new HashMap<>())
                .computeIfAbsent(dim, d -> new Long2ObjectOpenHashMap<>());
        // Chunks sharing a region key share one word array, which is created on first touch.
        var words = dimMap.computeIfAbsent(Bits.regionKey(cx, cz), k -> new long[Bits.WORDS]);
        // A false result means the bit was already set, so nothing is marked dirty and the sync
        // code records no change.
        if (!Bits.set(words, cx, cz)) return false;
        setDirty();
        return true;
    }

    /** Null when the player has explored nothing in the dimension. */
    public Long2ObjectOpenHashMap<long[]> regions(UUID player, ResourceLocation dim) {
        // Returns the stored map itself, not a copy.
        var dimMap = players.get(player);
        return dimMap == null ? null : dimMap.get(dim);
    }

    /**
     * Live key set of the map; callers iterate it directly.
     */
    public Set<UUID> players() {
        return players.keySet();
    }

    /**
     * Builds a fresh union of dimensions across all players on each call, so a dimension appears
     * if any player has explored in it.
     */
    public Set<ResourceLocation> dimensions() {
        var out = new HashSet<ResourceLocation>();
        players.values().forEach(d -> out.addAll(d.keySet()));
        return out;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        var all = new CompoundTag();
        players.forEach((uuid, dims) -> {
            var p = new CompoundTag();
            dims.forEach((dim, regions) -> {
                long[] keys = new long[regions.size()];
                long[] words = new long[regions.size() * Bits.WORDS];
                int i = 0;
                for (var e : regions.long2ObjectEntrySet()) {
                    keys[i] = e.getLongKey();
                    // i is post-incremented after the offset is computed, so key i and its words
                    // stay aligned.
                    System.arraycopy(e.getValue(), 0, words, i++ * Bits.WORDS, Bits.WORDS);
                }
                var d = new CompoundTag();
                d.putLongArray("k", keys);
                d.putLongArray("w", words);
                // Stored under the dimension id's string form, which load parses back with
                // tryParse.
                p.put(dim.toString(), d);
            });
            all.put(uuid.toString(), p);
        });
        tag.put("players", all);
        return tag;
    }

    /**
     * Rebuilds the nested maps, giving each region its own copy of its words slice.
     */
    private static ExploredData load(CompoundTag tag, HolderLookup.Provider registries) {
        var data = new ExploredData();
        var all = tag.getCompound("players");
        for (String id : all.getAllKeys()) {
            var p = all.getCompound(id);
            var dims = new HashMap<ResourceLocation, Long2ObjectOpenHashMap<long[]>>();
            for (String dimId : p.getAllKeys()) {
                var dim = ResourceLocation.tryParse(dimId);
                var d = p.getCompound(dimId);
                long[] keys = d.getLongArray("k");
                long[] words = d.getLongArray("w");
                // Drops a dimension whose id will not parse or whose word count does not match its
                // keys, rather than misaligning the slices.
                if (dim == null || words.length != keys.length * Bits.WORDS) continue;
                var regions = new Long2ObjectOpenHashMap<long[]>(keys.length);
                for (int i = 0; i < keys.length; i++) {
                    regions.put(keys[i], Arrays.copyOfRange(words, i * Bits.WORDS, i * Bits.WORDS + Bits.WORDS));
                }
                dims.put(dim, regions);
            }
            // UUID.fromString throws IllegalArgumentException on a malformed id; that player's
            // already parsed dimensions are discarded.
            try {
                data.players.put(UUID.fromString(id), dims);
            } catch (IllegalArgumentException ignored) {
                // Unparseable UUID in the save; skip that entry.
            }
        }
        return data;
    }
}
