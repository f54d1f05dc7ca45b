// Stand-in for Minecraft's Player (not the real class).
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    protected Player(UUID uuid) {
        super(uuid);
    }
}
