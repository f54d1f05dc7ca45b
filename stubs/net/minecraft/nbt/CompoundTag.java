// Stand-in for Minecraft's CompoundTag (not the real class): named compounds and long arrays,
// written to and read from a data stream.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stores compounds and long arrays under keys, but lays them out unlike the game's NBT: a count
 * leads, and each entry gives its name before its type byte, where NBT puts the type byte first
 * and ends a compound with a zero byte.
 */
public class CompoundTag {
    private static final byte COMPOUND = 10;
    private static final byte LONG_ARRAY = 12;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, CompoundTag tag) {
        values.put(key, tag);
    }

    public void putLongArray(String key, long[] value) {
        values.put(key, value.clone());
    }

    /** The compound under key, or an empty one. */
    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag t ? t : new CompoundTag();
    }

    /** The long array under key, or an empty one. */
    public long[] getLongArray(String key) {
        return values.get(key) instanceof long[] a ? a.clone() : new long[0];
    }

    public Set<String> getAllKeys() {
        return values.keySet();
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(values.size());
        for (var e : values.entrySet()) {
            out.writeUTF(e.getKey());
            if (e.getValue() instanceof CompoundTag t) {
                out.writeByte(COMPOUND);
                t.write(out);
            } else {
                long[] a = (long[]) e.getValue();
                out.writeByte(LONG_ARRAY);
                out.writeInt(a.length);
                for (long v : a) out.writeLong(v);
            }
        }
    }

    public static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            byte type = in.readByte();
            if (type == COMPOUND) {
                tag.values.put(key, read(in));
            } else if (type == LONG_ARRAY) {
                long[] a = new long[in.readInt()];
                for (int j = 0; j < a.length; j++) a[j] = in.readLong();
                tag.values.put(key, a);
            } else {
                throw new IOException("Unknown tag type " + type);
            }
        }
        return tag;
    }
}
