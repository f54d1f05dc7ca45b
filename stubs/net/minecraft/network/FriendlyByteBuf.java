// Stand-in for Minecraft's FriendlyByteBuf (not the real class): the game's wire encodings over a
// netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;

/**
 * Caps a resource location at 32767 UTF-8 bytes, where the game's readUtf(32767) allows three
 * bytes per character and caps the decoded length instead; oversized arrays throw
 * IllegalArgumentException here, where the game throws netty's DecoderException with the same
 * message.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public void readBytes(byte[] into) {
        source.readBytes(into);
    }

    public void writeBoolean(boolean b) {
        source.writeBoolean(b);
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public void writeLong(long v) {
        source.writeLong(v);
    }

    public long readLong() {
        return source.readLong();
    }

    /** Seven bits a byte, low first; the high bit says more follow. */
    public void writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            source.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        source.writeByte(v);
    }

    public int readVarInt() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte b = source.readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    public void writeResourceLocation(ResourceLocation id) {
        writeByteArray(id.toString().getBytes(StandardCharsets.UTF_8));
    }

    public ResourceLocation readResourceLocation() {
        String s = new String(readByteArray(32767), StandardCharsets.UTF_8);
        ResourceLocation id = ResourceLocation.tryParse(s);
        if (id == null) throw new IllegalArgumentException("Bad resource location " + s);
        return id;
    }

    public void writeLongArray(long[] a) {
        writeVarInt(a.length);
        for (long v : a) source.writeLong(v);
    }

    public long[] readLongArray() {
        return readLongArray(null, source.readableBytes() / 8);
    }

    /** Reads into {@code into} when it has the right length, else a new array; longer than max throws. */
    public long[] readLongArray(long[] into, int max) {
        int n = readVarInt();
        if (n > max) throw new IllegalArgumentException("LongArray with size " + n + " is bigger than allowed " + max);
        long[] out = into != null && into.length == n ? into : new long[n];
        for (int i = 0; i < n; i++) out[i] = source.readLong();
        return out;
    }

    public void writeByteArray(byte[] a) {
        writeVarInt(a.length);
        source.writeBytes(a);
    }

    public byte[] readByteArray(int max) {
        int n = readVarInt();
        if (n > max) throw new IllegalArgumentException("ByteArray with size " + n + " is bigger than allowed " + max);
        byte[] out = new byte[n];
        source.readBytes(out);
        return out;
    }
}
