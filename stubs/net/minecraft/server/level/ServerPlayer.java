// Stand-in for Minecraft's ServerPlayer (not the real class): a player on the server, with its
// connection.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, UUID uuid, net.minecraft.network.Connection connection) {
        super(uuid);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(connection, this);
    }
}
