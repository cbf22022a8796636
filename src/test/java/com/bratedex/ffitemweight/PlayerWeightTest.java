/*
 * Checks how a player's total weight is summed from inventory, armour, offhand and the Accessories
 * and Curios slots, and when the cached total is refreshed. One TestWorld with a datapack of five
 * item weights is started for the whole class. Each test joins its own player, so totals cached
 * for one player don't carry into another test. total reads whatever the cache holds, while fresh
 * invalidates the cache first and forces a full re-sum.
 */
package com.bratedex.ffitemweight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import com.bratedex.ffitemweight.api.ItemWeightAPI;
import io.wispforest.accessories.api.AccessoriesCapability;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;
import top.theillusivec4.curios.api.CuriosApi;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerWeightTest {
    @TempDir
    static Path dir;
    static TestWorld world;

    @BeforeAll
    static void start() throws Exception {
        for (String id : List.of("t:ingot", "t:shield", "t:belt", "t:ring")) TestWorld.item(id);
        TestWorld.item("t:plate", new ArmorItem(EquipmentSlot.CHEST, 5, 0));
        // Weights are ingot 2, plate 10, shield 6, belt 3 and ring 1. Single quotes are swapped
        // for double quotes to make valid JSON.
        world = new TestWorld(dir).data("t/item_weights/w.json", ("{'weights':[{'id':'t:ingot','weight':2},{'id':'t:plate','weight':10},"
                + "{'id':'t:shield','weight':6},{'id':'t:belt','weight':3},{'id':'t:ring','weight':1}]}").replace('\'', '"')).start();
    }

    @AfterEach
    void restore() {
        // Config values are static and shared by every test, so each switch a test flips is put
        // back to its default here.
        List.of(Config.INCLUDE_ARMOR_IN_PLAYER_WEIGHT, Config.INCLUDE_OFFHAND_IN_PLAYER_WEIGHT, Config.INCLUDE_ACCESSORIES,
                Config.INCLUDE_CURIOS, Config.APPLY_INVENTORY_WEIGHTS_IN_CREATIVE, Config.TRACK_PLAYER_WEIGHT).forEach(v -> v.set(v.getDefault()));
        Config.ACCESSORY_CAPACITY_BONUSES.set(Config.ACCESSORY_CAPACITY_BONUSES.getDefault());
    }

    static double total(Player p) {
        return ItemWeightAPI.getPlayerTotalWeight(p);
    }

    static double fresh(Player p) {
        ItemWeightAPI.invalidatePlayerCache(p);
        return total(p);
    }

    @Test
    void totalFollowsInventoryArmourOffhandAndAccessoriesThroughTheFiveTickCache() {
        ServerPlayer p = world.join("Five");
        assertEquals(0, total(p));
        ItemStack ingots = TestWorld.give(p, "t:ingot", 5);
        // The pickup event updates the total at once: 5 ingots × 2 = 10.
        assertEquals(10, total(p));
        p.setItemSlot(EquipmentSlot.CHEST, TestWorld.stack("t:plate", 1));
        p.setItemSlot(EquipmentSlot.OFFHAND, TestWorld.stack("t:shield", 1));
        // Equipment changes show up without invalidation: 10 + plate 10 + shield 6 = 26.
        assertEquals(26, total(p));
        AccessoriesCapability.equip(p, TestWorld.stack("t:belt", 1));
        CuriosApi.equip(p, "ring", TestWorld.stack("t:ring", 1));
        // Accessory and Curios equips fire no update, so they appear only after five ticks. After
        // 4 ticks the total is still 26, and on the fifth tick it becomes 26 + belt 3 + ring 1 =
        // 29.
        world.tick(4);
        assertEquals(26, total(p));
        world.tick(1);
        assertEquals(29, total(p));

        // Writing the slot directly fires no event, so the cached 29 stays.
        p.getInventory().items.set(0, ItemStack.EMPTY);
        assertEquals(29, total(p));
        NeoForge.EVENT_BUS.post(new PlayerDestroyItemEvent(p, ingots));
        // The destroy event triggers a re-sum without the 5 ingots: 29 - 10 = 19.
        assertEquals(19, total(p));
        p.getInventory().items.set(0, TestWorld.stack("t:ingot", 1));
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(p, new InventoryMenu(p.getInventory())));
        // Closing a container re-sums with the single ingot now in slot 0: 19 + 2 = 21.
        assertEquals(21, total(p));
        p.getInventory().items.set(0, TestWorld.stack("t:ingot", 2));
        world.server.getPlayerList().remove(p);
        // Removing the player from the list re-sums again, now with 2 ingots: 19 + 4 = 23.
        assertEquals(23, total(p));
    }

    @Test
    void armourOffhandCreativeAndTrackingSwitches() {
        ServerPlayer p = world.join("Switches");
        TestWorld.give(p, "t:ingot", 5);
        p.setItemSlot(EquipmentSlot.CHEST, TestWorld.stack("t:plate", 1));
        p.setItemSlot(EquipmentSlot.OFFHAND, TestWorld.stack("t:shield", 1));
        Config.INCLUDE_ARMOR_IN_PLAYER_WEIGHT.set(false);
        // Each switch is followed by fresh, so the change is read at once. Without armour the
        // total is 26 - 10 = 16, and without offhand it is 16 - 6 = 10. Creative mode (instabuild)
        // gives 0 until inventory weights are allowed in creative, which brings back 10. Turning
        // tracking off gives 0 again.
        assertEquals(16, fresh(p));
        Config.INCLUDE_OFFHAND_IN_PLAYER_WEIGHT.set(false);
        assertEquals(10, fresh(p));
        p.getAbilities().instabuild = true;
        assertEquals(0, fresh(p));
        Config.APPLY_INVENTORY_WEIGHTS_IN_CREATIVE.set(true);
        assertEquals(10, fresh(p));
        Config.TRACK_PLAYER_WEIGHT.set(false);
        assertEquals(0, fresh(p));
    }

    @Test
    void curiosCountOnlyWhenAccessoriesAreLeftOut() {
        ServerPlayer p = world.join("Slots");
        AccessoriesCapability.equip(p, TestWorld.stack("t:belt", 1));
        CuriosApi.equip(p, "ring", TestWorld.stack("t:ring", 1));
        // The "oops" entry can't be parsed and is skipped. While Accessories are included, only
        // the belt counts (weight 3), and Curios are left out. The belt matches only ".*=100", so
        // the bonus is 100.
        Config.ACCESSORY_CAPACITY_BONUSES.set(List.of("t:ring=oops", "t:ring=4", ".*=100"));
        assertEquals(List.of(3.0, 100.0), List.of(fresh(p), ItemWeightAPI.getPlayerCapacityFlatBonus(p)));
        Config.INCLUDE_ACCESSORIES.set(false);
        // With Accessories left out, the Curios ring counts instead: weight 1, and bonus 4 from
        // its first valid matching entry "t:ring=4", which comes before ".*".
        assertEquals(List.of(1.0, 4.0), List.of(fresh(p), ItemWeightAPI.getPlayerCapacityFlatBonus(p)));
        Config.INCLUDE_CURIOS.set(false);
        assertEquals(List.of(0.0, 0.0), List.of(fresh(p), ItemWeightAPI.getPlayerCapacityFlatBonus(p)));
    }
}
