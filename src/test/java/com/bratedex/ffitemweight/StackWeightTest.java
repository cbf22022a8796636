/*
 * Checks how a stack's weight includes the items inside it. The contents can come from the
 * CONTAINER component (shulker box, crate), from BUNDLE_CONTENTS (bundle), or from an item-handler
 * capability (backpack). The stack weight is the item's own weight plus the contents' weight times
 * a per-container multiplier. Nesting depth, a guard for a container held inside a container of
 * the same kind, and a master switch all limit the sum. box, bundle and ingots build the test
 * stacks. Tests that change Config set the values back themselves.
 */
package com.bratedex.ffitemweight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StackWeightTest {
    @TempDir
    static Path dir;
    static TestWorld world;

    @BeforeAll
    static void start() throws Exception {
        for (String id : List.of("t:ingot", "minecraft:shulker_box", "minecraft:bundle", "t:crate")) TestWorld.item(id);
        // The backpack exposes a fresh 3-slot ItemStackHandler as its item capability. This is the
        // only one of the three content routes that goes through a capability.
        Capabilities.ItemHandler.ITEM.registerForItems((stack, ctx) -> new ItemStackHandler(3), TestWorld.item("t:backpack"));
        world = new TestWorld(dir).data("t/item_weights/w.json", """
                {"weights": [{"id": "t:ingot", "weight": 2}, {"id": "minecraft:shulker_box", "weight": 3},
                 {"id": "minecraft:bundle", "weight": 0.5}, {"id": "t:backpack", "weight": 4}]}""").start();
    }

    static ItemStack box(String id, ItemStack... in) {
        ItemStack box = TestWorld.stack(id, 1);
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(in)));
        return box;
    }

    static ItemStack bundle(ItemStack... in) {
        ItemStack bundle = TestWorld.stack("minecraft:bundle", 1);
        bundle.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(List.of(in)));
        return bundle;
    }

    static ItemStack ingots(int n) {
        return TestWorld.stack("t:ingot", n);
    }

    @Test
    void carriedContainersWeighTheirContentsTimesTheirMultiplier() {
        ItemStack backpack = TestWorld.stack("t:backpack", 1);
        ((ItemStackHandler) backpack.getCapability(Capabilities.ItemHandler.ITEM)).setStackInSlot(2, ingots(3));
        for (ItemStack stack : List.of(box("minecraft:shulker_box", ingots(5)), bundle(ingots(4)), backpack)) {
            TestWorld.pickUp(world.player, stack);
        }
        // The expected sums put contents at half weight. Shulker box 3 + 10 × 0.5 = 8, bundle 0.5
        // + 8 × 0.5 = 4.5, and backpack 4 + 6 × 0.5 = 7.
        assertEquals(8.0 + 4.5 + 7.0, WeightManager.getPlayerTotalWeight(world.player));
    }

    @Test
    void firstMatchingModifierEntryWinsAndInvalidOnesAreSkipped() {
        // "oops" and "t:crate=x" are invalid and skipped. The crate matches "t:cr.*=0.25" first,
        // so "t:crate=3" is never used.
        Config.CONTAINER_CONTENT_MODIFIERS.set(List.of("oops", "t:crate=x", "t:cr.*=0.25", "t:crate=3", "t:backpack=2"));
        ItemStack backpack = TestWorld.stack("t:backpack", 1);
        ((ItemStackHandler) backpack.getCapability(Capabilities.ItemHandler.ITEM)).setStackInSlot(0, ingots(1));
        // Crate: default weight 1 + 8 × 0.25 = 3. Backpack: 4 + 2 × 2 = 8. The shulker box matches
        // no entry, so its contents count in full: 3 + 10 = 13.
        assertEquals(List.of(1.0 + 2.0, 4.0 + 4.0, 3.0 + 10.0), List.of(WeightManager.getWeight(box("t:crate", ingots(4))),
                WeightManager.getWeight(backpack), WeightManager.getWeight(box("minecraft:shulker_box", ingots(5)))));
        Config.CONTAINER_CONTENT_MODIFIERS.set(Config.CONTAINER_CONTENT_MODIFIERS.getDefault());
    }

    @Test
    void depthLimitCycleGuardAndSwitch() {
        ItemStack nested = box("minecraft:shulker_box", box("t:crate", ingots(4)), box("t:crate", ingots(4)));
        // Each crate weighs 1 + 8 = 9, and the two together count at half inside the shulker box:
        // 3 + 18 × 0.5 = 12.
        assertEquals(3.0 + (1.0 + 8.0) * 2 * 0.5, WeightManager.getWeight(nested));
        // The inner bundle adds only its own 0.5 at half weight, and its ingots are not counted:
        // 0.5 + 0.25 = 0.75.
        assertEquals(0.5 + 0.5 * 0.5, WeightManager.getWeight(bundle(bundle(ingots(4)))));
        Config.MAX_NESTED_DEPTH.set(1);
        // Depth 1 stops at the crates' own unit weight: 3 + 2 × 0.5 = 4.
        assertEquals(3.0 + 2.0 * 0.5, WeightManager.getWeight(nested));
        Config.INCLUDE_NESTED_INVENTORIES.set(false);
        // With nested inventories off, only the box's own weight 3 remains.
        assertEquals(3.0, WeightManager.getWeight(nested));
        // These values are shared by the other tests in this class, so they are put back here.
        Config.MAX_NESTED_DEPTH.set(8);
        Config.INCLUDE_NESTED_INVENTORIES.set(true);
    }
}
