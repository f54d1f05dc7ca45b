/*
 * Defines the explored-terrain payload: three flags, a share protocol number and two lists of
 * per-dimension region paint, sent from server to client. write emits the flags, a varint and then
 * each list as a count followed by dimension id, key array and word array, and read consumes them
 * in that same order. Decoding rejects any dimension entry whose word array is not exactly
 * Bits.WORDS longs per key.
 */
package com.welnetix.maphorizons.net;

import com.welnetix.maphorizons.Bits;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client explored-terrain paint, split across several payloads when the set is large.
 * {@code mine} and {@code anyone} each hold per-dimension region lists.
 */
public record ExploredPayload(boolean full, boolean unrestricted, boolean paintUnexplored, int shareProtocol,
                              List<Regions> mine, List<Regions> anyone) implements CustomPacketPayload {

    /** One dimension's painted bits: region keys, 16 words of bits each. */
    public record Regions(ResourceLocation dim, long[] keys, long[] words) {
        /** Approximate encoded weight; ExploredSync splits lists so every packet stays under a cap. */
        public int weight() {
            // Weight is 17 per key, so a list of 100 regions weighs 1,700 against the sender's
            // cap.
            return keys.length * 17;
        }
    }

    /**
     * Channel id maphorizons:explored; the sender checks for this id before sending, so clients
     * without it get nothing.
     */
    public static final Type<ExploredPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("maphorizons", "explored"));

    /**
     * Binds the private write and read pair; both must stay in step field by field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ExploredPayload> CODEC =
            CustomPacketPayload.codec(ExploredPayload::write, ExploredPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeBoolean(full);
        buf.writeBoolean(unrestricted);
        buf.writeBoolean(paintUnexplored);
        buf.writeVarInt(shareProtocol);
        writeList(buf, mine);
        writeList(buf, anyone);
    }

    private static void writeList(FriendlyByteBuf buf, List<Regions> list) {
        buf.writeVarInt(list.size());
        for (var r : list) {
            buf.writeResourceLocation(r.dim());
            buf.writeLongArray(r.keys());
            buf.writeLongArray(r.words());
        }
    }

    private static ExploredPayload read(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the reads happen in exactly the
        // order write emitted them.
        return new ExploredPayload(buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readVarInt(),
                readList(buf), readList(buf));
    }

    private static List<Regions> readList(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // Capacity is capped at 64 so a large count read off the wire does not preallocate a huge
        // list; the list still grows to n if needed.
        var out = new ArrayList<Regions>(Math.min(n, 64));
        for (int i = 0; i < n; i++) {
            var dim = buf.readResourceLocation();
            long[] keys = buf.readLongArray();
            long[] words = buf.readLongArray();
            // Every key must come with exactly 16 words.
            if (words.length != keys.length * Bits.WORDS) {
                throw new IllegalArgumentException("bad explored payload");
            }
            out.add(new Regions(dim, keys, words));
        }
        return out;
    }

    @Override
    public Type<ExploredPayload> type() {
        return TYPE;
    }
}
