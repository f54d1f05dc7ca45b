// Stand-in for Minecraft's ServerLevel (not the real class): a server dimension with its saved
// data storage; sending a chunk to a player posts ChunkWatchEvent.Sent, as the game's chunk map does.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type,
                       DimensionDataStorage dataStorage) {
        super(dimension, type);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** The chunk's data went out to the player. */
    public void sendChunk(ServerPlayer player, ChunkPos pos) {
        NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Sent(player, pos, this));
    }
}
