/*
 * Checks the server-side weight model against a TestWorld with three bands. Level 0 has capacity
 * 100; level 1 has capacity 300, slowness and a speed penalty; level 2 has mining fatigue and
 * halved attack damage. Tests cover capacity multipliers and flat bonuses, the level formula, band
 * choice at exact thresholds, the ten-tick refresh of effects and modifiers, and the switches that
 * clear a band. Each test joins its own named player, and one listener collects every
 * EncumbranceChangedEvent into a shared list that helpers filter per player; changed config values
 * are reset after each test.
 */
package com.bratedex.ffitemweight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.bratedex.ffitemweight.api.EncumbranceChangedEvent;
import com.bratedex.ffitemweight.api.ItemWeightAPI;
import io.wispforest.accessories.api.AccessoriesCapability;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.neoforge.common.ModConfigSpec.ConfigValue;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncumbranceTest {
    @TempDir
    static Path dir;
    static TestWorld world;
    /**
     * Grows across every test in the class and is never cleared; events() filters it by player.
     */
    static final List<EncumbranceChangedEvent> EVENTS = new ArrayList<>();
    /**
     * The level events report when no band is recorded for the player, as in creative or with
     * tracking off.
     */
    static final int NONE = Integer.MIN_VALUE;

    @BeforeAll
    static void start() throws Exception {
        for (String id : List.of("t:ingot", "t:war_belt", "t:charm")) TestWorld.item(id);
        TestWorld.item("t:plate", new ArmorItem(EquipmentSlot.CHEST, 5, 2));
        TestWorld.item("t:cap", new ArmorItem(EquipmentSlot.HEAD, 100, 0.05f));
        // Ingot weighs 10, plate 20 and belt 5; band effects and attributes are given both as
        // objects and as colon-joined strings.
        world = new TestWorld(dir)
                .data("t/item_weights/w.json", json("{'weights':[{'id':'t:ingot','weight':10},{'id':'t:plate','weight':20},{'id':'t:war_belt','weight':5}]}"))
                .data("t/ffitemweight/encumbrance/light.json", json("{'level':0,'display_name':'Unburdened','capacity':100}"))
                .data("t/ffitemweight/encumbrance/heavy.json", json("{'level':1,'display_name':'Heavy','capacity':300,'effects':['minecraft:slowness:1'],"
                        + "'attributes':[{'id':'minecraft:movement_speed','operation':'add_multiplied_base','amount':-0.2}]}"))
                .data("t/ffitemweight/encumbrance/crushed.json", json("{'level':2,'effects':[{'id':'minecraft:mining_fatigue','amplifier':1}],"
                        + "'attributes':['minecraft:attack_damage:multiply_total:-0.5']}"))
                .start();
        // Registered after start, so events posted while the world started are not collected.
        NeoForge.EVENT_BUS.addListener((EncumbranceChangedEvent e) -> EVENTS.add(e));
    }

    @AfterEach
    void restore() {
        // Lists every config value these tests change; each returns to its default.
        for (ConfigValue<?> v : List.of(Config.CAPACITY_LEVEL_FORMULA, Config.CAPACITY_LEVEL_SCALING_ENABLED, Config.CAPACITY_SCALING_ENABLED,
                Config.ARMOR_CAPACITY_ENABLED, Config.ARMOR_CAPACITY_MIN_BONUS, Config.ARMOR_CAPACITY_MAX_BONUS, Config.EQUIPMENT_CAPACITY_OVERRIDES,
                Config.APPLY_INVENTORY_WEIGHTS_IN_CREATIVE, Config.ENCUMBRANCE_EFFECTS_ENABLED, Config.ENCUMBRANCE_ATTRIBUTES_ENABLED,
                Config.TRACK_PLAYER_WEIGHT)) reset(v);
    }

    static <T> void reset(ConfigValue<T> v) {
        v.set(v.getDefault());
    }

    static String json(String s) {
        // Lets the JSON be written with single quotes inside Java strings.
        return s.replace('\'', '"');
    }

    static String effects(Player p) {
        // Each effect becomes "path amplifier", joined by commas in getActiveEffects order.
        return p.getActiveEffects().stream().map(e -> BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect().value()).getPath()
                + " " + e.getAmplifier()).collect(Collectors.joining(","));
    }

    static double attribute(Player p, String id) {
        // Returns the current value, modifiers included, of a vanilla attribute given by path.
        return p.getAttribute(BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.withDefaultNamespace(id)).orElseThrow()).getValue();
    }

    static List<String> events(Player p) {
        // Compared by identity because the list is shared by every test; each entry reads
        // old>new@total.
        return EVENTS.stream().filter(e -> e.getPlayer() == p).map(e -> e.getOldLevel() + ">" + e.getNewLevel() + "@" + e.getTotalWeight()).toList();
    }

    static ItemStack enchanted(ItemStack stack, ResourceKey<Enchantment> key, int level) {
        // The enchantment is added to the given stack itself, which is then returned.
        stack.enchant(world.server.registryAccess().<Enchantment>lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key), level);
        return stack;
    }

    static MobEffectInstance effect(String id, int duration, int amplifier, boolean ambient) {
        // The last two flags make the effect visible and show its icon.
        return new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.withDefaultNamespace(id)).orElseThrow(),
                duration, amplifier, ambient, true, true);
    }

    static double bonus(String id) {
        return ItemWeightAPI.getEquipmentCapacityBonus(TestWorld.stack(id, 1));
    }

    @Test
    void capacityScalesWithLevelArmourEnchantmentsAndAccessories() {
        ServerPlayer p = world.join("Six");
        // 12 ingots weigh 120, over band 0's 100, so level 1 with next threshold 300.
        TestWorld.give(p, "t:ingot", 12);
        assertState(p, 120, 1, 0, 1, 300);
        // The plate adds 20 weight and 160 flat bonus: 100 × 1 + 160 = 260 holds 140, so level 0.
        p.setItemSlot(EquipmentSlot.CHEST, TestWorld.stack("t:plate", 1));
        assertState(p, 140, 1, 160, 0, 260);
        // Together the two enchantments lower the flat bonus from 160 to 110.
        ItemStack plate = enchanted(enchanted(TestWorld.stack("t:plate", 1), CapacityHelper.BURDEN_BEARING, 1), CapacityHelper.CRUSHING_LOAD, 2);
        p.setItemSlot(EquipmentSlot.CHEST, plate);
        assertState(p, 140, 1, 110, 0, 210);
        // At experience level 30 the multiplier is 2, and the belt adds 5 weight and 25 flat, so
        // 100 × 2 + 135 = 335.
        p.experienceLevel = 30;
        AccessoriesCapability.equip(p, TestWorld.stack("t:war_belt", 1));
        world.tick(5);
        assertState(p, 145, 2, 135, 0, 335);
    }

    static void assertState(Player p, double weight, double multiplier, double flat, int level, double next) {
        // next is where the current band ends; every case here matches capacity × multiplier +
        // flat.
        assertEquals(List.of(weight, multiplier, flat, level, next), List.of(ItemWeightAPI.getPlayerTotalWeight(p),
                ItemWeightAPI.getPlayerCapacityMultiplier(p), ItemWeightAPI.getPlayerCapacityFlatBonus(p),
                ItemWeightAPI.getPlayerEncumbranceLevel(p), WeightManager.getPlayerNextEncumbranceThreshold(p)));
    }

    @Test
    void levelFormulaEvaluatesAndFallsBackToOneOnErrors() {
        ServerPlayer p = world.join("Formula");
        p.experienceLevel = 90;
        // At experience level 90, 2*(1+60)-60/2 = 92 shows {level} read as 60, and the first
        // formula's 3 makes {level}/{maxLevel} equal 1. Malformed input, an unknown token, a zero
        // result, division by zero and a blank formula all give 1.0.
        Map.of("1 + 2 * ({level} / {maxLevel})", 3.0, "2*(1+{level})-{level}/2", 92.0, "-{level}/{maxLevel}+ +2.5", 1.5,
                "1+", 1.0, "(1+2", 1.0, "2x", 1.0, "{level}-{level}", 1.0, "1/0", 1.0, " ", 1.0).forEach((formula, expected) -> {
            Config.CAPACITY_LEVEL_FORMULA.set(formula);
            assertEquals(expected, CapacityHelper.getLevelMultiplier(p), formula);
        });
        Config.CAPACITY_LEVEL_FORMULA.set("{level}");
        // With level scaling off the multiplier is 1.0 whatever the formula.
        Config.CAPACITY_LEVEL_SCALING_ENABLED.set(false);
        assertEquals(1.0, CapacityHelper.getLevelMultiplier(p));
    }

    @Test
    void armourBonusIsBoundedAndOverridesTakePrecedence() {
        ItemStack charm = TestWorld.stack("t:charm", 1);
        // The charm is not an ArmorItem, yet its armor modifiers count: its bonus is 50 and it
        // qualifies as capacity equipment, unlike the ingot.
        charm.set(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(List.of(
                new ItemAttributeModifiers.Entry(Attributes.ARMOR, new AttributeModifier(ResourceLocation.parse("t:a"), 10, Operation.ADD_VALUE)),
                new ItemAttributeModifiers.Entry(Attributes.ARMOR, new AttributeModifier(ResourceLocation.parse("t:b"), 90, Operation.ADD_MULTIPLIED_BASE)))));
        assertEquals(List.of(160.0, 50.0, true, false), List.of(bonus("t:plate"), ItemWeightAPI.getEquipmentCapacityBonus(charm),
                ItemWeightAPI.isCapacityEquipment(charm), ItemWeightAPI.isCapacityEquipment(TestWorld.stack("t:ingot", 1))));
        // Raising the maximum lets the cap reach 1205; max 50 with min 30 gives the plate 100 and
        // the cap 80.
        Config.ARMOR_CAPACITY_MAX_BONUS.set(10000.0);
        assertEquals(1205, bonus("t:cap"));
        Config.ARMOR_CAPACITY_MAX_BONUS.set(50.0);
        Config.ARMOR_CAPACITY_MIN_BONUS.set(30.0);
        assertEquals(List.of(100.0, 80.0), List.of(bonus("t:plate"), bonus("t:cap")));
        // Overrides replace the computed bonus and make even the ingot capacity equipment.
        Config.EQUIPMENT_CAPACITY_OVERRIDES.set(List.of("t:plate=7", "t:ingot=3"));
        assertEquals(List.of(7.0, 3.0, true), List.of(bonus("t:plate"), bonus("t:ingot"),
                ItemWeightAPI.isCapacityEquipment(TestWorld.stack("t:ingot", 1))));
        // Turning off armor capacity or capacity scaling leaves the plate with no bonus.
        Config.ARMOR_CAPACITY_ENABLED.set(false);
        assertEquals(0, bonus("t:plate"));
        reset(Config.ARMOR_CAPACITY_ENABLED);
        Config.CAPACITY_SCALING_ENABLED.set(false);
        assertEquals(0, bonus("t:plate"));
    }

    @Test
    void bandIsTheFirstWhoseScaledCapacityHoldsTheWeight() {
        // Capacities are inclusive: exactly 100 stays in band 0, and 100.001 moves up. The next
        // threshold is the current band's capacity, NaN in the last band; a null player means
        // unscaled capacities.
        List<Double> weights = List.of(0.0, 100.0, 100.001, 300.0, 300.001);
        assertEquals(List.of(0, 0, 1, 1, 2), weights.stream().map(w -> ItemWeightAPI.getEncumbranceCategory(w).level()).toList());
        assertEquals(List.of(100.0, 100.0, 300.0, 300.0, Double.NaN), weights.stream().map(w -> EncumbranceManager.nextThreshold(w, null)).toList());
        ServerPlayer p = world.join("Edge");
        // At experience level 60 the capacities triple: 300 still fits band 0, and band 1 ends at
        // 900.
        p.experienceLevel = 60;
        assertEquals(List.of(0, 1, 900.0), List.of(ItemWeightAPI.getEncumbranceCategory(300, p).level(),
                ItemWeightAPI.getEncumbranceCategory(300.001, p).level(), EncumbranceManager.nextThreshold(300.001, p)));
        // With scaling off the player's level is ignored, and 300.001 lands in the last band.
        Config.CAPACITY_SCALING_ENABLED.set(false);
        assertEquals(List.of(2, Double.NaN), List.of(ItemWeightAPI.getEncumbranceCategory(300.001, p).level(),
                EncumbranceManager.nextThreshold(300.001, p)));
    }

    @Test
    void bandEffectsAndModifiersFollowTheWeightEveryTenTicks() {
        ServerPlayer p = world.join("Seven");
        // 150 is over 100, so band 1; nothing is applied for nine ticks, and the tenth applies it.
        TestWorld.give(p, "t:ingot", 15);
        world.tick(9);
        assertEquals("", effects(p));
        world.tick(1);
        // Movement speed 0.1 with −0.2 of base gives 0.1 + 0.1 × −0.2 = 0.08.
        assertEquals(List.of("slowness 1", 0.08, 1.0), List.of(effects(p), attribute(p, "movement_speed"), attribute(p, "attack_damage")));
        TestWorld.give(p, "t:ingot", 20);
        // 350 is over 300, so band 2: slowness and the speed penalty go, mining fatigue comes, and
        // attack damage drops from 1.0 to 0.5.
        world.tick(10);
        assertEquals(List.of("mining_fatigue 1", 0.1, 0.5), List.of(effects(p), attribute(p, "movement_speed"), attribute(p, "attack_damage")));
        p.getInventory().items.set(0, ItemStack.EMPTY);
        p.getInventory().items.set(1, ItemStack.EMPTY);
        // The slots are emptied directly, and the close event makes the new total of 0 count.
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(p, new InventoryMenu(p.getInventory())));
        // Effects added here, even a matching mining fatigue, are not removed when the band drops
        // to 0.
        p.addEffect(effect("mining_fatigue", 600, 1, true));
        p.addEffect(effect("slowness", 60, 3, false));
        world.tick(10);
        assertEquals(List.of("mining_fatigue 1,slowness 3", 0.1, 1.0), List.of(effects(p), attribute(p, "movement_speed"), attribute(p, "attack_damage")));
        // No event is posted for the first band recorded after joining, so the log starts with the
        // move to band 2.
        assertEquals(List.of("1>2@350.0", "2>0@0.0"), events(p));
    }

    @Test
    void creativeAndDisabledSwitchesClearTheBand() {
        ServerPlayer p = world.join("Switches");
        TestWorld.give(p, "t:ingot", 15);
        world.tick(10);
        // Creative clears the band on the next tick: no effects, base speed, and a total and level
        // of 0.
        p.getAbilities().instabuild = true;
        world.tick(1);
        assertEquals(List.of("", 0.1, 0.0, 0), List.of(effects(p), attribute(p, "movement_speed"),
                ItemWeightAPI.getPlayerTotalWeight(p), ItemWeightAPI.getPlayerEncumbranceLevel(p)));
        // Applying weights in creative brings band 1 back after nine more ticks.
        Config.APPLY_INVENTORY_WEIGHTS_IN_CREATIVE.set(true);
        world.tick(9);
        assertEquals(List.of("slowness 1", 0.08), List.of(effects(p), attribute(p, "movement_speed")));
        // Turning effects off removes them while the speed modifier stays; turning attributes off
        // removes that too.
        Config.ENCUMBRANCE_EFFECTS_ENABLED.set(false);
        world.tick(10);
        assertEquals(List.of("", 0.08), List.of(effects(p), attribute(p, "movement_speed")));
        Config.ENCUMBRANCE_ATTRIBUTES_ENABLED.set(false);
        world.tick(10);
        assertEquals(0.1, attribute(p, "movement_speed"));
        reset(Config.ENCUMBRANCE_EFFECTS_ENABLED);
        reset(Config.ENCUMBRANCE_ATTRIBUTES_ENABLED);
        world.tick(10);
        // Tracking off clears the band again.
        Config.TRACK_PLAYER_WEIGHT.set(false);
        world.tick(10);
        assertEquals(List.of("", 0.1), List.of(effects(p), attribute(p, "movement_speed")));
        // Clearing reports NONE, and a move from NONE back to band 1 does post an event, unlike
        // the first recording after joining.
        assertEquals(List.of("1>" + NONE + "@0.0", NONE + ">1@150.0", "1>" + NONE + "@0.0"), events(p));
    }

    @Test
    void logoutForgetsTheRecordedBand() {
        ServerPlayer p = world.join("Leaver");
        TestWorld.give(p, "t:ingot", 15);
        world.tick(10);
        // Leaving forgets the recorded band, so after rejoining the band counts as a first
        // recording: effects apply, but no event is posted.
        world.server.getPlayerList().remove(p);
        TestWorld.give(p, "t:ingot", 20);
        world.server.getPlayerList().placeNewPlayer(p);
        world.tick(10);
        assertEquals(List.of("mining_fatigue 1", List.of()), List.of(effects(p), events(p)));
    }

    @Test
    void apiAnswersNameAndNumberLookupsFromTheSameState() {
        ServerPlayer p = world.join("Api");
        TestWorld.give(p, "t:ingot", 15);
        // Answers come straight from the inventory, without waiting for a tick.
        assertEquals("Heavy", ItemWeightAPI.getPlayerEncumbranceName(p));
        // The level-1 band's file id and the level as text both match; a higher level or an
        // unknown name gives false.
        assertEquals(List.of(true, true, false, false, false), Stream.of("heavy", "1", "2", "crushed", "nope")
                .map(n -> ItemWeightAPI.isPlayerEncumbranceAtLeast(p, n)).toList());
        // isPlayerOverCategory takes the band file's id, "light", not its display name.
        assertEquals(List.of(true, false, true, false), List.of(ItemWeightAPI.isPlayerOverLevel(p, 0), ItemWeightAPI.isPlayerOverLevel(p, 1),
                ItemWeightAPI.isPlayerOverCategory(p, "light"), ItemWeightAPI.isPlayerOverCategory(p, "unburdened2")));
        // At level 60 band 0 holds up to 300, so 150 is Unburdened again.
        p.experienceLevel = 60;
        world.tick(5);
        assertEquals(List.of("Unburdened", false), List.of(ItemWeightAPI.getPlayerEncumbranceName(p), ItemWeightAPI.isPlayerOverLevel(p, 0)));
    }
}
