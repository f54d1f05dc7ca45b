/*
 * Adds a MapHorizons settings button to a screen that has just initialised. It places the button
 * in the first of four corners not already covered by a widget. Clicking it opens the config
 * screen from the mod container's registered factory. MapHorizonsClient calls add only for screens
 * that XaeroSettingsScreen recognises.
 */
package com.welnetix.maphorizons.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** The in-game MapHorizons settings button added to the Xaero settings screens. */
final class ConfigButton {

    private static final int W = 90;
    private static final int H = 20;
    /**
     * Gap kept between the button and the screen edge.
     */
    private static final int MARGIN = 4;

    private ConfigButton() {}

    static void add(ScreenEvent.Init.Post event, ModContainer container) {
        Screen parent = event.getScreen();
        // Example: on a 427x240 screen, right = 427 - 90 - 4 = 333 and bottom = 240 - 20 - 4 =
        // 216. Corners are tried bottom-right, top-right, bottom-left, then top-left.
        int right = parent.width - W - MARGIN;
        int bottom = parent.height - H - MARGIN;
        // Use the first corner not covered by an existing widget.
        int[][] candidates = {
                {right, bottom}, {right, MARGIN}, {MARGIN, bottom}, {MARGIN, MARGIN}};
        for (int[] c : candidates) {
            if (!overlaps(event, c[0], c[1])) {
                event.addListener(Button.builder(
                        Component.translatable("maphorizons.config.button"),
                        b -> open(container, parent))
                        .bounds(c[0], c[1], W, H)
                        .build());
                return;
            }
        }
        // No free corner: no button is added.
    }

    /**
     * Tests two rectangles for overlap with strict inequalities, so a widget that only touches the
     * button's edge does not count. Listeners that are not AbstractWidgets are ignored.
     */
    private static boolean overlaps(ScreenEvent.Init.Post event, int x, int y) {
        for (GuiEventListener l : event.getListenersList()) {
            if (l instanceof AbstractWidget w
                    && x < w.getX() + w.getWidth() && w.getX() < x + W
                    && y < w.getY() + w.getHeight() && w.getY() < y + H) {
                return true;
            }
        }
        return false;
    }

    private static void open(ModContainer container, Screen parent) {
        // If no IConfigScreenFactory is registered, nothing happens. Otherwise the factory
        // receives the Xaero screen as the parent.
        container.getCustomExtension(IConfigScreenFactory.class).ifPresent(f ->
                Minecraft.getInstance().setScreen(f.createScreen(container, parent)));
    }
}
