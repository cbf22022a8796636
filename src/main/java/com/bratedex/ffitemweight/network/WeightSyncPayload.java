/*
 * Carries the item weight table, keyed by resource location, from server to client, where handle
 * gives it to WeightManager.applyClientWeights as a task queued through the payload context.
 */
package com.bratedex.ffitemweight.network;

import com.bratedex.ffitemweight.WeightManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WeightSyncPayload(Map<ResourceLocation, Double> weights) implements CustomPacketPayload {
    public static final Type<WeightSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ffitemweight", "weight_sync"));

    /**
     * Encodes a VarInt entry count, then each key as a ResourceLocation and each weight as an
     * 8-byte double; decoding always builds a new HashMap, and an empty table round-trips as a
     * zero count.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WeightSyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.map(HashMap::new, ResourceLocation.STREAM_CODEC, ByteBufCodecs.DOUBLE),
                    WeightSyncPayload::weights,
                    WeightSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WeightSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> WeightManager.applyClientWeights(payload.weights()));
    }
}
