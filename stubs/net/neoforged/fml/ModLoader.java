// Stand-in for FML's mod loading (not the real class): the host's part of loading mods. It
// constructs each @Mod class for a client (which also runs its server), as FML does, with its
// mod's bus and container, and then posts the registration events on each mod bus.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class ModLoader {
    private ModLoader() {}

    /** Loads the mod classes; the other mods named are present without classes. By mod id. */
    public static Map<String, ModContainer> load(Set<String> otherMods, Class<?>... modClasses)
            throws ReflectiveOperationException {
        Set<String> all = new HashSet<>(otherMods);
        for (Class<?> c : modClasses) all.add(c.getAnnotation(Mod.class).value());
        ModList.get().setLoaded(all);
        Map<String, ModContainer> containers = new HashMap<>();
        for (Class<?> c : modClasses) {
            ModContainer container = containers.computeIfAbsent(c.getAnnotation(Mod.class).value(),
                    id -> new ModContainer(id, BusBuilder.builder().build()));
            c.getConstructor(IEventBus.class, ModContainer.class).newInstance(container.getEventBus(), container);
        }
        for (ModContainer container : containers.values()) {
            container.getEventBus().post(new RegisterPayloadHandlersEvent());
            container.getEventBus().post(new RegisterClientReloadListenersEvent(Minecraft.getInstance().reloadListeners));
        }
        return containers;
    }
}
