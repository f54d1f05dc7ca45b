/*
 * Plays the host for the tests: it loads the mods once per JVM and, for each instance, builds a
 * server in a temporary directory, a client level, and one DH world holding a server and a client
 * DH level. Tests join players, count a chunk as explored by sending it, write DH sections, tick
 * both sides together, and reload configs through it. As a JUnit extension it logs the client out,
 * removes every player and resets every Config value after each test, so no test sees another's
 * settings.
 */
package com.welnetix.maphorizons;

import static org.junit.jupiter.api.Assertions.fail;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.common.wrappers.block.BiomeWrapper;
import com.seibel.distanthorizons.common.wrappers.block.BlockStateWrapper;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.level.DhClientLevel;
import com.seibel.distanthorizons.core.level.DhServerLevel;
import com.seibel.distanthorizons.core.level.IDhLevel;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.world.AbstractDhWorld;
import com.welnetix.maphorizons.client.MapHorizonsClient;

import dev.ftb.mods.ftbteams.FTBTeams;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * The host's part for tests, played as the example plays it: the mods loaded once per JVM, then
 * per test a server and a client joined by a connection, with DH levels on both sides. A test
 * registers it as an extension, which ends the session after each test.
 */
final class Game implements AfterEachCallback {
    static final ResourceLocation OVERWORLD = Level.OVERWORLD.location();
    /**
     * Static so ModLoader.load runs once per JVM; every later Game reuses the loaded containers.
     */
    static Map<String, ModContainer> mods;

    final Path worldDir;
    final MinecraftServer server;
    final Minecraft mc = Minecraft.getInstance();
    final ClientLevel level = new ClientLevel(Level.OVERWORLD, DimensionType.OVERWORLD);
    final AbstractDhWorld dh = new AbstractDhWorld();
    final DhServerLevel serverDh;
    final DhClientLevel clientDh;
    /**
     * The player from the last join; other() does not change it.
     */
    ServerPlayer player;

    Game() {
        try {
            if (mods == null) {
                mods = ModLoader.load(Set.of("distanthorizons", "xaeroworldmap"),
                        MapHorizons.class, MapHorizonsClient.class, FTBTeams.class);
            }
            worldDir = Files.createTempDirectory("maphorizons-test");
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        server = new MinecraftServer(worldDir);
        // Each new Game points the shared DH API at its own world, replacing the previous test's
        // world.
        SharedApi.setDhWorld(dh);
        serverDh = new DhServerLevel(server.overworld());
        clientDh = new DhClientLevel(level);
        dh.loadLevel(serverDh);
        dh.loadLevel(clientDh);
    }

    /** A new player joins the server and logs the client in. */
    ServerPlayer join(boolean serverHasMod) {
        // A random UUID makes each join a new player with no exploration record.
        UUID id = UUID.randomUUID();
        // The flag is whether the server side has MapHorizons; tests pass false to play a server
        // without it.
        Connection link = new Connection(serverHasMod);
        player = server.getPlayerList().placeNewPlayer(link, id);
        mc.login(link, level, id);
        return player;
    }

    /** Another player on the server, with no client here. */
    ServerPlayer other() {
        return server.getPlayerList().placeNewPlayer(new Connection(true), UUID.randomUUID());
    }

    void explore(ServerPlayer p, int cx, int cz) {
        // Sending a chunk to a player is how tests mark it explored.
        server.overworld().sendChunk(p, new ChunkPos(cx, cz));
    }

    void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            mc.tick();
            try {
                // The short sleep lets work on other threads advance between ticks.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    void tickUntil(BooleanSupplier done) {
        // The condition is checked before each tick, so one that already holds costs no tick;
        // after 20 seconds the test fails.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            tick(1);
        }
    }

    /** The host noticing a changed config file. */
    void reload(ModConfig.Type type) {
        mods.get(MapHorizons.MODID).getConfig(type).reload();
    }

    /** A leaf section whose every column holds these runs, generated to FEATURES. */
    static void section(IDhLevel dhLevel, int tx, int tz, DhApiTerrainDataPoint... column) {
        // Every one of the 64 × 64 columns gets the same runs, so a whole tile shows one colour.
        FullDataSourceV2 src = FullDataSourceV2.createEmpty(DhSectionPos.encode((byte) 6, tx, tz));
        for (int z = 0; z < 64; z++) {
            for (int x = 0; x < 64; x++) src.setColumn(x, z, EDhApiWorldGenerationStep.FEATURES.value, List.of(column));
        }
        dhLevel.updateDataSourcesAsync(src).join();
    }

    /** A run of a block from bottom to top (world heights, top exclusive). */
    static DhApiTerrainDataPoint run(Block block, Holder.Reference<Biome> biome, int bottom, int top) {
        int minY = DimensionType.OVERWORLD.minY();
        // A null biome is passed on as a null wrapper; heights are shifted by minY because DH
        // counts from the dimension's bottom.
        return new DhApiTerrainDataPoint(BlockStateWrapper.of(block.defaultBlockState()),
                biome == null ? null : BiomeWrapper.of(biome), top - minY, bottom - minY);
    }

    boolean clientHasTile(int tx, int tz) {
        // Looks in the client repo under the same level-6 key that section uses.
        return clientDh.getFullDataProvider().repo.getByKey(DhSectionPos.encode((byte) 6, tx, tz)) != null;
    }

    /** Logs the client out, the player leaves, and every config value returns to its default. */
    @Override
    @SuppressWarnings("unchecked")
    public void afterEach(ExtensionContext context) throws Exception {
        mc.logout();
        // Copied first because remove changes the player list being walked.
        for (ServerPlayer p : new ArrayList<>(server.getPlayerList().getPlayers())) server.getPlayerList().remove(p);
        // Every public static Config field that holds a ConfigValue is set back to its default.
        for (Field f : Config.class.getFields()) {
            if (f.get(null) instanceof ModConfigSpec.ConfigValue<?> v) {
                ((ModConfigSpec.ConfigValue<Object>) v).set(v.getDefault());
            }
        }
    }
}
