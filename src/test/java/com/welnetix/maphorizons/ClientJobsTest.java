/*
 * Each test gets a fresh Game session: mods loaded once, a server and client with DH levels, ended
 * after the test. Tests write DH sections with Game.section, join a player, tick until DhSource
 * has attached, then check colours either by computing a region straight from DhSource or by
 * reading the open world map's image. Expected colours come from the same TerrainMath, Xaero
 * BlockColours and DH wrapper calls, or from fixed constants. Counters, tile fetching, the byte
 * budget, the settings button and the diagnose command are checked the same way, by ticking both
 * sides until a condition holds.
 */
package com.welnetix.maphorizons;

import static com.welnetix.maphorizons.Game.OVERWORLD;
import static com.welnetix.maphorizons.Game.run;
import static com.welnetix.maphorizons.Game.section;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.common.wrappers.block.BiomeWrapper;
import com.seibel.distanthorizons.common.wrappers.block.BlockStateWrapper;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.sql.repo.FullDataSourceV2Repo;
import com.welnetix.maphorizons.client.Diagnostics;
import com.welnetix.maphorizons.client.ExploredClient;
import com.welnetix.maphorizons.client.TerrainMath;
import com.welnetix.maphorizons.client.dh.DhSource;
import com.welnetix.maphorizons.client.xaero.XaeroColours;
import com.welnetix.maphorizons.net.SectionRequestPayload;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.components.Button;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import xaero.map.MapProcessor;
import xaero.map.gui.GuiMap;
import xaero.map.gui.GuiWorldMapSettings;
import xaero.map.misc.BlockColours;

/** DH attach, region painting, the world map, sharing, settings and diagnostics on the client. */
class ClientJobsTest {
    /**
     * Plains grass as the Xaero palette and as DH give it, 0xRRGGBB without alpha.
     */
    private static final int GRASS_XAERO = 0x536C33;
    private static final int GRASS_DH = 0x4D5D26;

    /**
     * JUnit makes a new test instance, and so a new Game, for each test; afterEach ends that
     * session.
     */
    @RegisterExtension
    final Game game = new Game();

    private static void grass(com.seibel.distanthorizons.core.level.IDhLevel level, int tx, int tz) {
        section(level, tx, tz, run(Blocks.GRASS_BLOCK, Biomes.PLAINS, 0, 64));
    }

    private void attach() {
        // Waits until DhSource knows tile (0, 0), so a test must store that tile on the client
        // before calling it.
        game.tickUntil(() -> DhSource.hasTile(OVERWORLD, 0, 0));
    }

    private static int pixel(int rx, int x, int z) {
        // Computes region (rx, 0) directly, without the world map; colours are row-major, 512 per
        // row, so (x, z) is at z × 512 + x.
        return DhSource.computeRegion(OVERWORLD, Bits.pack(rx, 0)).colours()[z * 512 + x];
    }

    private static int packed(int rgb) {
        // Region pixels are packed with full alpha, so expected colours are packed the same way.
        return TerrainMath.pack(rgb, 255);
    }

    /** What the open world map shows at a block of region (0, 0), as 0xAARRGGBB. */
    private static int shown(int x, int z) {
        var img = MapProcessor.get().regionImage(OVERWORLD, 0, 0);
        // 0 when the map has not computed the region yet, the same value an unpainted pixel gives.
        return img == null ? 0 : img.getRGB(x, z);
    }

    private int dhColour(Block block, Holder.Reference<Biome> biome) {
        // DH's own colour for the block and biome, with alpha masked off so it compares with the
        // Xaero colours.
        return game.clientDh.getClientLevelWrapper().getBlockColorPreApi(BlockStateWrapper.of(block.defaultBlockState()),
                BiomeWrapper.of(biome), 0, 0, 0, null).payload.getRGB() & 0xFFFFFF;
    }

    @Test
    void dhAttachesIndexesFoldsInNewSectionsAndDetachesOnUnload() throws ReflectiveOperationException {
        // The first scan of the repo waits after listing positions until a section saved meanwhile is folded in.
        CountDownLatch listed = new CountDownLatch(1), folded = new CountDownLatch(1);
        // The repo field is replaced by reflection with one whose getAllPositions blocks right
        // after listing until folded is released, at most 20 seconds.
        Field repo = FullDataSourceProviderV2.class.getField("repo");
        repo.setAccessible(true);
        repo.set(game.clientDh.getFullDataProvider(), new FullDataSourceV2Repo(new File("client")) {
            @Override
            public LongArrayList getAllPositions() {
                LongArrayList positions = super.getAllPositions();
                listed.countDown();
                try {
                    folded.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return positions;
            }
        });
        grass(game.clientDh, 0, 0);
        game.join(true);
        // Order matters: the scan has listed only tile (0, 0) before tile (3, -2) is saved, and it
        // stays blocked until folded counts down below.
        game.tickUntil(() -> listed.getCount() == 0);
        grass(game.clientDh, 3, -2);
        // DhSource picks up the new section while the scan is still held.
        game.tickUntil(() -> DhSource.hasTile(OVERWORLD, 3, -2));
        folded.countDown();
        attach();
        // Still present after the held scan returns its older list, so the later listing did not
        // drop it.
        assertTrue(DhSource.hasTile(OVERWORLD, 3, -2), "saved during the scan");
        assertEquals(OVERWORLD, DhSource.attachedDimension());
        // Tile (0, 0) covers blocks 0..63, i.e. chunks 0..3, so chunk (3, 3) has data and chunk
        // (4, 0), in unstored tile (1, 0), has none.
        assertTrue(DhSource.hasChunk(OVERWORLD, 3, 3) && !DhSource.hasChunk(OVERWORLD, 4, 0));

        grass(game.clientDh, -5, 7);
        game.tickUntil(() -> DhSource.hasTile(OVERWORLD, -5, 7));
        // Tile (-5, 7) covers blocks -320..-257 and 448..511, which lie in region (-1, 0).
        assertTrue(DhSource.hasRegion(OVERWORLD, -1, 0));

        game.dh.unloadLevel(game.clientDh);
        assertNull(DhSource.attachedDimension());
        assertFalse(DhSource.hasTile(OVERWORLD, 0, 0));
    }

    @Test
    void regionsBlendWaterInXaeroModeDarkenLavaAndShadeEdgesFromTheApron() {
        // Water 4 deep over sand in tile (0, 0), lava 6 deep over stone in tile (1, 0), grass in
        // tile (0, 1), and a stone tile west of it whose top is 2 blocks higher.
        section(game.clientDh, 0, 0, run(Blocks.SAND, null, 0, 60), run(Blocks.WATER, Biomes.OCEAN, 60, 64));
        section(game.clientDh, 1, 0, run(Blocks.STONE, null, 0, 60), run(Blocks.LAVA, null, 60, 66));
        grass(game.clientDh, 0, 1);
        section(game.clientDh, -1, 1, run(Blocks.STONE, null, 0, 66));
        game.join(true);
        attach();
        // The edge pixel's shade reads the west neighbour tile, so the test waits until that tile
        // is known as well.
        game.tickUntil(() -> DhSource.hasTile(OVERWORLD, -1, 1));

        int water = BlockColours.getColour(Blocks.WATER.defaultBlockState(), Biomes.OCEAN);
        int sand = BlockColours.getColour(Blocks.SAND.defaultBlockState(), null);
        int lava = BlockColours.getColour(Blocks.LAVA.defaultBlockState(), null);
        // x = 10 is in tile 0 and x = 74 in tile 1; in Xaero mode water is blended over the sand
        // colour with depth 4, and lava is darkened with depth 6.
        assertEquals(packed(TerrainMath.blendWater(water, sand, 4)), pixel(0, 10, 10));
        assertEquals(packed(TerrainMath.darkenLiquid(lava, 6)), pixel(0, 74, 10));
        // x = 0 borders the higher stone tile in region -1, so the edge is shaded; at x = 1 the
        // grass stays plain.
        assertEquals(packed(TerrainMath.shade(GRASS_XAERO, 64, 64, 66, 1.0)), pixel(0, 0, 70));
        assertEquals(packed(GRASS_XAERO), pixel(0, 1, 70));

        Config.COLOR_MODE.set(Config.ColorMode.DH);
        // In DH mode water is darkened from DH's water colour with depth 4, not blended; lava
        // keeps the same colour in both modes.
        assertEquals(packed(TerrainMath.darkenLiquid(dhColour(Blocks.WATER, Biomes.OCEAN), 4)), pixel(0, 10, 10));
        assertEquals(packed(TerrainMath.darkenLiquid(lava, 6)), pixel(0, 74, 10));
        assertEquals(packed(GRASS_DH), pixel(0, 1, 70));
    }

    @Test
    void xaeroPaletteIsCachedAndItsFailureFallsBackToDhColours() {
        var grassKey = new XaeroColours.Key(Blocks.GRASS_BLOCK.defaultBlockState(), Biomes.PLAINS);
        var stoneKey = new XaeroColours.Key(Blocks.STONE.defaultBlockState(), null);
        // Colours come back in key order.
        assertArrayEquals(new int[] {GRASS_XAERO, 0x7D7D7D}, XaeroColours.resolve(List.of(grassKey, stoneKey)));
        // AIR gives no colour yet: resolve returns null, but that alone does not set the failure
        // flag.
        assertNull(XaeroColours.resolve(List.of(new XaeroColours.Key(Blocks.AIR.defaultBlockState(), null))));
        assertFalse(XaeroColours.failed(), "a colour not to be had yet only keeps the region pending");

        var unknown = Biomes.byId(ResourceLocation.fromNamespaceAndPath("example", "unbound"));
        section(game.clientDh, 0, 0, run(Blocks.GRASS_BLOCK, unknown, 0, 64));
        grass(game.clientDh, 8, 0);
        game.join(true);
        attach();
        game.tickUntil(() -> DhSource.hasTile(OVERWORLD, 8, 0));
        // Xaero's code throws on the unbound biome, DH declines it too: the vanilla map colour.
        assertEquals(packed(0x7FB238), pixel(0, 5, 5));
        assertTrue(XaeroColours.failed());
        // Tile 8 covers blocks 512..575, so it is in region 1, computed after the failure and
        // painted with DH's grass.
        assertEquals(packed(GRASS_DH), pixel(1, 5, 5));
        XaeroColours.resetFailure();
        // resetFailure turns Xaero colours back on; pixel computes the region again, so the new
        // colour shows at once.
        assertEquals(packed(GRASS_XAERO), pixel(1, 5, 5));
    }

    @Test
    void worldMapShowsAllowedChunksCountsEachBranchAndRepaintsChangedTerrain() {
        Config.SHOW_UNEXPLORED_TERRAIN.set(false);
        grass(game.clientDh, 0, 0);
        grass(game.clientDh, 8, 0);
        ServerPlayer p = game.join(true);
        // Chunks (0, 0) and (1, 0) cover blocks 0..31, so x = 8 and 24 may paint, x = 40 (chunk 2)
        // may not, and (300, 300) falls in tile (4, 4), which has no DH data.
        game.explore(p, 0, 0);
        game.explore(p, 1, 0);
        attach();
        game.mc.setScreen(new GuiMap());
        game.tickUntil(() -> shown(8, 8) != 0 && shown(24, 8) != 0);
        assertEquals(0xFF000000 | GRASS_XAERO, shown(8, 8));
        assertEquals(0, shown(40, 8), "DH has it, nobody explored it");
        assertEquals(0, shown(300, 300), "no DH data");

        long queries = Diagnostics.REGION_QUERIES.get();
        long noData = Diagnostics.REGION_NO_DH_DATA.get();
        long notAllowed = Diagnostics.REGION_NOT_ALLOWED.get();
        assertTrue(noData >= 7 && notAllowed >= 1, Diagnostics.summary());
        // Each region that passes XaeroRegionHook.region is then asked for all of its 32 × 32 =
        // 1024 chunks.
        assertEquals(1024 * (queries - noData - notAllowed), Diagnostics.CHUNK_COLOUR_CALLS.get());

        section(game.clientDh, 0, 0, run(Blocks.SNOW_BLOCK, Biomes.PLAINS, 0, 64));
        // The snow only shows after the map computes region (0, 0) again, which it does once
        // XaeroRegionHook.hash changes.
        game.tickUntil(() -> shown(8, 8) == (0xFF000000 | 0xF9FEFE));
        assertEquals(0, shown(40, 8));
    }

    @Test
    void exploredTilesAreFetchedRefusedOnesAreNotAskedAgain() {
        // The server has tiles 0..3; the client has only tile 0, and exploring chunks 0, 4 and 8
        // covers tiles 0, 1 and 2.
        for (int tx = 0; tx < 4; tx++) grass(game.serverDh, tx, 0);
        grass(game.clientDh, 0, 0);
        ServerPlayer p = game.join(true);
        for (int tx = 0; tx < 3; tx++) game.explore(p, tx * 4, 0);
        attach();
        game.tick(2);
        // A direct request for tile 3 before anyone explored it, so the server refuses it.
        PacketDistributor.sendToServer(new SectionRequestPayload(OVERWORLD, new long[] {DhSource.leafPos(3, 0)}));
        game.tick(3);
        assertFalse(game.clientHasTile(3, 0), "tile 3 is unexplored: refused");

        game.explore(p, 12, 0);
        game.tickUntil(() -> ExploredClient.fetchable(OVERWORLD, 12, 0));
        game.mc.setScreen(new GuiMap());
        game.tickUntil(() -> game.clientHasTile(1, 0) && game.clientHasTile(2, 0));
        game.tick(50);
        // Exploring chunk 12 later makes tile 3 fetchable, yet the earlier refusal keeps it from
        // being requested again.
        assertFalse(game.clientHasTile(3, 0), "refused before, so not asked again");
        game.tickUntil(() -> shown(72, 8) == (0xFF000000 | GRASS_XAERO));
    }

    @Test
    void aPlayersByteBudgetHoldsBackTheNextBatch() {
        // At 16 kbps the budget covers 8 of the 10 explored tiles, as the test expects; the
        // client's own tile (0, -8) makes 1 + 8.
        Config.SHARE_KBPS.set(16);
        for (int tx = 0; tx < 10; tx++) grass(game.serverDh, tx, 0);
        grass(game.clientDh, 0, -8);
        ServerPlayer p = game.join(true);
        for (int tx = 0; tx < 10; tx++) game.explore(p, tx * 4, 0);
        game.tickUntil(() -> DhSource.hasTile(OVERWORLD, 0, -8));
        game.mc.setScreen(new GuiMap());
        game.tickUntil(() -> game.clientDh.getFullDataProvider().repo.getAllPositions().size() == 1 + 8);
        // 100 more ticks without growth show that the held-back batch is not sent within that
        // time.
        game.tick(100);
        assertEquals(1 + 8, game.clientDh.getFullDataProvider().repo.getAllPositions().size());
    }

    @Test
    void settingsButtonTakesTheFirstFreeCornerAndConfigChangesRepaint() {
        var crowded = new GuiWorldMapSettings() {
            @Override
            protected void init() {
                super.init();
                // A widget fills the 40 × 40 bottom-right corner, so the MapHorizons button must
                // go elsewhere.
                addWidget(Button.builder(Component.literal("Corner"), b -> { }).bounds(width - 40, height - 40, 40, 40).build());
            }
        };
        game.mc.setScreen(crowded);
        Button button = crowded.children().stream().filter(w -> w instanceof Button b
                && b.getMessage().getString().equals("MapHorizons")).map(Button.class::cast).findFirst().orElseThrow();
        // Expected at x = width - 94, y = 4.
        assertEquals(List.of(crowded.width - 94, 4), List.of(button.getX(), button.getY()));
        button.onPress();
        // The config screen keeps the settings screen as its parent.
        assertSame(crowded, ((ConfigurationScreen) game.mc.screen).parent);

        grass(game.clientDh, 0, 0);
        game.join(true);
        attach();
        game.mc.setScreen(new GuiMap());
        game.tickUntil(() -> shown(8, 8) == (0xFF000000 | GRASS_XAERO));
        Config.COLOR_MODE.set(Config.ColorMode.DH);
        game.tick(50);
        // Changing the colour mode alone keeps the cached pixels; a CLIENT config reload, and
        // below a resource pack reload, repaint the map.
        assertEquals(0xFF000000 | GRASS_XAERO, shown(8, 8), "cached until the config reloads");
        game.reload(ModConfig.Type.CLIENT);
        game.tickUntil(() -> shown(8, 8) == (0xFF000000 | GRASS_DH));
        Config.COLOR_MODE.set(Config.ColorMode.XAERO);
        game.mc.reloadResourcePacks();
        game.tickUntil(() -> shown(8, 8) == (0xFF000000 | GRASS_XAERO));
        Config.ENABLED.set(false);
        game.reload(ModConfig.Type.CLIENT);
        game.tick(50);
        // With MapHorizons disabled the region hook adds nothing, and Xaero has no pixels of its
        // own here.
        assertEquals(0, shown(8, 8), "disabled: only Xaero's own pixels");
        Config.ENABLED.set(true);
        game.reload(ModConfig.Type.CLIENT);
        game.tickUntil(() -> shown(8, 8) == (0xFF000000 | GRASS_XAERO));
    }

    @Test
    void diagnoseCommandShowsTheCountersAndTheSyncState() {
        game.join(true);
        game.tick(2);
        // Setting the counter makes the expected queries=3 appear in the summary line.
        Diagnostics.REGION_QUERIES.set(3);
        assertTrue(ClientCommandHandler.runCommand("maphorizons diagnose"));
        var lines = game.mc.player.messages.stream().map(Component::getString).toList();
        // The replies are the two translated lines in order, each with its prefix.
        assertEquals(List.of("MapHorizons map: " + Diagnostics.summary(), "MapHorizons sync: " + ExploredClient.describe()), lines);
        assertTrue(lines.get(0).contains("queries=3") && lines.get(1).contains("server has MapHorizons=true"));
    }
}
