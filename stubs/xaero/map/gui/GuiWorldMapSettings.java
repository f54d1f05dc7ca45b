// Stand-in for Xaero's World Map settings screen (not the real class): two columns of option
// buttons and a Done button at the bottom centre.
package xaero.map.gui;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class GuiWorldMapSettings extends Screen {
    public GuiWorldMapSettings() {
        super(Component.literal("World Map Settings"));
    }

    @Override
    protected void init() {
        for (int i = 0; i < 6; i++) {
            addWidget(Button.builder(Component.literal("Option " + (i + 1)), b -> { })
                    .bounds(width / 2 - 155 + (i % 2) * 160, 40 + (i / 2) * 24, 150, 20).build());
        }
        addWidget(Button.builder(Component.literal("Done"), b -> minecraft.setScreen(null))
                .bounds(width / 2 - 100, height - 27, 200, 20).build());
    }
}
