/*
 * Integration tests driven by the Game extension, which supplies a server, players and a client
 * side. A test explores chunks with game.explore and advances time with tick or tickUntil. It
 * changes Config values and calls reload to push them, then reads the client's view through
 * ExploredClient.allowed and anyAllowed in the overworld. Covered: mod loading, ExploredData
 * persistence, full versus delta sync, the paint rules, a client whose server lacks the mod, and
 * FTB Teams party and ally scope.
 */
package com.welnetix.maphorizons;

import static com.welnetix.maphorizons.Game.OVERWORLD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnetix.maphorizons.client.ExploredClient;
import com.welnetix.maphorizons.net.ExploredPayload;
import com.welnetix.maphorizons.net.SectionDataPayload;
import com.welnetix.maphorizons.net.SectionRequestPayload;
import com.welnetix.maphorizons.server.ExploredData;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Loading, exploration, sync, the paint rules and team scope, with a server and a client. */
class ServerJobsTest {
    /**
     * An instance field, so under JUnit's default per-method lifecycle each test gets a new Game.
     */
    @RegisterExtension
    final Game game = new Game();

    /**
     * Shorthand for the client's paint check in the overworld, the only dimension used here.
     */
    private boolean allowed(int cx, int cz) {
        return ExploredClient.allowed(OVERWORLD, cx, cz);
    }

    @Test
    void loadingRegistersBothConfigsThePayloadsAndTheConfigScreen() {
        // Loading must register both config types with their specs, all three payload ids and a
        // config screen factory.
        var mod = Game.mods.get(MapHorizons.MODID);
        assertEquals(Config.SERVER_SPEC, mod.getConfig(ModConfig.Type.SERVER).getSpec());
        assertEquals(Config.CLIENT_SPEC, mod.getConfig(ModConfig.Type.CLIENT).getSpec());
        assertNotNull(NetworkRegistry.find(ExploredPayload.TYPE.id()));
        assertNotNull(NetworkRegistry.find(SectionRequestPayload.TYPE.id()));
        assertNotNull(NetworkRegistry.find(SectionDataPayload.TYPE.id()));
        assertTrue(mod.getCustomExtension(IConfigScreenFactory.class).isPresent());
    }

    @Test
    void sentChunksAreRecordedAndSurviveARestart() throws Exception {
        ServerPlayer p = game.other();
        game.explore(p, -3, 40);
        var data = ExploredData.get(game.server);
        // The player's bitset for the region holding (-3, 40) must have that chunk set.
        assertTrue(Bits.get(data.regions(p.getUUID(), OVERWORLD).get(Bits.regionKey(-3, 40)), -3, 40));
        game.server.saveAll();
        // A second server over the same world folder reads the saved data, so this passes only if
        // exploration reached disk.
        MinecraftServer restarted = new MinecraftServer(game.worldDir);
        var loaded = ExploredData.get(restarted).regions(p.getUUID(), OVERWORLD);
        assertTrue(Bits.get(loaded.get(Bits.regionKey(-3, 40)), -3, 40));
        // (-2, 40) shares the region but stays unset, so the stored bits are exact.
        assertFalse(Bits.get(loaded.get(Bits.regionKey(-3, 40)), -2, 40));
    }

    @Test
    void loginGetsTheFullSetLaterChunksComeAsDeltasAndAReloadResendsToAll() {
        // With unexplored painting off, allowed reflects exploration alone.
        Config.SHOW_UNEXPLORED_TERRAIN.set(false);
        ServerPlayer p = game.join(true);
        game.explore(p, 1, 1);
        game.tickUntil(() -> allowed(1, 1));
        assertFalse(allowed(2, 2));

        game.explore(p, 2, 2);
        game.tickUntil(() -> allowed(2, 2));
        // The delta for (2, 2) merges into the client's set instead of replacing it.
        assertTrue(allowed(1, 1), "a delta keeps the other regions");

        Config.SHOW_UNEXPLORED_TERRAIN.set(true);
        game.reload(ModConfig.Type.SERVER);
        game.tick(2);
        // Two ticks is well short of a delta interval, so the reload itself must push the new
        // rules to connected players.
        assertTrue(allowed(90, 90), "the reload resent the rules at once");
    }

    @Test
    void aLargeSetArrivesWholeAcrossSeveralPayloads() {
        Config.SHOW_UNEXPLORED_TERRAIN.set(false);
        ServerPlayer p = game.other();
        // 3600 chunks spaced 32 apart on a 60 by 60 grid; with 32-chunk regions each lands in its
        // own region.
        for (int i = 0; i < 3600; i++) game.explore(p, (i % 60) * 32, (i / 60) * 32);
        game.join(true);
        game.tick(2);
        // The player joins after all the exploring, so the full set sent at login must carry all
        // 3600 regions; describe() also serves as the failure message.
        assertTrue(ExploredClient.describe().endsWith("allowed regions=3600"), ExploredClient.describe());
        assertTrue(allowed(0, 0) && allowed(59 * 32, 59 * 32));
    }

    @Test
    void paintRulesFollowTheServerAndTheClientSettings() {
        ServerPlayer me = game.join(true);
        ServerPlayer stranger = game.other();
        game.explore(me, 1, 1);
        game.explore(stranger, 2, 2);
        game.tick(2);
        // No paint config has been changed yet, and both explored chunks and an unexplored one are
        // allowed.
        assertTrue(allowed(2, 2) && allowed(50, 50), "unrestricted: everything");

        Config.TEAM_SCOPED.set(true);
        game.reload(ModConfig.Type.SERVER);
        game.tick(2);
        assertTrue(allowed(1, 1), "own exploration");
        assertTrue(allowed(50, 50), "nobody explored it");
        // Unexplored painting is still on, so a chunk nobody explored passes while a stranger's
        // does not.
        assertFalse(allowed(2, 2), "explored by another team only");

        Config.SHOW_UNEXPLORED_TERRAIN.set(false);
        game.reload(ModConfig.Type.SERVER);
        game.tick(2);
        assertTrue(allowed(1, 1));
        assertFalse(allowed(50, 50));
        // With unexplored painting off, only the player's own chunk remains.
        assertFalse(ExploredClient.anyAllowed(OVERWORLD, 3, 3));
    }

    @Test
    void withoutTheModOnTheServerPaintWithoutServerDecides() throws Exception {
        game.join(false);
        game.tick(2);
        assertTrue(allowed(7, 7) && ExploredClient.anyAllowed(OVERWORLD, 0, 0));
        Config.PAINT_WITHOUT_SERVER.set(false);
        // The flag takes effect with no tick or reload, so the client reads it live.
        assertFalse(allowed(7, 7) || ExploredClient.anyAllowed(OVERWORLD, 0, 0));
    }

    @Test
    void teamScopeCoversMembersAndAlliesWhenSharedAndTeamEventsResend() {
        Config.TEAM_SCOPED.set(true);
        Config.SHOW_UNEXPLORED_TERRAIN.set(false);
        ServerPlayer me = game.join(true);
        ServerPlayer mate = game.other();
        ServerPlayer ally = game.other();
        ServerPlayer stranger = game.other();
        game.explore(mate, 1, 1);
        game.explore(ally, 2, 2);
        game.explore(stranger, 3, 3);
        // Past a delta interval, so only a full resend can bring the mate's chunk.
        game.tick(120);
        // The mate is not on the player's team yet, so their chunk is hidden.
        assertFalse(allowed(1, 1));

        var teams = FTBTeamsAPI.api().getManager();
        var party = teams.createParty(me);
        teams.joinParty(party, mate);
        game.tick(2);
        // Joining the party fires a team event whose resend brings the mate's chunk within two
        // ticks.
        assertTrue(allowed(1, 1), "a party member's exploration, resent on the team event");
        assertFalse(allowed(2, 2));

        teams.addAlly(party, ally.getUUID());
        game.tick(2);
        // An ally's chunk appears while SHARE_WITH_ALLIES is on; the stranger's stays hidden.
        assertTrue(allowed(2, 2), "an ally's, with shareWithAllies");
        assertFalse(allowed(3, 3));

        Config.SHARE_WITH_ALLIES.set(false);
        // Removing a UUID that was never an ally serves only to fire a team event. Its resend
        // reads the new SHARE_WITH_ALLIES value, so the ally's chunk drops while the mate's stays.
        teams.removeAlly(party, UUID.randomUUID());
        game.tick(2);
        assertFalse(allowed(2, 2));
        assertTrue(allowed(1, 1));
    }
}
