// Stand-in for Minecraft's ClientPacketListener (not the real class): the client's end of the
// connection.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return connection.hasChannel(type);
    }

    public void send(CustomPacketPayload payload) {
        connection.send(payload, false);
    }

    public Connection getConnection() {
        return connection;
    }
}
