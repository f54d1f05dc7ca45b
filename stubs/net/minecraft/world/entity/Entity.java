// Stand-in for Minecraft's Entity (not the real class): an id and a position, which stays at the
// origin in this stand-in.
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class Entity {
    private final UUID uuid;
    private double x;
    private double z;

    protected Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public double getX() {
        return x;
    }

    public double getZ() {
        return z;
    }
}
