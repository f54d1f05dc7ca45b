// Stand-in for Minecraft's ServerPlayer (not the real class): a player on the server, with its
// connection and the level it is in.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection;
    private ServerLevel level;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid,
                        net.minecraft.network.Connection connection) {
        super(uuid);
        this.server = server;
        this.level = level;
        this.connection = new ServerGamePacketListenerImpl(connection, this);
    }

    public ServerLevel serverLevel() {
        return level;
    }
}
