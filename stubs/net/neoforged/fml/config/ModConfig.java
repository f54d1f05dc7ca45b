// Stand-in for FML's ModConfig (not the real class). reload() is the host noticing a changed
// config: it posts ModConfigEvent.Reloading on the mod's bus.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final ModConfigSpec spec;
    private final ModContainer container;

    public ModConfig(ModConfigSpec spec, ModContainer container) {
        this.spec = spec;
        this.container = container;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public void reload() {
        container.getEventBus().post(new ModConfigEvent.Reloading(this));
    }
}
