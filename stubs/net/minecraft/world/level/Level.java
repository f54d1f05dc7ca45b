// Stand-in for Minecraft's Level (not the real class): a dimension key and its type.
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.DimensionType;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");

    private final ResourceKey<Level> dimension;
    private final DimensionType type;

    /**
     * Takes two values; the game's Level constructor takes many more.
     */
    protected Level(ResourceKey<Level> dimension, DimensionType type) {
        this.dimension = dimension;
        this.type = type;
    }

    public static ResourceKey<Level> key(String path) {
        return ResourceKey.create(ResourceLocation.withDefaultNamespace("dimension"),
                ResourceLocation.withDefaultNamespace(path));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return type;
    }
}
