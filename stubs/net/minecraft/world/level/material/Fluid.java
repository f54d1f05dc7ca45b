// Stand-in for Minecraft's Fluid (not the real class): a fluid and the tag it belongs to.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public final class Fluid {
    public static final Fluid EMPTY = new Fluid(null);
    public static final Fluid WATER = new Fluid(FluidTags.WATER);
    public static final Fluid LAVA = new Fluid(FluidTags.LAVA);

    private final TagKey<Fluid> tag;

    private Fluid(TagKey<Fluid> tag) {
        this.tag = tag;
    }

    public FluidState defaultFluidState() {
        return new FluidState(this);
    }

    boolean is(TagKey<Fluid> t) {
        return t.equals(tag);
    }
}
