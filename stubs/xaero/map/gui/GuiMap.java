// Stand-in for Xaero's World Map screen (not the real class): while open, each tick it brings
// the regions around the player up to date.
package xaero.map.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import xaero.map.MapProcessor;

public class GuiMap extends Screen {
    /** Regions shown on each side of the player's region. */
    public static final int VIEW_RADIUS = 1;

    public GuiMap() {
        super(Component.literal("World Map"));
    }

    @Override
    public void tick() {
        if (minecraft.level == null || minecraft.player == null) return;
        MapProcessor.get().update(minecraft.level,
                Math.floorDiv((int) Math.floor(minecraft.player.getX()), 512),
                Math.floorDiv((int) Math.floor(minecraft.player.getZ()), 512), VIEW_RADIUS);
    }
}
