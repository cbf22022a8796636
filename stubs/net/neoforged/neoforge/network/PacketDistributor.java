// Stand-in for NeoForge's PacketDistributor: hands the payload object itself to its registered handler in memory,
// as the singleplayer connection does (in-memory connections do not serialize packets).
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private static final IPayloadContext CLIENT = task -> {
        task.run();
        return CompletableFuture.completedFuture(null);
    };

    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(payload);
        for (CustomPacketPayload p : payloads) deliver(p);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(T payload) {
        var registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.clientbound().get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unknown payload type " + payload.type().id());
        registration.handler().handle(payload, CLIENT);
    }
}
