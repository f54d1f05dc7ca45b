// The start: this example does the host's part. It loads MapHorizons with Distant Horizons,
// Xaero's World Map and FTB Teams present, runs a server and a client in one JVM joined by a
// connection, fills the server's DH with terrain and the client's DH with part of it, logs a
// player in, sends chunks, ticks both sides until the world map is painted, writes the map to a
// PNG, presses the settings button, runs the diagnose command, and prints what each job gave.
package example;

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
import com.welnetix.maphorizons.Config;
import com.welnetix.maphorizons.MapHorizons;
import com.welnetix.maphorizons.client.Diagnostics;
import com.welnetix.maphorizons.client.ExploredClient;
import com.welnetix.maphorizons.client.MapHorizonsClient;
import com.welnetix.maphorizons.client.dh.DhSource;
import com.welnetix.maphorizons.net.ExploredPayload;
import com.welnetix.maphorizons.net.SectionDataPayload;
import com.welnetix.maphorizons.net.SectionRequestPayload;
import com.welnetix.maphorizons.server.ExploredData;

import dev.ftb.mods.ftbteams.FTBTeams;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import xaero.map.MapProcessor;
import xaero.map.gui.GuiMap;
import xaero.map.gui.GuiWorldMapSettings;

/**
 * Holds only static steps run from main; the private constructor keeps instances from being made.
 */
public final class Example {
    /** Terrain covers regions -1..0 on both axes: leaf tiles -16..15. */
    private static final int TILES = 16;
    /** The player is sent chunks -24..23 on both axes (blocks -384..383). */
    private static final int SENT = 24;
    /** The client's own DH lacks the tiles from this x on; it fetches the explored ones. */
    private static final int CLIENT_DH_EAST_EDGE = 3;
    /**
     * Sea level in world blocks: store builds heights around SEA + 2 and fills water up to SEA.
     */
    private static final int SEA = 62;
    /**
     * The key that ExploredData, ExploredClient and MapProcessor all take for the dimension;
     * chunks and regions below are looked up under it.
     */
    private static final ResourceLocation OVERWORLD = Level.OVERWORLD.location();

    private Example() {}

    public static void main(String[] args) throws Exception {
        // The output directory comes from the first argument, or target/example under the working
        // directory; createDirectories also succeeds when it already exists.
        Path out = Path.of(args.length > 0 ? args[0] : "target/example");
        Files.createDirectories(out);
        // Loads MapHorizons, its client part and FTB Teams next to the two named mods; the
        // returned map is keyed by mod id, as mods.get(MapHorizons.MODID) shows.
        var mods = ModLoader.load(Set.of("distanthorizons", "xaeroworldmap"),
                MapHorizons.class, MapHorizonsClient.class, FTBTeams.class);
        // Server rule: paint only what players explored.
        Config.SHOW_UNEXPLORED_TERRAIN.set(false);
        var mod = mods.get(MapHorizons.MODID);
        // Job 1 checks that both config types got registered and counts how many of the three
        // payload types NetworkRegistry can find by id.
        say(1, "load", "mods " + mods.keySet() + "; configs: server=" + (mod.getConfig(ModConfig.Type.SERVER) != null)
                + ", client=" + (mod.getConfig(ModConfig.Type.CLIENT) != null) + "; payloads registered: "
                + Stream.of(ExploredPayload.TYPE, SectionRequestPayload.TYPE, SectionDataPayload.TYPE)
                        .filter(t -> NetworkRegistry.find(t.id()) != null).count() + " of 3");

        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("maphorizons-world"));
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD, DimensionType.OVERWORLD);
        AbstractDhWorld dh = new AbstractDhWorld();
        // The world is set before the two levels are built, and both levels are loaded into this
        // same world: one over the server's overworld, one over the client level.
        SharedApi.setDhWorld(dh);
        DhServerLevel serverDh = new DhServerLevel(server.overworld());
        DhClientLevel clientDh = new DhClientLevel(clientLevel);
        dh.loadLevel(serverDh);
        dh.loadLevel(clientDh);
        // 32 × 32 = 1024 leaf tiles go to the server; the client only gets the columns tx =
        // -16..2, which is 19 × 32 = 608 tiles.
        for (int tz = -TILES; tz < TILES; tz++) {
            for (int tx = -TILES; tx < TILES; tx++) {
                store(serverDh, tx, tz);
                if (tx < CLIENT_DH_EAST_EDGE) store(clientDh, tx, tz);
            }
        }
        // Counted after every store has joined, so it is 608 when the client repo held nothing
        // before; job 9 later reports the growth over this number.
        int clientTilesBefore = clientDh.getFullDataProvider().repo.getAllPositions().size();

        // nameUUIDFromBytes gives the same UUID on every run, so the player's exploration record
        // lines up between runs in one world.
        UUID id = UUID.nameUUIDFromBytes("explorer".getBytes());
        // The true flag is the one Game.join passes when the server has the mod, so the client
        // sees MapHorizons on the other side.
        Connection link = new Connection(true);
        ServerPlayer player = server.getPlayerList().placeNewPlayer(link, id);
        Minecraft mc = Minecraft.getInstance();
        mc.login(link, clientLevel, id);
        // Sends 48 × 48 = 2304 chunks, cx and cz from -24 to 23; sending a chunk is what records
        // it as explored.
        for (int cz = -SENT; cz < SENT; cz++) {
            for (int cx = -SENT; cx < SENT; cx++) server.overworld().sendChunk(player, new ChunkPos(cx, cz));
        }
        // Each set bit in a region's long words is one recorded chunk, so the sum is 2304 when
        // every sent chunk was recorded once.
        int recorded = 0;
        for (long[] words : ExploredData.get(server).regions(id, OVERWORLD).values()) {
            for (long w : words) recorded += Long.bitCount(w);
        }
        say(2, "exploration", recorded + " chunks recorded for the player");

        // Opening the world map is what makes Xaero compute regions and call the hook.
        mc.setScreen(new GuiMap());
        // One pixel per block: 48 × 48 sent chunks × 256 pixels each = 589,824 pixels, the whole
        // explored square.
        int wanted = 4 * SENT * SENT * 256;
        // painted is assigned inside the condition, so it keeps the last count even when the 120
        // second deadline ends the loop; each round runs 20 ticks of both sides with a 5 ms sleep
        // between.
        long deadline = System.currentTimeMillis() + 120_000;
        int painted = 0;
        while (System.currentTimeMillis() < deadline && (painted = painted()) < wanted) {
            for (int i = 0; i < 20; i++) {
                server.tickServer();
                mc.tick();
                Thread.sleep(5);
            }
        }
        say(3, "sync", ExploredClient.describe());
        // Chunk (0, 0) lies inside the sent square -24..23; chunk (40, 40) lies outside it, so
        // with the rule set at the start the first answer should be true and the second false.
        say(4, "paint rules", "explored chunk allowed=" + ExploredClient.allowed(OVERWORLD, 0, 0)
                + ", unexplored chunk allowed=" + ExploredClient.allowed(OVERWORLD, 40, 40));
        say(6, "DH", "attached to " + DhSource.attachedDimension()
                + ", client tiles " + clientTilesBefore + " of " + 4 * TILES * TILES);
        // The growth of the client repo over its 608 own tiles is the count of tiles fetched from
        // the server.
        say(9, "sharing", (clientDh.getFullDataProvider().repo.getAllPositions().size() - clientTilesBefore)
                + " explored tiles fetched from the server and stored in the client's DH");
        say(7, "regions", Diagnostics.REGIONS_COMPUTED.get() + " region computations");

        // 1024 × 1024 holds the four 512-pixel regions rx, rz in -1..0, each drawn at ((rx + 1) ×
        // 512, (rz + 1) × 512), which covers blocks -512..511 and so the whole sent square
        // -384..383.
        BufferedImage img = new BufferedImage(1024, 1024, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x202020));
        g.fillRect(0, 0, 1024, 1024);
        for (int rz = -1; rz <= 0; rz++) {
            for (int rx = -1; rx <= 0; rx++) {
                g.drawImage(MapProcessor.get().regionImage(OVERWORLD, rx, rz), (rx + 1) * 512, (rz + 1) * 512, null);
            }
        }
        g.dispose();
        Path png = out.resolve("world-map.png");
        ImageIO.write(img, "png", png.toFile());
        say(8, "world map", painted + " of " + wanted + " explored pixels painted; written to " + png);

        // Every button labelled MapHorizons on Xaero's settings screen is reported and pressed;
        // the line after the loop shows which screen that opened.
        mc.setScreen(new GuiWorldMapSettings());
        for (var w : mc.screen.children()) {
            if (w instanceof Button b && b.getMessage().getString().equals("MapHorizons")) {
                say(10, "settings", "button at " + b.getX() + "," + b.getY());
                b.onPress();
            }
        }
        say(10, "settings", "screen now open: " + (mc.screen instanceof ConfigurationScreen c
                ? c.getTitle().getString() : String.valueOf(mc.screen)));

        // The command registered by DiagnoseCommand replies into the client player's message list,
        // printed one line per message.
        ClientCommandHandler.runCommand("maphorizons diagnose");
        for (var m : mc.player.messages) say(11, "diagnose", m.getString());
    }

    private static void say(int job, String what, String text) {
        System.out.println("[job " + job + " " + what + "] " + text);
    }

    /** Pixels of the world map that show terrain. */
    private static int painted() {
        // A pixel counts when its alpha byte is not zero; getRGB returns ARGB ints, 512 per row.
        int n = 0;
        for (int rz = -1; rz <= 0; rz++) {
            for (int rx = -1; rx <= 0; rx++) {
                BufferedImage r = MapProcessor.get().regionImage(OVERWORLD, rx, rz);
                // A region Xaero has not computed yet has no image and adds nothing.
                if (r == null) continue;
                for (int p : r.getRGB(0, 0, 512, 512, null, 0, 512)) if (p >>> 24 != 0) n++;
            }
        }
        return n;
    }

    /** One leaf section of rolling land with sea, beaches, snowy peaks and a lava pool. */
    private static void store(IDhLevel level, int tx, int tz) {
        // A detail-level 6 section at tile (tx, tz); the loops fill its 64 × 64 columns, block x =
        // tx × 64 + x.
        FullDataSourceV2 src = FullDataSourceV2.createEmpty(DhSectionPos.encode((byte) 6, tx, tz));
        // DH stores heights from the dimension's bottom, so every world height below has minY
        // subtracted.
        int minY = DimensionType.OVERWORLD.minY();
        for (int z = 0; z < 64; z++) {
            for (int x = 0; x < 64; x++) {
                int bx = tx * 64 + x, bz = tz * 64 + z;
                // Example: at block (0, 0) both sines are 0, so h = 62 + 2 = 64; the two waves,
                // amplitudes 14 and 8, move h within about 20 blocks below and 24 above that.
                int h = (int) (SEA + 2 + 14 * Math.sin(bx / 70.0) * Math.cos(bz / 55.0) + 8 * Math.sin((bx + bz) / 31.0));
                // West of x = -200 is desert, south of z = 150 forest, everything else plains; at
                // (0, 0) it is plains.
                Holder<Biome> biome = bx < -200 ? Biomes.DESERT : bz > 150 ? Biomes.FOREST : Biomes.PLAINS;
                List<DhApiTerrainDataPoint> column = new ArrayList<>();
                // A round pool of radius 9 blocks around block (120, -90).
                boolean lava = Math.hypot(bx - 120, bz + 90) < 9;
                // Checked in order: lava pool floor, then beach or sea floor at h ≤ 63, snow above
                // 82, stone above 77, desert sand, else grass; at (0, 0) h = 64 passes none of the
                // first four and gives grass.
                Block top = lava ? Blocks.STONE : h <= SEA + 1 ? Blocks.SAND : h > SEA + 20 ? Blocks.SNOW_BLOCK
                        : h > SEA + 15 ? Blocks.STONE : biome == Biomes.DESERT ? Blocks.SAND : Blocks.GRASS_BLOCK;
                // The solid run goes from the bottom (0) up to h + 1, top exclusive, so block h is
                // the top block.
                column.add(point(top, biome, h + 1 - minY, 0));
                // Water fills from h + 1 up to SEA, with top exclusive at SEA + 1, and carries the
                // ocean biome.
                if (h < SEA) column.add(point(Blocks.WATER, Biomes.OCEAN, SEA + 1 - minY, h + 1 - minY));
                // Lava two blocks deep over the pool floor.
                if (lava) column.add(point(Blocks.LAVA, biome, h + 3 - minY, h + 1 - minY));
                src.setColumn(x, z, EDhApiWorldGenerationStep.FEATURES.value, column);
            }
        }
        // join waits until the section is stored, so the repo count taken after the loops already
        // includes it.
        level.updateDataSourcesAsync(src).join();
    }

    private static DhApiTerrainDataPoint point(Block block, Holder<Biome> biome, int top, int bottom) {
        // The cast throws ClassCastException for any holder that is not a Holder.Reference; store
        // passes only the Biomes constants.
        return new DhApiTerrainDataPoint(BlockStateWrapper.of(block.defaultBlockState()),
                BiomeWrapper.of((Holder.Reference<Biome>) biome), top, bottom);
    }
}
