// Stand-in for Minecraft's ServerGamePacketListenerImpl (not the real class): the server's end of
// a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final Connection connection;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return connection.hasChannel(type);
    }

    public void send(CustomPacketPayload payload) {
        connection.send(payload, true);
    }

    /** Handles what the client sent. */
    public void tick() {
        connection.receive(false, player);
    }
}
