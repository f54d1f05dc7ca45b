package com.welnetix.maphorizons.client.xaero;

import net.minecraft.client.gui.screens.Screen;

import xaero.map.gui.GuiWorldMapSettings;

/** Recognises Xaero's World Map settings screen, which gets the MapHorizons settings button. */
public final class XaeroSettingsScreen {

    private XaeroSettingsScreen() {}

    public static boolean is(Screen screen) {
        return screen instanceof GuiWorldMapSettings;
    }
}
