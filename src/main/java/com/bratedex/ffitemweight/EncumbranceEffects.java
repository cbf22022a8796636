package com.bratedex.ffitemweight;

import com.bratedex.ffitemweight.api.EncumbranceChangedEvent;
import com.bratedex.ffitemweight.api.EncumbranceLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server-side tick handler that layers datapack-driven vanilla effects and
 * attribute modifiers on top of the player depending on their current
 * encumbrance band.
 *
 * <p>Runs once per player every 10 ticks (~0.5s) and adds short-duration
 * effects (so they auto-clear if this handler ever stops firing) plus
 * transient attribute modifiers, which are re-applied on every run.</p>
 *
 * <p>All work is gated on:</p>
 * <ul>
 *   <li>{@code ENCUMBRANCE_EFFECTS_ENABLED} / {@code ENCUMBRANCE_ATTRIBUTES_ENABLED}</li>
 *   <li>{@code TRACK_PLAYER_WEIGHT}</li>
 *   <li>Creative opt-out (managed effects and modifiers are cleared).</li>
 * </ul>
 *
 * <h2>Syncing with datapack reloads</h2>
 * Because effects use a tracked-IDs set and attribute modifiers use stable
 * IDs derived from their index in the band, the system stays idempotent.
 * A datapack reload simply produces a new band list; within ~10 ticks every
 * online player is brought in line.
 */
public final class EncumbranceEffects {

    /** Each applied effect lasts this many ticks (2s). */
    private static final int EFFECT_DURATION = 40;

    /** Namespace prefix for transient attribute modifier ids. */
    private static final String MODIFIER_NS = "ffitemweight";

    /**
     * Tracked modifier ids per player so they can be removed later
     * without scanning the attribute's full modifier map.
     */
    private static final Map<UUID, List<TrackedModifier>> TRACKED_MODIFIERS = new ConcurrentHashMap<>();

    /** Last-seen band per player for change detection (also drives the event). */
    private static final Map<UUID, Integer> LAST_LEVEL = new ConcurrentHashMap<>();

    private EncumbranceEffects() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Band state and modifiers are decided on the server only, so client ticks return here.
        if (player.level().isClientSide()) return;
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // Creative early-out when the server doesn't weight creative players.
        if (player.getAbilities().instabuild
                && !Config.APPLY_INVENTORY_WEIGHTS_IN_CREATIVE.get()) {
            // This branch runs on every tick, ahead of the 10-tick throttle, so creative players
            // lose managed effects and modifiers at once.
            clearAllManaged(player);
            // MIN_VALUE marks the player as untracked. Leaving creative later posts an event whose
            // old band is null.
            notifyLevelIfChanged(serverPlayer, Integer.MIN_VALUE, 0.0, null);
            return;
        }

        // 10-tick throttle to keep the visible overhead negligible.
        if (player.tickCount % 10 != 0) return;

        if (!Config.TRACK_PLAYER_WEIGHT.get()) {
            // This is the same reset as the creative branch, but it only runs on throttled ticks.
            clearAllManaged(player);
            notifyLevelIfChanged(serverPlayer, Integer.MIN_VALUE, 0.0, null);
            return;
        }

        EncumbranceLevel band = WeightManager.getPlayerEncumbrance(player);
        double totalWeight = WeightManager.getPlayerTotalWeight(player);

        // The event is posted first, so listeners see the band change before this run updates
        // effects and modifiers.
        notifyLevelIfChanged(serverPlayer, band.level(), totalWeight, band);

        if (Config.ENCUMBRANCE_EFFECTS_ENABLED.get()) {
            applyEffects(player, band);
        } else {
            // An empty keep set removes every managed effect still on the player.
            clearEffects(player, Set.of());
        }

        if (Config.ENCUMBRANCE_ATTRIBUTES_ENABLED.get()) {
            applyAttributes(player, band);
        } else {
            clearAttributes(player);
        }
    }

    /**
     * Forget tracked state for one player, or for every player when {@code player} is null.
     */
    public static void clearTracked(Player player) {
        if (player == null) {
            TRACKED_MODIFIERS.clear();
            LAST_LEVEL.clear();
            return;
        }
        TRACKED_MODIFIERS.remove(player.getUUID());
        LAST_LEVEL.remove(player.getUUID());
    }

    // ---------------------------------------------------------------- events

    /** Post {@link EncumbranceChangedEvent} when the band shifts. */
    private static void notifyLevelIfChanged(ServerPlayer player, int newLevel, double totalWeight, EncumbranceLevel newBand) {
        UUID id = player.getUUID();
        Integer previous = LAST_LEVEL.get(id);
        // Unchanged band -> nothing to do. A brand-new record (previous == null)
        // is treated as the initial observation rather than a level-change.
        if (previous != null && previous == newLevel) return;
        // A first sighting only seeds the record. Joining, or a reset through clearTracked,
        // therefore never fires an event.
        if (previous == null) {
            LAST_LEVEL.put(id, newLevel);
            return;
        }

        // MIN_VALUE means the player was untracked (creative, or weight tracking off), so there is
        // no old band. Otherwise byLevel falls back to the nearest band if that level vanished in
        // a reload.
        EncumbranceLevel oldBand = previous == Integer.MIN_VALUE
                ? null
                : EncumbranceManager.byLevel(previous);

        // The level is stored before posting, so a listener that triggers this method again sees
        // no change.
        LAST_LEVEL.put(id, newLevel);

        NeoForge.EVENT_BUS.post(new EncumbranceChangedEvent(
                player, previous, newLevel, totalWeight, oldBand, newBand));
    }

    // ---------------------------------------------------------------- effects

    private static void applyEffects(Player player, EncumbranceLevel band) {
        Set<ResourceLocation> desired = new HashSet<>();
        if (band != null) {
            for (EncumbranceLevel.EffectSpec spec : band.effects()) {
                applyEffectSpec(player, spec, desired);
            }
        }
        clearEffects(player, desired);
    }

    private static void applyEffectSpec(Player player, EncumbranceLevel.EffectSpec spec, Set<ResourceLocation> desired) {
        ResourceLocation id = spec.id();
        int amplifier = spec.amplifier();
        // The id is added before the registry lookup, so it counts as desired even when unknown.
        desired.add(id);

        Holder<MobEffect> holder = BuiltInRegistries.MOB_EFFECT.getHolder(id).orElse(null);
        if (holder == null) {
            FFItemWeight.LOGGER.debug("Unknown effect id in encumbrance datapack: {}", id);
            return;
        }
        // The duration is 40 ticks and is refreshed every 10, so the remaining time stays between
        // 30 and 40 and the effect ends about 2s after the handler stops. ambient=true is what
        // clearEffects checks for. Negative amplifiers are clamped to 0.
        player.addEffect(new MobEffectInstance(holder, EFFECT_DURATION,
                Math.max(0, amplifier), true, true, true));
    }

    /**
     * Remove effects referenced anywhere in the datapack that no longer belong
     * to the player's current band. Effects are only touched if they are
     * ambient and carry our short auto-clearing duration, so longer effects
     * from other sources are left alone.
     */
    private static void clearEffects(Player player, Set<ResourceLocation> keep) {
        // The set is built from every loaded band, so effects from a band the player has just left
        // are still recognised as managed.
        Set<ResourceLocation> managed = new HashSet<>();
        for (EncumbranceLevel band : EncumbranceManager.levels()) {
            for (EncumbranceLevel.EffectSpec spec : band.effects()) {
                managed.add(spec.id());
            }
        }
        for (ResourceLocation id : managed) {
            if (keep.contains(id)) continue;
            Holder<MobEffect> holder = BuiltInRegistries.MOB_EFFECT.getHolder(id).orElse(null);
            if (holder == null) continue;
            MobEffectInstance current = player.getEffect(holder);
            if (current == null) continue;
            // Only remove our own ambient, short-duration applications.
            if (current.isAmbient() && current.getDuration() <= EFFECT_DURATION * 2) {
                player.removeEffect(holder);
            }
        }
    }

    // ----------------------------------------------------------- attributes

    private static void applyAttributes(Player player, EncumbranceLevel band) {
        // The previous run's modifiers are stripped first, so leaving a band or dropping an
        // attribute spec removes its modifier.
        clearAttributes(player);
        List<TrackedModifier> applied = new ArrayList<>();
        int index = 0;
        if (band != null) {
            for (EncumbranceLevel.AttributeSpec spec : band.attributes()) {
                // index advances for every spec, including skipped ones. Each spec therefore keeps
                // the same modifier id while the band's list order is unchanged.
                TrackedModifier tracked = applyAttributeSpec(player, spec, index++);
                if (tracked != null) applied.add(tracked);
            }
        }
        if (applied.isEmpty()) {
            TRACKED_MODIFIERS.remove(player.getUUID());
        } else {
            TRACKED_MODIFIERS.put(player.getUUID(), applied);
        }
    }

    private static TrackedModifier applyAttributeSpec(Player player, EncumbranceLevel.AttributeSpec spec, int index) {
        ResourceLocation attrId = spec.id();
        AttributeModifier.Operation op = spec.operation();
        double amount = spec.amount();

        Holder<Attribute> holder = BuiltInRegistries.ATTRIBUTE.getHolder(attrId).orElse(null);
        if (holder == null) {
            FFItemWeight.LOGGER.debug("Unknown attribute '{}'", attrId);
            return null;
        }
        // The player may not have this attribute; skip if so.
        AttributeInstance instance = player.getAttribute(holder);
        if (instance == null) return null;

        ResourceLocation modifierId = ResourceLocation.fromNamespaceAndPath(
                MODIFIER_NS, "encumbrance_" + index + "_" + attrId.getPath());

        AttributeModifier modifier = new AttributeModifier(modifierId, amount, op);

        // Remove any stale copy first (e.g. after a datapack reload tweak).
        instance.removeModifier(modifierId);
        instance.addTransientModifier(modifier);

        return new TrackedModifier(holder, modifierId);
    }

    private static void clearAttributes(Player player) {
        // The entry is removed up front, so a second call does nothing until applyAttributes
        // records new ids.
        List<TrackedModifier> tracked = TRACKED_MODIFIERS.remove(player.getUUID());
        if (tracked == null || tracked.isEmpty()) return;
        for (TrackedModifier mod : tracked) {
            AttributeInstance instance = player.getAttribute(mod.attribute());
            // Skipped when the player lacks the attribute.
            if (instance == null) continue;
            instance.removeModifier(mod.modifierId());
        }
    }

    private static void clearAllManaged(Player player) {
        clearEffects(player, Set.of());
        clearAttributes(player);
    }

    /**
     * Record describing a single attribute modifier we applied, so it can be
     * removed later regardless of how many other modifiers are on the player.
     */
    private record TrackedModifier(Holder<Attribute> attribute, ResourceLocation modifierId) {}
}
