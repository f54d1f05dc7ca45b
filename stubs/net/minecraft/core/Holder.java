// Stand-in for Minecraft's Holder (not the real class): a registry entry that may not be bound yet.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Holder<T> {
    T value();

    /** A named entry; value() throws while it is unbound, as the game's does. */
    final class Reference<T> implements Holder<T> {
        private final ResourceLocation id;
        private final T value;

        public Reference(ResourceLocation id, T value) {
            this.id = id;
            this.value = value;
        }

        public ResourceLocation id() {
            return id;
        }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + id + "'");
            return value;
        }
    }
}
