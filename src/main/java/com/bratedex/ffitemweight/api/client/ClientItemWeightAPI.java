package com.bratedex.ffitemweight.api.client;

import com.bratedex.ffitemweight.EncumbranceManager;
import com.bratedex.ffitemweight.api.EncumbranceLevel;
import com.bratedex.ffitemweight.api.ItemWeightAPI;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only convenience helpers for the local player
 */
@OnlyIn(Dist.CLIENT)
public final class ClientItemWeightAPI {

    private ClientItemWeightAPI() {}

    /**
     * mc.player is null while no world is loaded. Every helper below checks for that before
     * delegating.
     */
    private static Player localPlayer() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player;
    }

    public static double getUnitWeight(Item item) { return ItemWeightAPI.getUnitWeight(item); }

    public static double getWeight(ItemStack stack) { return ItemWeightAPI.getWeight(stack); }

    public static double getLocalPlayerTotalWeight() {
        Player p = localPlayer();
        return p == null ? 0.0 : ItemWeightAPI.getPlayerTotalWeight(p);
    }

    public static EncumbranceLevel getLocalPlayerEncumbrance() {
        Player p = localPlayer();
        // With no local player this gives the same unknown band the server facade uses for a null
        // player, never null.
        return p == null ? EncumbranceManager.unknown() : ItemWeightAPI.getPlayerEncumbrance(p);
    }

    /** Current encumbrance severity level for the local player. */
    public static int getLocalPlayerEncumbranceLevel() {
        // With no local player this is the unknown band's level.
        return getLocalPlayerEncumbrance().level();
    }

    /** Encumbrance display name for the local player's current band. */
    public static String getLocalPlayerEncumbranceName() {
        return getLocalPlayerEncumbrance().displayName();
    }

    public static boolean isLocalPlayerEncumbranceAtLeast(int level) {
        Player p = localPlayer();
        // With no local player this is always false.
        return p != null && ItemWeightAPI.isPlayerEncumbranceAtLeast(p, level);
    }

    /** Legacy compatibility: accepts a numeric level string or an exact display name. */
    public static boolean isLocalPlayerEncumbranceAtLeast(String categoryName) {
        Player p = localPlayer();
        return p != null && ItemWeightAPI.isPlayerEncumbranceAtLeast(p, categoryName);
    }

    /** Total flat capacity bonus currently granted to the local player. */
    public static double getLocalPlayerCapacityFlatBonus() {
        Player p = localPlayer();
        return p == null ? 0.0 : ItemWeightAPI.getPlayerCapacityFlatBonus(p);
    }

    /** Total capacity multiplier currently granted to the local player. */
    public static double getLocalPlayerCapacityMultiplier() {
        Player p = localPlayer();
        // The fallbacks 1.0 here and 0.0 above are neutral values that leave a scaled threshold
        // unchanged.
        return p == null ? 1.0 : ItemWeightAPI.getPlayerCapacityMultiplier(p);
    }
}
