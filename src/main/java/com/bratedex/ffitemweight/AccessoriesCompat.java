/*
 * Detects whether the Accessories API class is on the classpath and, when it is, reads the
 * player's equipped accessory entries through reflection to total either their weight or their
 * matched capacity bonuses. The presence check is cached in a three-state Boolean, and the
 * reflective method handles are bound lazily by ensureMethods and then reused. Both public queries
 * take the same path: fetch the capability Optional for the player, call getAllEquipped on it,
 * pull an ItemStack out of each entry with extractStack, and sum a per-stack value. Reflection
 * errors inside either query are caught and turn into 0.0.
 */
package com.bratedex.ffitemweight;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Accessories mod (Wisp Forest) integration. Uses reflection.
 */
public final class AccessoriesCompat {

    private static final String CAP_CLASS = "io.wispforest.accessories.api.AccessoriesCapability";
    /**
     * Null means the check has not run yet; after the first call it holds the cached answer.
     */
    private static Boolean present = null;
    private static Method getOptionally;
    private static Method getAllEquipped;
    /**
     * Resolved from the class of the first entry that exposes a matching accessor, then reused for
     * every later entry.
     */
    private static Method stackMethod;

    private AccessoriesCompat() {}

    public static boolean isAccessoriesLoaded() {
        if (present == null) {
            try {
                // Passing false for initialize looks the class up without running its static
                // initializers.
                Class.forName(CAP_CLASS, false, AccessoriesCompat.class.getClassLoader());
                present = true;
                FFItemWeight.LOGGER.info("Accessories mod detected — accessory slots will contribute to player weight");
            } catch (ClassNotFoundException e) {
                present = false;
            }
        }
        return present;
    }

    public static double getAccessoriesWeight(Player player) {
        if (!isAccessoriesLoaded()) return 0.0;
        try {
            ensureMethods();
            // A failed bind leaves this null, so the query returns zero instead of invoking a
            // missing method.
            if (getOptionally == null) return 0.0;
            // Invoked with a null receiver, as a static method taking the entity.
            Object optional = getOptionally.invoke(null, player);
            // A non-Optional result or an empty Optional, meaning the player has no capability,
            // gives zero weight.
            if (!(optional instanceof Optional<?> opt) || opt.isEmpty()) return 0.0;
            Object capability = opt.get();
            Object equipped = getAllEquipped.invoke(capability);
            if (!(equipped instanceof Collection<?> list)) return 0.0;

            double total = 0.0;
            for (Object entry : list) {
                ItemStack stack = extractStack(entry);
                if (stack != null && !stack.isEmpty()) {
                    total += WeightManager.getWeight(stack);
                }
            }
            return total;
        } catch (Throwable t) {
            FFItemWeight.LOGGER.debug("Accessories weight lookup failed: {}", t.toString());
            return 0.0;
        }
    }

    private static void ensureMethods() {
        // Only getOptionally is tested, so after a failed bind it stays null and binding is
        // attempted again on the next call.
        if (getOptionally != null) return;
        try {
            Class<?> capClass = Class.forName(CAP_CLASS);
            getOptionally = capClass.getMethod("getOptionally", LivingEntity.class);
            getAllEquipped = capClass.getMethod("getAllEquipped");
        } catch (Throwable t) {
            FFItemWeight.LOGGER.warn("Could not bind Accessories API methods: {}", t.toString());
            getOptionally = null;
        }
    }

    /**
     * Tries the accessor names in order and caches the first found; if none exists it reads the
     * declared fields stack, then itemStack, on every call. Returns null when nothing yields an
     * ItemStack or reflection throws.
     */
    private static ItemStack extractStack(Object slotEntryReference) {
        try {
            if (stackMethod == null) {
                for (String name : new String[]{"stack", "getStack", "itemStack", "getItemStack"}) {
                    try {
                        stackMethod = slotEntryReference.getClass().getMethod(name);
                        break;
                    } catch (NoSuchMethodException ignored) {}
                }
            }
            if (stackMethod == null) {
                for (String name : new String[]{"stack", "itemStack"}) {
                    try {
                        Field f = slotEntryReference.getClass().getDeclaredField(name);
                        f.setAccessible(true);
                        Object val = f.get(slotEntryReference);
                        // A field holding some other type falls through to the next field name.
                        if (val instanceof ItemStack s) return s;
                    } catch (NoSuchFieldException ignored) {}
                }
                return null;
            }
            Object result = stackMethod.invoke(slotEntryReference);
            return result instanceof ItemStack s ? s : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Sum of matched per-id capacity bonuses across worn Accessories items. */
    public static double sumCapacityBonus(Player player, List<? extends String> rules) {
        // A null or empty rule list returns before any reflection runs.
        if (!isAccessoriesLoaded() || rules == null || rules.isEmpty()) return 0.0;
        try {
            ensureMethods();
            if (getOptionally == null) return 0.0;
            Object optional = getOptionally.invoke(null, player);
            if (!(optional instanceof Optional<?> opt) || opt.isEmpty()) return 0.0;
            Object capability = opt.get();
            Object equipped = getAllEquipped.invoke(capability);
            if (!(equipped instanceof Collection<?> list)) return 0.0;

            double total = 0.0;
            for (Object entry : list) {
                ItemStack stack = extractStack(entry);
                if (stack == null || stack.isEmpty()) continue;
                // matchBonus returns 0 when no rule matches, so unmatched accessories add nothing.
                ResourceLocation id =
                        BuiltInRegistries.ITEM.getKey(stack.getItem());
                total += CapacityHelper.matchBonus(id, rules);
            }
            return total;
        } catch (Throwable t) {
            return 0.0;
        }
    }
}
