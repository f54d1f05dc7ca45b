/*
 * Sets up the client side: registers the client config and a config screen factory, ties
 * exploration state to login and logout, and adds the diagnose command. With Xaero's World Map
 * present, a settings button is added to Xaero's settings screens. Only when both Xaero's World
 * Map and Distant Horizons are loaded does it install the region colour hook. In that case it also
 * ticks DhSource and ShareFetch each client tick and clears colour caches on config reload,
 * resource reload and logout.
 */
package com.welnetix.maphorizons.client;

import com.welnetix.maphorizons.Config;
import com.welnetix.maphorizons.MapHorizons;
import com.welnetix.maphorizons.client.dh.DhSource;
import com.welnetix.maphorizons.client.xaero.XaeroColours;
import com.welnetix.maphorizons.client.xaero.XaeroHashes;
import com.welnetix.maphorizons.client.xaero.XaeroSettingsScreen;
import com.welnetix.maphorizons.net.ExploredPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Dist.CLIENT limits this constructor to the physical client, alongside the common MapHorizons
 * constructor.
 */
@Mod(value = MapHorizons.MODID, dist = Dist.CLIENT)
public final class MapHorizonsClient {

    public MapHorizonsClient(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, Config.CLIENT_SPEC);
        // ConfigButton.open looks up this factory to build the settings screen.
        container.registerExtensionPoint(IConfigScreenFactory.class, (IConfigScreenFactory) ConfigurationScreen::new);

        // hasChannel reports whether the server negotiated the exploration channel.
        // ExploredClient.onLogin still treats the server as present if a payload already arrived
        // for this connection.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) ->
                ExploredClient.onLogin(
                        e.getPlayer().connection,
                        e.getPlayer().connection.hasChannel(ExploredPayload.TYPE)));
        // Resets exploration state to NONE, so the next server starts without this server's
        // permissions.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> ExploredClient.clear());
        NeoForge.EVENT_BUS.addListener(DiagnoseCommand::register);

        // The in-game MapHorizons settings button on Xaero's settings screens.
        if (ModList.get().isLoaded("xaeroworldmap")) {
            NeoForge.EVENT_BUS.addListener((ScreenEvent.Init.Post e) -> {
                if (XaeroSettingsScreen.is(e.getScreen())) {
                    ConfigButton.add(e, container);
                }
            });
        }

        // The Xaero/DH integration needs both mods.
        if (ModList.get().isLoaded("xaeroworldmap") && ModList.get().isLoaded("distanthorizons")) {
            // Region colours are computed through DhSource.computeRegion, with XaeroHashes passed
            // alongside.
            RegionColours.install(DhSource::computeRegion, new XaeroHashes());
            DhSource.init();

            modBus.addListener((ModConfigEvent.Reloading e) -> {
                if (e.getConfig().getSpec() == Config.CLIENT_SPEC) {
                    // Clear the colour caches on the render thread.
                    Minecraft.getInstance().execute(() -> {
                        XaeroColours.clear();
                        RegionColours.clearAll();
                    });
                }
            });

            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
                DhSource.tick();
                ShareFetch.tick();
            });
            // A separate logout listener from the one above; it resets the DH source, the share
            // fetcher and the Xaero colour cache.
            NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
                DhSource.reset();
                ShareFetch.reset();
                XaeroColours.clear();
            });
            NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> XaeroColours.resetFailure());
            // In XAERO mode colours come from block textures, so a resource reload drops both
            // colour caches.
            modBus.addListener(RegisterClientReloadListenersEvent.class, e -> e.registerReloadListener(
                    (ResourceManagerReloadListener) manager -> {
                        XaeroColours.clear();
                        RegionColours.clearAll();
                    }));
        }
    }
}
