/*
 * Asks the server for section data at a list of packed positions in one dimension, encoded as a
 * dimension id followed by a long array. Decoding accepts at most MAX positions.
 */
package com.welnetix.maphorizons.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → server: please send section data for these positions of this dimension. */
public record SectionRequestPayload(ResourceLocation dim, long[] positions) implements CustomPacketPayload {

    public static final Type<SectionRequestPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("maphorizons", "section_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SectionRequestPayload> CODEC =
            CustomPacketPayload.codec(SectionRequestPayload::write, SectionRequestPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeResourceLocation(dim);
        buf.writeLongArray(positions);
    }

    /**
     * Upper bound on positions per request, enforced only on read; a client must split longer
     * lists into several requests.
     */
    public static final int MAX = 32;

    private static SectionRequestPayload read(FriendlyByteBuf buf) {
        // Passing null makes readLongArray allocate a fresh array, and the MAX argument makes it
        // reject more than 32 entries.
        return new SectionRequestPayload(buf.readResourceLocation(), buf.readLongArray(null, MAX));
    }

    @Override
    public Type<SectionRequestPayload> type() {
        return TYPE;
    }
}
