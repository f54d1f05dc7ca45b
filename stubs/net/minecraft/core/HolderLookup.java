// Stand-in for Minecraft's HolderLookup (not the real class): the registries handed to saved data.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
