/*
 * Reads the stacks in a player's Curios slots by reflection and sums either their weights or their
 * capacity-bonus rule matches. isCuriosLoaded checks once for the Curios API class and caches the
 * answer; each total returns 0 when it is false. Reflected methods are bound lazily into static
 * fields: ensureMethods finds the entry point, and the other methods are looked up from the first
 * objects returned, then reused on every later call. Each total walks handler, then slot-type map,
 * then item handler, then each non-empty stack, and any failure yields 0.
 */
package com.bratedex.ffitemweight;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Optional read-only Curios integration. Uses reflection so FFItemWeight still loads
 * when Curios is absent.
 * <p>
 * Entry points:
 * <ul>
 *   <li>{@link #getCuriosWeight} - sum of weight every equipped curios item contributes.</li>
 *   <li>{@link #sumCapacityBonus} - sum of capacity bonus rule matches across
 *       all curios slots.</li>
 * </ul>
 */
public final class CuriosCompat {

    /**
     * Null means not yet checked; after the first call it holds the cached result.
     */
    private static Boolean present = null;

    private CuriosCompat() {
    }

    // Reflection cache - built once on first lookup.
    private static Method getCuriosInventory; // CuriosApi.getCuriosInventory(LivingEntity)
    /**
     * These are bound against the concrete class of the first object seen, then invoked on every
     * later object.
     */
    private static Method getCurios;          // ICuriosItemHandler.getCurios()
    private static Method getStacks;          // CurioStacksHandler.getStacks()
    private static Method getSlots;           // IItemHandler.getSlots()
    private static Method getStackInSlot;     // IItemHandler.getStackInSlot(int)

    public static boolean isCuriosLoaded() {
        if (present == null) {
            try {
                // Passing false for initialization checks that the class exists without running
                // its static initializers.
                Class.forName("top.theillusivec4.curios.api.CuriosApi", false, CuriosCompat.class.getClassLoader());
                present = true;
                FFItemWeight.LOGGER.info("Curios detected – curios slots will contribute to player weight");
            } catch (ClassNotFoundException e) {
                present = false;
            }
        }
        return present;
    }

    /**
     * Total weight of every equipped Curios item, or 0 if Curios is missing / not equipped.
     */
    public static double getCuriosWeight(Player player) {
        if (!isCuriosLoaded()) return 0.0;
        try {
            ensureMethods();
            // Binding failed in ensureMethods, so no Curios data can be read.
            if (getCuriosInventory == null) return 0.0;
            Object optional = getCuriosInventory.invoke(null, player);
            // Only an Optional result is accepted here; any other type returns 0.
            if (!(optional instanceof Optional<?> opt) || opt.isEmpty()) return 0.0;
            Object handler = opt.get();
            if (getCurios == null) getCurios = handler.getClass().getMethod("getCurios");
            Object curiosMap = getCurios.invoke(handler);
            if (!(curiosMap instanceof Map<?, ?> map)) return 0.0;

            double total = 0.0;
            // Each map value handles one slot type; its slots are summed, so iteration order does
            // not affect the total.
            for (Object stacksHandler : map.values()) {
                if (getStacks == null) bindStackMethods(stacksHandler);
                Object itemHandler = getStacks.invoke(stacksHandler);
                if (itemHandler == null) continue;
                // Unboxes the slot count returned by the reflected getSlots.
                int slots = (Integer) getSlots.invoke(itemHandler);
                for (int i = 0; i < slots; i++) {
                    Object stackObj = getStackInSlot.invoke(itemHandler, i);
                    if (stackObj instanceof ItemStack stack && !stack.isEmpty()) {
                        total += WeightManager.getWeight(stack);
                    }
                }
            }
            return total;
        } catch (Throwable t) {
            FFItemWeight.LOGGER.debug("Curios weight lookup failed: {}", t.toString());
            return 0.0;
        }
    }

    /**
     * Returns at once when bound; when binding fails the field stays null, so the next call tries
     * again and logs another warning.
     */
    private static void ensureMethods() {
        if (getCuriosInventory != null) return;
        try {
            Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            // Prefer CuriosApi.getCuriosInventory(LivingEntity) when it exists.
            try {
                // A static method, so it is invoked with a null receiver.
                getCuriosInventory = api.getMethod("getCuriosInventory", LivingEntity.class);
            } catch (NoSuchMethodException e) {
                // Fallback: CuriosApi.getCuriosHelper() then .getCuriosHandler(LivingEntity)
                Method helper = api.getMethod("getCuriosHelper");
                Object helperInst = helper.invoke(null);
                getCuriosInventory = helperInst.getClass().getMethod("getCuriosHandler", LivingEntity.class);
            }
        } catch (Throwable t) {
            FFItemWeight.LOGGER.warn("Could not bind Curios API: {}", t.toString());
            getCuriosInventory = null;
        }
    }

    /**
     * Throws to the caller's catch; the slot methods are read from the item handler that the first
     * stacks handler returns.
     */
    private static void bindStackMethods(Object stacksHandler) throws Exception {
        if (getStacks != null) return;
        getStacks = stacksHandler.getClass().getMethod("getStacks");
        // Called here only to obtain an object whose class the slot methods can be read from.
        Object itemHandler = getStacks.invoke(stacksHandler);  // any slot handler
        getSlots = itemHandler.getClass().getMethod("getSlots");
        getStackInSlot = itemHandler.getClass().getMethod("getStackInSlot", int.class);
    }

    /**
     * Total weight of every equipped Curios item. Binds the handler methods lazily from the
     * returned objects and also accepts non-Optional results; never throws.
     */
    public static double getCuriosWeightSafe(Player player) {
        if (!isCuriosLoaded()) return 0.0;
        try {
            ensureMethods();
            if (getCuriosInventory == null) return 0.0;
            Object optional = getCuriosInventory.invoke(null, player);
            Object handler;
            if (optional instanceof Optional<?> opt) {
                if (opt.isEmpty()) return 0.0;
                handler = opt.get();
            } else {
                // Non-Optional result: unwrap it through orElse(null)
                Method orElse = optional.getClass().getMethod("orElse", Object.class);
                // Wrapping null in an array passes one null argument to orElse rather than a null
                // argument array.
                handler = orElse.invoke(optional, new Object[]{null});
                if (handler == null) return 0.0;
            }
            if (getCurios == null) {
                getCurios = handler.getClass().getMethod("getCurios");
            }
            Object curiosMap = getCurios.invoke(handler);
            if (!(curiosMap instanceof Map<?, ?> map)) return 0.0;

            double total = 0.0;
            for (Object stacksHandler : map.values()) {
                if (getStacks == null) bindStackMethods(stacksHandler);
                Object itemHandler = getStacks.invoke(stacksHandler);
                int slots = (Integer) getSlots.invoke(itemHandler);
                for (int i = 0; i < slots; i++) {
                    Object stackObj = getStackInSlot.invoke(itemHandler, i);
                    if (stackObj instanceof ItemStack stack && !stack.isEmpty()) {
                        total += WeightManager.getWeight(stack);
                    }
                }
            }
            return total;
        } catch (Throwable t) {
            FFItemWeight.LOGGER.debug("Curios weight lookup failed: {}", t.toString());
            return 0.0;
        }
    }

    /**
     * Sum the capacity bonus rule matches for every curios slot item on the
     * player. Returns 0 if Curios isn't loaded, no rules are given, nothing matches
     * or the lookup fails.
     */
    public static double sumCapacityBonus(Player player, List<? extends String> rules) {
        // Missing or empty rules return before any reflection runs.
        if (!isCuriosLoaded() || rules == null || rules.isEmpty()) return 0.0;
        try {
            ensureMethods();
            if (getCuriosInventory == null) return 0.0;
            Object optional = getCuriosInventory.invoke(null, player);
            Object handler;
            if (optional instanceof Optional<?> opt) {
                if (opt.isEmpty()) return 0.0;
                handler = opt.get();
            } else {
                Method orElse = optional.getClass().getMethod("orElse", Object.class);
                handler = orElse.invoke(optional, new Object[]{null});
                if (handler == null) return 0.0;
            }
            if (getCurios == null) getCurios = handler.getClass().getMethod("getCurios");
            Object curiosMap = getCurios.invoke(handler);
            if (!(curiosMap instanceof Map<?, ?> map)) return 0.0;

            double total = 0.0;
            for (Object stacksHandler : map.values()) {
                if (getStacks == null) bindStackMethods(stacksHandler);
                Object itemHandler = getStacks.invoke(stacksHandler);
                int slots = (Integer) getSlots.invoke(itemHandler);
                for (int i = 0; i < slots; i++) {
                    Object stackObj = getStackInSlot.invoke(itemHandler, i);
                    if (stackObj instanceof ItemStack stack && !stack.isEmpty()) {
                        ResourceLocation id =
                                BuiltInRegistries.ITEM.getKey(stack.getItem());
                        // Each non-empty stack adds its rule bonus once, whatever its count, e.g.
                        // two matching curios worth 5 each give 10.
                        total += CapacityHelper.matchBonus(id, rules);
                    }
                }
            }
            return total;
        } catch (Throwable t) {
            // Failures return 0 without the debug log the weight totals write.
            return 0.0;
        }
    }
}
