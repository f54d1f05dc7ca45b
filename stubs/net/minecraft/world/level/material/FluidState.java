// Stand-in for Minecraft's FluidState (not the real class).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public record FluidState(Fluid type) {
    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    public boolean isEmpty() {
        return type == Fluid.EMPTY;
    }
}
