// Stand-in for Minecraft's EmptyBlockGetter (not the real class).
package net.minecraft.world.level;

public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE
}
