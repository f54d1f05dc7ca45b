// Stand-in for Minecraft's StreamMemberEncoder (not the real class).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buf);
}
