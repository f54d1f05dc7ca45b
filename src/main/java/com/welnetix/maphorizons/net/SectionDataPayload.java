/*
 * Carries raw data bytes for section positions of one dimension in reply to a section request.
 * write emits the dimension, a count, and a long position plus a length-prefixed byte array per
 * section; read enforces a 64-section limit and a per-section byte limit while decoding.
 */
package com.welnetix.maphorizons.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client, answering a SectionRequestPayload. Each section is a position and its
 * raw data bytes; at most 64 sections per payload.
 */
public record SectionDataPayload(ResourceLocation dim, List<Section> sections)
        implements CustomPacketPayload {

    /**
     * pos is one packed long per section, the same form the request sends; data is passed through
     * unparsed.
     */
    public record Section(long pos, byte[] data) {}

    /** Largest data array accepted per section. */
    public static final int MAX_BYTES = 480 * 1024;

    public static final Type<SectionDataPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("maphorizons", "section_data"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SectionDataPayload> CODEC =
            CustomPacketPayload.codec(SectionDataPayload::write, SectionDataPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeResourceLocation(dim);
        buf.writeVarInt(sections.size());
        for (var s : sections) {
            buf.writeLong(s.pos());
            buf.writeByteArray(s.data());
        }
    }

    private static SectionDataPayload read(FriendlyByteBuf buf) {
        var dim = buf.readResourceLocation();
        int n = buf.readVarInt();
        // Checked before allocating, so the ArrayList below holds at most 64 elements; write does
        // not check this, so senders must keep to 64.
        if (n > 64) throw new IllegalArgumentException("too many sections");
        var out = new ArrayList<Section>(n);
        for (int i = 0; i < n; i++) out.add(new Section(buf.readLong(), buf.readByteArray(MAX_BYTES)));
        return new SectionDataPayload(dim, out);
    }

    @Override
    public Type<SectionDataPayload> type() {
        return TYPE;
    }
}
