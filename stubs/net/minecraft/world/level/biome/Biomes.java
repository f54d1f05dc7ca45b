// Stand-in for Minecraft's biome registry (not the real class): a few biomes, looked up by id.
package net.minecraft.world.level.biome;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    private static final Map<ResourceLocation, Holder.Reference<Biome>> BY_ID = new HashMap<>();

    public static final Holder.Reference<Biome> PLAINS = register("plains", new Biome(0x91BD59, 0x77AB2F, 0x3F76E4));
    public static final Holder.Reference<Biome> FOREST = register("forest", new Biome(0x79C05A, 0x59AE30, 0x3F76E4));
    public static final Holder.Reference<Biome> DESERT = register("desert", new Biome(0xBFB755, 0xAEA42A, 0x3F76E4));
    public static final Holder.Reference<Biome> OCEAN = register("ocean", new Biome(0x8EB971, 0x71A74D, 0x3F76E4));

    private Biomes() {}

    private static Holder.Reference<Biome> register(String name, Biome biome) {
        var h = new Holder.Reference<>(ResourceLocation.withDefaultNamespace(name), biome);
        BY_ID.put(h.id(), h);
        return h;
    }

    /** The registered biome, or an unbound reference for an unknown id. */
    public static Holder.Reference<Biome> byId(ResourceLocation id) {
        return BY_ID.getOrDefault(id, new Holder.Reference<>(id, null));
    }
}
