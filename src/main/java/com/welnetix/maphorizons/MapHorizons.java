package com.welnetix.maphorizons;

import com.welnetix.maphorizons.client.ExploredClient;
import com.welnetix.maphorizons.client.ShareFetch;
import com.welnetix.maphorizons.net.ExploredPayload;
import com.welnetix.maphorizons.net.SectionDataPayload;
import com.welnetix.maphorizons.net.SectionRequestPayload;
import com.welnetix.maphorizons.server.ExploredSync;
import com.welnetix.maphorizons.server.FtbTeamsCompat;
import com.welnetix.maphorizons.server.ShareServer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Shared mod class (server-side logic, common registration and the server config spec).
 * Client-only setup lives in {@link com.welnetix.maphorizons.client.MapHorizonsClient}.
 */
@Mod(MapHorizons.MODID)
public final class MapHorizons {

    public static final String MODID = "maphorizons";

    public MapHorizons(IEventBus modBus, ModContainer container) {
        // This constructor runs on both sides, so the server spec is registered everywhere; the
        // client spec is registered in MapHorizonsClient.
        container.registerConfig(ModConfig.Type.SERVER, Config.SERVER_SPEC);

        modBus.addListener(MapHorizons::registerPayloads);
        modBus.addListener((ModConfigEvent.Reloading e) -> {
            // Reloading fires for every config of this mod, including the client one, so only
            // server-spec reloads go on.
            if (e.getConfig().getSpec() != Config.SERVER_SPEC) {
                return;
            }
            // Rules may have changed: resend the full state to every connected player.
            ExploredSync.requestFullForAll();
            // Bandwidth limits may have changed: start from fresh buckets.
            if (ModList.get().isLoaded("distanthorizons")) {
                ShareServer.resetBuckets();
            }
        });

        // These are game-bus events, so they go to NeoForge.EVENT_BUS, not the mod bus.
        NeoForge.EVENT_BUS.addListener(ExploredSync::onChunkSent);
        NeoForge.EVENT_BUS.addListener(ExploredSync::onTick);
        if (ModList.get().isLoaded("distanthorizons")) {
            NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> ShareServer.tick(e.getServer()));
        }
        NeoForge.EVENT_BUS.addListener(ExploredSync::onLogout);

        // With FTB Teams loaded the compat takes over the login handling; otherwise
        // players are synced on login.
        if (ModList.get().isLoaded("ftbteams")) {
            FtbTeamsCompat.init();
        } else {
            NeoForge.EVENT_BUS.addListener(ExploredSync::onLogin);
        }
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // optional() lets peers without the mod connect. The client then learns from hasChannel
        // whether the server has it. Both sides must use the same version string "1".
        var registrar = event.registrar("1").optional();
        registrar.playToClient(
                ExploredPayload.TYPE,
                ExploredPayload.CODEC,
                (payload, ctx) -> ExploredClient.apply(payload));
        registrar.playToServer(
                SectionRequestPayload.TYPE,
                SectionRequestPayload.CODEC,
                (payload, ctx) -> {
                    // Requests are only served with Distant Horizons on the server.
                    if (ModList.get().isLoaded("distanthorizons")
                            && ctx.player() instanceof ServerPlayer sp) {
                        ShareServer.onRequest(sp, payload);
                    }
                });
        registrar.playToClient(
                SectionDataPayload.TYPE,
                SectionDataPayload.CODEC,
                (payload, ctx) -> {
                    // Handler registration is unconditional; act only when the client has
                    // both DH and Xaero's World Map.
                    if (ModList.get().isLoaded("distanthorizons")
                            && ModList.get().isLoaded("xaeroworldmap")) {
                        ShareFetch.onData(payload);
                    }
                });
    }
}
