// Stand-in for NeoForge's NetworkRegistry (not the real class): the payloads registered through
// RegisterPayloadHandlersEvent, with their codecs and handlers.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                IPayloadHandler<T> handler, boolean clientBound) {
    }

    private static final Map<ResourceLocation, Entry<?>> PAYLOADS = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    static void register(ResourceLocation id, Entry<?> entry) {
        PAYLOADS.put(id, entry);
    }

    public static Object find(ResourceLocation id) {
        return PAYLOADS.get(id);
    }

    /** Writes the payload's id, then the payload through its codec. */
    @SuppressWarnings("unchecked")
    public static void encode(RegistryFriendlyByteBuf buf, CustomPacketPayload payload) {
        Entry<CustomPacketPayload> e = (Entry<CustomPacketPayload>) PAYLOADS.get(payload.type().id());
        buf.writeResourceLocation(payload.type().id());
        e.codec().encode(buf, payload);
    }

    /** Reads one payload and calls its handler, when it is bound for this side. */
    @SuppressWarnings("unchecked")
    public static void handle(RegistryFriendlyByteBuf buf, boolean onClient, Player player) {
        Entry<CustomPacketPayload> e = (Entry<CustomPacketPayload>) PAYLOADS.get(buf.readResourceLocation());
        if (e.clientBound() != onClient) throw new IllegalStateException("Payload sent the wrong way");
        CustomPacketPayload payload = e.codec().decode(buf);
        e.handler().handle(payload, () -> player);
    }
}
