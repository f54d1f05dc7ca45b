// Stand-in for Minecraft's MinecraftServer (not the real class): an overworld saved under the
// world folder, the player list, and a task queue run on each tick, which then posts
// ServerTickEvent.Post.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final HolderLookup.Provider registries = new HolderLookup.Provider() {
    };
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer(Path worldDir) {
        overworld = new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD,
                new DimensionDataStorage(worldDir.resolve("data"), registries));
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Runs the task on the server thread, at the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tickServer() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        playerList.getPlayers().forEach(p -> p.connection.tick());
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Writes the saved data, which the overworld's storage holds. */
    public void saveAll() {
        overworld.getDataStorage().save();
    }
}
