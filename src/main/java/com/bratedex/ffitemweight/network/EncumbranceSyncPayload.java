/*
 * Carries the server's encumbrance level definitions to the client. fromLoaded snapshots
 * EncumbranceManager.levels() into a payload. STREAM_CODEC serialises that list with one
 * LEVEL_CODEC entry per level, and handle gives the decoded list to EncumbranceManager.applyClient
 * through the context's work queue. Only seven fields of each level are sent, and the two
 * list-valued components of EncumbranceLevel come out as empty lists on the receiving side.
 */
package com.bratedex.ffitemweight.network;

import com.bratedex.ffitemweight.EncumbranceManager;
import com.bratedex.ffitemweight.api.EncumbranceLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record EncumbranceSyncPayload(List<EncumbranceLevel> levels) implements CustomPacketPayload {
    public static final Type<EncumbranceSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ffitemweight", "encumbrance_sync"));

    /**
     * Built from writeLevel and readLevel, which must keep exactly the same field order and types;
     * adding or reordering a field in one without the other shifts every later read in the buffer.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, EncumbranceLevel> LEVEL_CODEC =
            StreamCodec.of((buf, level) -> writeLevel(buf, level), EncumbranceSyncPayload::readLevel);

    /**
     * Writes a VarInt element count followed by each level, and decodes into a new ArrayList; an
     * empty list round-trips as a lone zero count.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EncumbranceSyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.collection(ArrayList::new, LEVEL_CODEC),
                    EncumbranceSyncPayload::levels,
                    EncumbranceSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static EncumbranceSyncPayload fromLoaded() {
        return new EncumbranceSyncPayload(EncumbranceManager.levels());
    }

    public static void handle(EncumbranceSyncPayload payload, IPayloadContext context) {
        // applyClient is queued with enqueueWork rather than called directly, so it runs as a task
        // on the context's work queue.
        context.enqueueWork(() -> EncumbranceManager.applyClient(payload.levels()));
    }

    private static void writeLevel(RegistryFriendlyByteBuf buf, EncumbranceLevel level) {
        ResourceLocation.STREAM_CODEC.encode(buf, level.id());
        // The level number is a VarInt, which takes fewer bytes for small values, while color
        // below is always a fixed 4-byte int.
        buf.writeVarInt(level.level());
        ByteBufCodecs.STRING_UTF8.encode(buf, level.displayName());
        buf.writeInt(level.color());
        buf.writeDouble(level.capacity());
        ResourceLocation.STREAM_CODEC.encode(buf, level.icon());
        buf.writeDouble(level.shake());
    }

    private static EncumbranceLevel readLevel(RegistryFriendlyByteBuf buf) {
        ResourceLocation id = ResourceLocation.STREAM_CODEC.decode(buf);
        int level = buf.readVarInt();
        String name = ByteBufCodecs.STRING_UTF8.decode(buf);
        int color = buf.readInt();
        double capacity = buf.readDouble();
        ResourceLocation icon = ResourceLocation.STREAM_CODEC.decode(buf);
        double shake = buf.readDouble();
        // The last two components are never written by writeLevel, so every level rebuilt here
        // holds empty lists in them.
        return new EncumbranceLevel(id, level, name, color, capacity, icon, shake, List.of(), List.of());
    }
}
