package com.bratedex.ffitemweight;

import com.bratedex.ffitemweight.network.EncumbranceSyncPayload;
import com.bratedex.ffitemweight.network.WeightSyncPayload;
import com.mojang.logging.LogUtils;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

/**
 * Main mod entry point.
 * <p>
 * Lifecycle & responsibilities:
 * <ul>
 *   <li>Common setup – logs startup.</li>
 *   <li>Command registration – delegated to {@link ModCommands}.</li>
 *   <li>{@link ServerStartedEvent} – compute weights and broadcast them.</li>
 *   <li>{@link OnDatapackSyncEvent} – recompute + broadcast weights on a datapack
 *       reload, or send the cached weights to a joining player.</li>
 *   <li>Inventory change events – invalidate the per-player weight cache.</li>
 *   <li>{@link PlayerEvent.PlayerLoggedInEvent} /
 *       {@link PlayerEvent.PlayerLoggedOutEvent} – send network sync / clear player state.</li>
 * </ul>
 */
@Mod(FFItemWeight.MODID)
public class FFItemWeight {

    public static final String MODID = "ffitemweight";
    public static final Logger LOGGER = LogUtils.getLogger();

    public FFItemWeight(IEventBus modEventBus, ModContainer modContainer) {
        // These two listeners go on the mod bus; the game-bus handlers are registered on
        // NeoForge.EVENT_BUS below.
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::registerPayloads);

        // Registering the instance picks up this class's non-static @SubscribeEvent methods.
        // Registering a Class object picks up only static ones.
        NeoForge.EVENT_BUS.register(this);
        NeoForge.EVENT_BUS.register(EncumbranceEffects.class);
        NeoForge.EVENT_BUS.register(ModCommands.class);

        modContainer.registerConfig(ModConfig.Type.SERVER, Config.SERVER_SPEC);
        modContainer.registerConfig(ModConfig.Type.CLIENT, Config.CLIENT_SPEC);
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("FFItemWeight common setup");
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Payload protocol version. Change it when either payload's wire format changes, so peers
        // with a different format are refused.
        PayloadRegistrar registrar = event.registrar("1");
        // Both payloads go server to client only, and their handlers run on the client.
        registrar.playToClient(
                WeightSyncPayload.TYPE,
                WeightSyncPayload.STREAM_CODEC,
                (payload, context) -> WeightSyncPayload.handle(payload, context)
        );
        registrar.playToClient(
                EncumbranceSyncPayload.TYPE,
                EncumbranceSyncPayload.STREAM_CODEC,
                (payload, context) -> EncumbranceSyncPayload.handle(payload, context)
        );
    }

    // ── Server lifecycle ───────────────────────────────────────────────────────

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("FFItemWeight server starting");
    }

    /**
     * Computes the weights once the server has started and broadcasts them to
     * any already-connected players.
     */
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Compute before syncing, because syncWeightsToAll sends nothing until weights are
        // computed.
        WeightManager.computeWeights(event.getServer());
        syncWeightsToAll(event.getServer());
    }

    /**
     * Once the server has stopped its weights no longer apply, so a client that
     * joins another server uses the weights that server sends.
     */
    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // Resets isServerComputed, so nothing is sent until the next computeWeights.
        WeightManager.clearServerComputed();
    }

    /**
     * Fires when datapacks are synced to a player:
     * <ul>
     *   <li>{@code player == null} → a datapack reload happened;
     *       recompute weights and broadcast to all connected players.</li>
     *   <li>{@code player != null} → a single player is receiving the current
     *       datapack; send them the already-cached weight data.</li>
     * </ul>
     */
    @SubscribeEvent
    public void onDatapackSync(OnDatapackSyncEvent event) {
        MinecraftServer server = event.getPlayerList().getServer();

        // A null player means every player is being resynced after a reload, not one player
        // joining.
        if (event.getPlayer() == null) {
            // Full datapack reload (e.g. /reload)
            LOGGER.info("Datapack reload detected – recomputing item weights");
            WeightManager.computeWeights(server);
            syncWeightsToAll(server);
        } else if (WeightManager.isServerComputed()) {
            // Single player joining — send cached weight data
            PacketDistributor.sendToPlayer(event.getPlayer(), new WeightSyncPayload(WeightManager.snapshotForNetwork()));
            PacketDistributor.sendToPlayer(event.getPlayer(), EncumbranceSyncPayload.fromLoaded());
        }
    }

    // ── Inventory cache invalidation ──────────────────────────────────────────

    @SubscribeEvent
    public void onEquipmentChange(LivingEquipmentChangeEvent event) {
        // Only server-side players have a cached weight, so client-side entities are ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            WeightManager.invalidatePlayerCache(player);
        }
    }

    @SubscribeEvent
    public void onItemPickup(ItemEntityPickupEvent.Post event) {
        // The Post event fires after the item is in the inventory, so the next weight read sees
        // it.
        if (event.getPlayer() instanceof ServerPlayer player) {
            WeightManager.invalidatePlayerCache(player);
        }
    }

    /**
     * Fired when a player closes any open container screen (chest, furnace,
     * crafting table, etc.).
     */
    @SubscribeEvent
    public void onContainerClose(PlayerContainerEvent.Close event) {
        // Items moved through a container screen raise no other event here, so the cache is
        // dropped on close.
        if (event.getEntity() instanceof ServerPlayer player) {
            WeightManager.invalidatePlayerCache(player);
        }
    }

    @SubscribeEvent
    public void onDestroyItem(PlayerDestroyItemEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            WeightManager.invalidatePlayerCache(player);
        }
    }

    // ── Player join / leave ───────────────────────────────────────────────────

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Skipped until weights are computed; the ServerStarted broadcast reaches anyone already
        // connected.
        if (event.getEntity() instanceof ServerPlayer player && WeightManager.isServerComputed()) {
            PacketDistributor.sendToPlayer(player, new WeightSyncPayload(WeightManager.snapshotForNetwork()));
            PacketDistributor.sendToPlayer(player, EncumbranceSyncPayload.fromLoaded());
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Drop per-player state on leave so it does not pile up across sessions.
            WeightManager.invalidatePlayerCache(player);
            EncumbranceEffects.clearTracked(player);
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    /**
     * Broadcasts the currently computed weights to every player on the server.
     * Does nothing if weights have not yet been computed.
     */
    private static void syncWeightsToAll(MinecraftServer server) {
        if (!WeightManager.isServerComputed()) return;
        // Build each payload once and send the same instance to every player.
        WeightSyncPayload payload = new WeightSyncPayload(WeightManager.snapshotForNetwork());
        EncumbranceSyncPayload encPayload = EncumbranceSyncPayload.fromLoaded();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(player, payload);
            PacketDistributor.sendToPlayer(player, encPayload);
        }
        LOGGER.info("Synced {} non-default item weights to {} player(s)",
                payload.weights().size(), server.getPlayerList().getPlayerCount());
    }
}
