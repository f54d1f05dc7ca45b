// Stand-in for Minecraft's Connection (not the real class): one player's link between the server
// and the client in this JVM. Each payload is encoded with its registered codec, carried as bytes,
// and decoded and handled on the other side's tick. A server without the mod negotiates no mod
// channels, so hasChannel is false for them there.
package net.minecraft.network;

import io.netty.buffer.Unpooled;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class Connection {
    private final boolean serverHasMod;
    private final Queue<byte[]> toClient = new ConcurrentLinkedQueue<>();
    private final Queue<byte[]> toServer = new ConcurrentLinkedQueue<>();

    public Connection(boolean serverHasMod) {
        this.serverHasMod = serverHasMod;
    }

    /** True when both sides registered the payload's channel. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return serverHasMod && NetworkRegistry.find(type.id()) != null;
    }

    public void send(CustomPacketPayload payload, boolean clientBound) {
        if (!hasChannel(payload.type())) throw new IllegalStateException("No channel for " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        NetworkRegistry.encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        (clientBound ? toClient : toServer).add(bytes);
    }

    /** Decodes and handles what the other side sent; run on the receiving side's tick. */
    public void receive(boolean onClient, Player player) {
        Queue<byte[]> queue = onClient ? toClient : toServer;
        for (byte[] bytes; (bytes = queue.poll()) != null; ) {
            NetworkRegistry.handle(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes)), onClient, player);
        }
    }
}
