// Stand-in for Distant Horizons' biome wrapper (not the real class): one wrapper per biome id, so
// wrappers compare by identity.
package com.seibel.distanthorizons.common.wrappers.block;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeWrapper implements IDhApiBiomeWrapper {
    private static final Map<ResourceLocation, BiomeWrapper> INTERNED = new ConcurrentHashMap<>();

    private final Holder.Reference<Biome> biome;

    private BiomeWrapper(Holder.Reference<Biome> biome) {
        this.biome = biome;
    }

    public static BiomeWrapper of(Holder.Reference<Biome> biome) {
        return INTERNED.computeIfAbsent(biome.id(), id -> new BiomeWrapper(biome));
    }

    @Override
    public Holder.Reference<Biome> getWrappedMcObject() {
        return biome;
    }
}
