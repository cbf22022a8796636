package com.bratedex.ffitemweight;

import com.bratedex.ffitemweight.api.EncumbranceLevel;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

/**
 * Loads encumbrance bands from {@code data/<pack>/ffitemweight/encumbrance/*.json}.
 * Holds a snapshot of the loaded list that is replaced wholesale on reload;
 * readers always get an immutable, level-sorted list.
 *
 * <p>A player falls into the first band whose (scaled) capacity is at least
 * their total weight.</p>
 */
public final class EncumbranceManager {

    private static final Gson GSON = new Gson();

    /** Default / fallback band used when no datapack or nothing matches. */
    private static final ResourceLocation UNKNOWN_ID =
            ResourceLocation.fromNamespaceAndPath("ffitemweight", "unknown");

    /** Icon used when a band declares none or an unparsable one. */
    private static final ResourceLocation FALLBACK_ICON =
            ResourceLocation.fromNamespaceAndPath("ffitemweight", "textures/gui/encumbrance/unencumbered.png");

    /** Snapshot used by every reader. Replaced wholesale on reload. */
    private static List<EncumbranceLevel> LEVELS = List.of();

    private EncumbranceManager() {}

    /** Immutable, level-sorted list of currently loaded bands. */
    public static List<EncumbranceLevel> levels() {
        return LEVELS;
    }

    /** A safe placeholder band for "nothing matched" cases and for an empty datapack. */
    public static EncumbranceLevel unknown() {
        // Capacity is MAX_VALUE, so every weight fits this band. A new instance is built on each
        // call.
        return new EncumbranceLevel(UNKNOWN_ID, 0, "Unknown", 0xFFFFFFFF, Double.MAX_VALUE,
                FALLBACK_ICON, 0.0, List.of(), List.of());
    }

    /**
     * Return the band whose {@link EncumbranceLevel#level()} is closest to the
     * requested level. Ties resolve in favour of the band seen first, i.e. the
     * lower-numbered one.
     */
    public static EncumbranceLevel byLevel(int level) {
        EncumbranceLevel best = null;
        for (EncumbranceLevel band : LEVELS) {
            // An exact match wins at once. With duplicate levels, that is the earliest in sorted
            // order.
            if (band.level() == level) return band;
            // Strict less-than keeps the earlier, lower band on ties. For example, bands 0 and 2
            // queried with level 1 give band 0.
            if (best == null || Math.abs(band.level() - level) < Math.abs(best.level() - level)) {
                best = band;
            }
        }
        // Reached with null only when LEVELS is empty.
        return best != null ? best : unknown();
    }

    /** Exact name match (case-insensitive, against either {@code displayName} or id path). Null if unknown. */
    public static EncumbranceLevel byName(String name) {
        if (name == null || name.isBlank()) return null;
        // The trimmed name is compared. Blank or null input returns null, not a fallback.
        String wanted = name.trim();
        for (EncumbranceLevel band : LEVELS) {
            if (band.displayName().equalsIgnoreCase(wanted)
                    || band.id().getPath().equalsIgnoreCase(wanted)) {
                return band;
            }
        }
        return null;
    }

    /** Reload bands from the server's resource manager. */
    public static void reload(MinecraftServer server) {
        List<EncumbranceLevel> loaded = new ArrayList<>();

        Map<ResourceLocation, Resource> resources = server.getResourceManager()
                .listResources("ffitemweight/encumbrance", loc -> loc.getPath().endsWith(".json"));

        for (Map.Entry<ResourceLocation, Resource> entry : resources.entrySet()) {
            ResourceLocation loc = entry.getKey();
            try (InputStream is = entry.getValue().open();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                JsonObject root = GSON.fromJson(reader, JsonObject.class);
                // An empty file parses to null and is skipped without an error.
                if (root == null) continue;

                ResourceLocation id = idFromFile(loc);
                EncumbranceLevel band = parse(id, root);
                if (band != null) loaded.add(band);
            } catch (Exception e) {
                FFItemWeight.LOGGER.error("Failed to parse encumbrance file {}", loc, e);
            }
        }

        // List.sort is stable, so bands sharing a level keep the order in which the resources were
        // listed.
        loaded.sort(Comparator.comparingInt(EncumbranceLevel::level));

        // Warn about duplicate levels; all copies are kept.
        Set<Integer> seenLevels = new HashSet<>();
        for (EncumbranceLevel band : loaded) {
            if (!seenLevels.add(band.level())) {
                FFItemWeight.LOGGER.warn(
                        "Duplicate encumbrance level {} ({}); later lookups use the first match",
                        band.level(), band.id());
            }
        }

        if (loaded.isEmpty()) {
            FFItemWeight.LOGGER.warn("No encumbrance datapack files found; using built-in fallback band");
            // This keeps LEVELS non-empty after a server reload. The fallback's unbounded capacity
            // puts every player in it.
            loaded.add(unknown());
        }

        // An immutable copy is swapped in by a single assignment, so readers holding the old list
        // keep a consistent snapshot.
        LEVELS = List.copyOf(loaded);
        FFItemWeight.LOGGER.info("EncumbranceManager: {} band(s) loaded", LEVELS.size());
        for (EncumbranceLevel band : LEVELS) {
            FFItemWeight.LOGGER.debug("  level {} {} cap={} shake={}",
                    band.level(), band.id(), band.capacity(), band.shake());
        }
    }

    /**
     * Apply a band list received from the server. Sorts a copy of
     * {@code levels} so the snapshot stays immutable.
     */
    public static void applyClient(List<EncumbranceLevel> levels) {
        List<EncumbranceLevel> sorted = new ArrayList<>(levels);
        sorted.sort(Comparator.comparingInt(EncumbranceLevel::level));
        // No fallback is added here. An empty list stays empty, and resolve then returns
        // unknown().
        LEVELS = List.copyOf(sorted);
    }

    /**
     * Determine the band that a player with the given effective weight falls into:
     * the first band whose scaled capacity is at least {@code totalWeight}, or the
     * last band if none is.
     * <p>
     * Takes the player so {@link Config#CAPACITY_SCALING_ENABLED capacity scaling}
     * can be applied. Pass {@code null} for a raw datapack view - the unmodified
     * band value from {@link EncumbranceLevel#capacity()} is used.
     */
    public static EncumbranceLevel resolve(double totalWeight, Player player) {
        // LEVELS is read once, so the whole lookup uses one snapshot even if a reload swaps the
        // list.
        List<EncumbranceLevel> levels = LEVELS;
        if (levels.isEmpty()) return unknown();

        double mult = 1.0;
        double flat = 0.0;
        if (player != null && Config.CAPACITY_SCALING_ENABLED.get()) {
            mult = WeightManager.getPlayerCapacityMultiplier(player);
            flat = WeightManager.getPlayerCapacityFlatBonus(player);
        }

        // This is the result when the weight exceeds every scaled capacity: the heaviest band.
        EncumbranceLevel last = levels.get(levels.size() - 1);
        for (EncumbranceLevel band : levels) {
            // Example: capacities 50 and 100 with multiplier 1.5 and flat bonus 10 give caps 85
            // and 160, so a weight of 120 lands in the second band. A weight equal to the cap
            // still fits.
            double cap = band.capacity() * mult + flat;
            if (totalWeight <= cap) return band;
            last = band;
        }
        return last;
    }

    /**
     * Weight threshold at which the player transitions to the next band under
     * the current {@link Config#CAPACITY_SCALING_ENABLED scaling rule}. Returns
     * {@link Double#NaN NaN} when no further transition exists. Mirrors the
     * indexing used by {@link #resolve(double, Player)} so the two always agree.
     */
    public static double nextThreshold(double totalWeight, Player player) {
        List<EncumbranceLevel> levels = LEVELS;
        if (levels.isEmpty()) return Double.NaN;

        double mult = 1.0;
        double flat = 0.0;
        if (player != null && Config.CAPACITY_SCALING_ENABLED.get()) {
            mult = WeightManager.getPlayerCapacityMultiplier(player);
            flat = WeightManager.getPlayerCapacityFlatBonus(player);
        }

        for (int i = 0; i < levels.size(); i++) {
            double cap = levels.get(i).capacity() * mult + flat;
            if (totalWeight <= cap) {
                // Final band with an effectively unlimited capacity: no further transition.
                if (i >= levels.size() - 1 && cap >= Double.MAX_VALUE / 2) return Double.NaN;
                // This is the cap of the band the weight currently fits. Exceeding it moves the
                // player to the next band.
                return cap;
            }
        }
        // The weight is above every cap, so the player is already in the last band and has no
        // threshold.
        return Double.NaN;
    }

    // ------------------------------------------------------------------ parsing

    private static ResourceLocation idFromFile(ResourceLocation file) {
        // file = "<ns>:ffitemweight/encumbrance/unencumbered.json" -> "<ns>:unencumbered"
        String path = file.getPath();
        String prefix = "ffitemweight/encumbrance/";
        if (path.startsWith(prefix)) path = path.substring(prefix.length());
        // 5 is the length of ".json".
        if (path.endsWith(".json")) path = path.substring(0, path.length() - 5);
        return ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path);
    }

    private static EncumbranceLevel parse(ResourceLocation id, JsonObject root) {
        // Missing fields take defaults: level 0, name from the file id, opaque white, unbounded
        // capacity, fallback icon, no shake.
        int level = root.has("level") ? root.get("level").getAsInt() : 0;
        String displayName = root.has("display_name") ? root.get("display_name").getAsString() : id.getPath();

        int color = 0xFFFFFFFF;
        if (root.has("color")) {
            color = Config.parseHexColor(root.get("color").getAsString(), color);
        }

        // An omitted capacity means this band catches every weight, so resolve never reaches bands
        // sorted after it.
        double capacity = root.has("capacity") ? root.get("capacity").getAsDouble() : Double.MAX_VALUE;

        ResourceLocation icon = FALLBACK_ICON;
        if (root.has("icon")) {
            // An unparsable icon keeps the fallback rather than failing the whole file.
            ResourceLocation parsed = ResourceLocation.tryParse(root.get("icon").getAsString());
            if (parsed != null) icon = parsed;
        }

        double shake = root.has("shake") ? root.get("shake").getAsDouble() : 0.0;

        List<EncumbranceLevel.EffectSpec> effects = new ArrayList<>();
        // A non-array effects value is ignored rather than rejecting the band.
        if (root.has("effects") && root.get("effects").isJsonArray()) {
            for (JsonElement el : root.getAsJsonArray("effects")) {
                EncumbranceLevel.EffectSpec spec = parseEffect(el);
                if (spec != null) effects.add(spec);
            }
        }

        List<EncumbranceLevel.AttributeSpec> attributes = new ArrayList<>();
        if (root.has("attributes") && root.get("attributes").isJsonArray()) {
            for (JsonElement el : root.getAsJsonArray("attributes")) {
                EncumbranceLevel.AttributeSpec spec = parseAttribute(el);
                if (spec != null) attributes.add(spec);
            }
        }

        return new EncumbranceLevel(id, level, displayName, color, capacity,
                icon, shake, effects, attributes);
    }

    private static EncumbranceLevel.EffectSpec parseEffect(JsonElement el) {
        if (el == null || el.isJsonNull()) return null;
        // Bare strings use the colon shorthand. Any other non-object element is dropped.
        if (el.isJsonPrimitive()) return parseEffectString(el.getAsString());
        if (!el.isJsonObject()) return null;
        JsonObject obj = el.getAsJsonObject();
        if (!obj.has("id")) return null;
        ResourceLocation id = ResourceLocation.tryParse(obj.get("id").getAsString());
        if (id == null) return null;
        int amp = obj.has("amplifier") ? obj.get("amplifier").getAsInt() : 0;
        return new EncumbranceLevel.EffectSpec(id, amp);
    }

    private static EncumbranceLevel.EffectSpec parseEffectString(String spec) {
        if (spec == null || spec.isBlank()) return null;
        // Format: namespace:path:amp  (e.g. minecraft:slowness:2)
        //     or: namespace:path      (e.g. minecraft:slowness, amplifier defaults to 0)
        String[] parts = spec.split(":");
        if (parts.length < 2) return null;
        try {
            // If the last segment is not a number, as in minecraft:slowness, the
            // NumberFormatException leads to a whole-string parse with amplifier 0. For
            // minecraft:slowness:2 the parts are [minecraft, slowness, 2], giving path slowness
            // and amplifier 2.
            int amp = Integer.parseInt(parts[parts.length - 1]);
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(parts[0],
                    buildEffectPath(parts, parts.length - 1));
            return new EncumbranceLevel.EffectSpec(id, amp);
        } catch (NumberFormatException nfe) {
            ResourceLocation id = ResourceLocation.tryParse(spec);
            return id != null ? new EncumbranceLevel.EffectSpec(id, 0) : null;
        }
    }

    /** Stitch {@code parts[1..endIdx)} back into a single path string. */
    private static String buildEffectPath(String[] parts, int endIdx) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < endIdx; i++) {
            // Segments are rejoined with ':' only between them. For example, parts [a, b, c, 3]
            // with endIdx 3 give "b:c".
            if (i > 1) sb.append(':');
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    private static EncumbranceLevel.AttributeSpec parseAttribute(JsonElement el) {
        if (el == null || el.isJsonNull()) return null;
        if (el.isJsonPrimitive()) return parseAttributeString(el.getAsString());
        if (!el.isJsonObject()) return null;
        JsonObject obj = el.getAsJsonObject();
        // All three fields are required; an entry missing any of them is dropped.
        if (!obj.has("id") || !obj.has("operation") || !obj.has("amount")) return null;
        ResourceLocation id = ResourceLocation.tryParse(obj.get("id").getAsString());
        if (id == null) return null;
        AttributeModifier.Operation op = parseOp(obj.get("operation").getAsString());
        if (op == null) return null;
        return new EncumbranceLevel.AttributeSpec(id, op, obj.get("amount").getAsDouble());
    }

    private static EncumbranceLevel.AttributeSpec parseAttributeString(String spec) {
        // Format: namespace:path:operation:amount  (e.g. minecraft:movement_speed:add:-0.1)
        String[] parts = spec.split(":");
        if (parts.length < 3) return null;
        // The string is read from the right, so the id may contain colons. For example,
        // [minecraft, movement_speed, add, -0.1] gives id minecraft:movement_speed, operation add
        // and amount -0.1.
        String amountStr = parts[parts.length - 1];
        String opStr = parts[parts.length - 2];
        StringBuilder idStr = new StringBuilder();
        for (int i = 0; i < parts.length - 2; i++) {
            if (i > 0) idStr.append(':');
            idStr.append(parts[i]);
        }
        ResourceLocation id = ResourceLocation.tryParse(idStr.toString());
        AttributeModifier.Operation op = parseOp(opStr);
        if (id == null || op == null) return null;
        try {
            return new EncumbranceLevel.AttributeSpec(id, op, Double.parseDouble(amountStr));
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    private static AttributeModifier.Operation parseOp(String opStr) {
        if (opStr == null) return null;
        // Locale.ROOT keeps lowercasing independent of the server locale. Several aliases map to
        // each operation, and "multiply" means multiply_total.
        return switch (opStr.toLowerCase(Locale.ROOT)) {
            case "add", "addition", "add_value" -> AttributeModifier.Operation.ADD_VALUE;
            case "multiply_base", "add_multiplied_base" -> AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
            case "multiply_total", "add_multiplied_total", "multiply" -> AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
            // Unknown names yield null, which drops the whole spec.
            default -> null;
        };
    }
}
