/*
 * Drives the mod's client display through the events the game posts and checks what comes out:
 * tooltip lines with their colors, HUD icon and text draw calls, inventory slot highlight fills,
 * cached-weight invalidation on screen close, the client API and the config screen factory. One
 * TestWorld is started for the whole class with fixed item weights and two bands. Band 0 has
 * capacity 20 and an icon; band 1 has shake 2 and no icon. Each test sets config values and
 * carried stacks, posts an event, then compares recorded GuiGraphics calls or tooltip strings.
 * reset restores every config value and player setting after each test, so tests do not depend on
 * order.
 */
package com.bratedex.ffitemweight;

import static com.bratedex.ffitemweight.Config.HudLabelPosition.*;
import static com.bratedex.ffitemweight.Config.HudLabelStyle.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.bratedex.ffitemweight.api.client.ClientItemWeightAPI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphics.Call;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientDisplayTest {
    static final Minecraft MC = Minecraft.getInstance();
    @TempDir
    static Path dir;
    static TestWorld world;
    /**
     * Log output captured while the world started; the last test searches it for the mod's
     * load-time detection messages.
     */
    static String log;

    @BeforeAll
    static void start() throws Throwable {
        // Items must be registered before the world starts; elytra and the propeller id are
        // registered as plain items.
        for (String id : List.of("test:ingot", "test:feather", "minecraft:elytra", "createaeronautics:propeller")) TestWorld.item(id);
        TestWorld.item("test:plate", new ArmorItem(EquipmentSlot.CHEST, 5, 0));
        // Weights are ingot 5, feather 0.5 and plate 2. Band 0 holds up to 20 and has an icon and
        // color; band 1 has no capacity, color or icon, only shake 2.
        log = TestWorld.log(() -> world = new TestWorld(dir)
                .data("t/item_weights/w.json", "{\"weights\": [{\"id\": \"test:ingot\", \"weight\": 5},"
                        + " {\"id\": \"test:feather\", \"weight\": 0.5}, {\"id\": \"test:plate\", \"weight\": 2}]}")
                .data("t/ffitemweight/encumbrance/a.json", "{\"level\": 0, \"display_name\": \"Carrying\", \"color\": \"#55FF55\","
                        + " \"capacity\": 20, \"icon\": \"test:textures/gui/light.png\"}")
                .data("t/ffitemweight/encumbrance/b.json", "{\"level\": 1, \"display_name\": \"Overloaded\", \"shake\": 2}")
                .start());
    }

    @AfterEach
    @SuppressWarnings({"rawtypes", "unchecked"})
    void reset() {
        // Values differ in type, hence the raw ConfigValue; every value in both the client and
        // server spec returns to its default.
        for (ModConfigSpec spec : List.of(Config.CLIENT_SPEC, Config.SERVER_SPEC)) {
            for (ModConfigSpec.ConfigValue v : spec.getValues()) v.set(v.getDefault());
        }
        MC.options.hideGui = false;
        // MC.player is restored because one test sets it to null; creative, chest armor and
        // carried stacks are cleared too.
        MC.player = world.player;
        world.player.getAbilities().instabuild = false;
        world.player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        carry();
    }

    static void carry(ItemStack... stacks) {
        // Only the main inventory list is replaced, and stacks go into slots 0, 1 and on in
        // argument order.
        world.player.getInventory().items.replaceAll(s -> ItemStack.EMPTY);
        for (int i = 0; i < stacks.length; i++) world.player.getInventory().items.set(i, stacks[i]);
        // The inventory is changed directly with no event, so the cached total is dropped here;
        // otherwise the next read could return the old total, as the screen-close test shows.
        WeightManager.invalidatePlayerCache(world.player);
    }

    static ItemStack ingots(int n) {
        return TestWorld.stack("test:ingot", n);
    }

    static List<String> tooltip(String id, boolean shift) {
        List<Component> lines = new ArrayList<>();
        Screen.setShiftDown(shift);
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(TestWorld.stack(id, 1), world.player, lines));
        Screen.setShiftDown(false);
        // Each line becomes its text, its color as six hex digits, and the first sibling's color
        // when it has siblings. So "Weight: 5.00 AAAAAA CCCCCC" is a line colored AAAAAA whose
        // first sibling is CCCCCC.
        return lines.stream().map(c -> c.getString() + String.format(" %06X", c.getStyle().getColor().getValue())
                + (c.getSiblings().isEmpty() ? "" : String.format(" %06X", c.getSiblings().get(0).getStyle().getColor().getValue()))).toList();
    }

    static List<Call> hud() {
        GuiGraphics g = new GuiGraphics();
        // Only the post-render event is posted, so the list holds exactly what its listeners drew.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g));
        return g.calls();
    }

    static List<Call> screen() {
        // A new inventory screen is opened on each call, so slot positions are those of the player
        // inventory.
        MC.setScreen(new InventoryScreen(world.player));
        GuiGraphics g = new GuiGraphics();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(MC.screen, g));
        return g.calls();
    }

    static Call text(String s, int x, int y, int color) {
        // Width strips a trailing " [style]" marker and counts 6 pixels a character, 7 when bold;
        // height is 9. "Carrying" is 8 × 6 = 48 wide and "Carrying [bold]" is 8 × 7 = 56.
        int w = s.replaceAll(" \\[.*]", "").length() * (s.endsWith("[bold]") ? 7 : 6);
        return new Call("text", s, x, y, x + w, y + 9, color);
    }

    static Call fill(int x, int y, int x2, int y2, int color) {
        return new Call("fill", "", x, y, x2, y2, color);
    }

    @Test
    void tooltipShowsCategoryOrShiftWeightAndCapacityBonus() {
        // Without shift the ingot shows only its category; with shift a weight line replaces it.
        // The plate and elytra also get a capacity bonus line after the category.
        assertEquals(List.of("Light CCCCCC"), tooltip("test:ingot", false));
        assertEquals(List.of("Weight: 5.00 AAAAAA CCCCCC"), tooltip("test:ingot", true));
        assertEquals(List.of("Ultralight AAAAAA", "+100.0 Carry Capacity 88CC88"), tooltip("test:plate", false));
        assertEquals(List.of("Featherweight 888888", "+500.0 Carry Capacity 88CC88"), tooltip("minecraft:elytra", false));
    }

    @Test
    void tooltipFormatFallbackAndNonPositiveBonus() {
        // "%.1f kg" is used as given. "Weight %d" cannot format a decimal weight, so the line
        // falls back to the default two-decimal text instead of failing. With the category no
        // longer always shown, only the weight line remains.
        Config.SHOW_WEIGHT_IN_TOOLTIP.set(true);
        Config.PRECISE_WEIGHT_FORMAT.set("%.1f kg");
        assertEquals(List.of("Light CCCCCC", "Weight: 5.0 kg AAAAAA CCCCCC"), tooltip("test:ingot", false));
        Config.SHOW_CATEGORY_ALWAYS.set(false);
        Config.PRECISE_WEIGHT_FORMAT.set("Weight %d");
        assertEquals(List.of("Weight: 5.00 AAAAAA CCCCCC"), tooltip("test:ingot", false));
        // A negative override leaves no capacity line, and the weight line's sibling color becomes
        // AAAAAA instead of CCCCCC.
        Config.EQUIPMENT_CAPACITY_OVERRIDES.set(List.of("test:plate=-3"));
        assertEquals(List.of("Weight: 2.00 AAAAAA AAAAAA"), tooltip("test:plate", false));
    }

    @Test
    void hudDrawsBandIconAtAnchorWithShakeUnlessHidden() {
        // Two ingots weigh 10, within band 0's capacity of 20, so band 0's icon is drawn at the
        // default anchor.
        carry(ingots(2));
        List<Call> icon = List.of(new Call("blit", "test:textures/gui/light.png (missing)", 100, 200, 116, 216, -1));
        assertEquals(icon, hud());
        // hideGui and creative mode each suppress the HUD; creative stops suppressing it once
        // inventory weights apply in creative.
        MC.options.hideGui = true;
        assertEquals(List.of(), hud());
        MC.options.hideGui = false;
        world.player.getAbilities().instabuild = true;
        assertEquals(List.of(), hud());
        Config.APPLY_INVENTORY_WEIGHTS_IN_CREATIVE.set(true);
        assertEquals(icon, hud());
        Config.HUD_ANCHOR_H.set(Config.HudAnchorH.RIGHT);
        Config.HUD_ANCHOR_V.set(Config.HudAnchorV.MIDDLE);
        Config.HUD_OFFSET_X.set(-5);
        Config.HUD_OFFSET_Y.set(3);
        // Five ingots weigh 25, over 20, so band 1 is chosen; it has no icon, so the default
        // unencumbered texture is drawn.
        carry(ingots(5));
        world.tick(2);
        String fallback = "ffitemweight:textures/gui/encumbrance/unencumbered.png";
        assertEquals(List.of(new Call("blit", fallback, 408, 114, 424, 130, -1)), hud());
        // With shake off the icon sits at 406,115, so the 408,114 draw above is that spot moved by
        // band 1's shake.
        Config.HUD_SHAKE_INTENSITY.set(0.0);
        assertEquals(List.of(new Call("blit", fallback, 406, 115, 422, 131, -1)), hud());
    }

    @Test
    void hudLabelPositionsAndStyles() {
        carry(ingots(2));
        Config.HUD_SHOW_WEIGHT.set(true);
        Config.HUD_SHOW_LABEL.set(true);
        // "10.0" is 4 × 6 = 24 pixels wide.
        Call weight = text("10.0", 48, 209, 0xFFCCCCCC);
        // Index 0 is the icon, so the label and weight follow at 1 and 2.
        assertEquals(List.of(text("Carrying", 48, 199, 0xFF55FF55), weight), hud().subList(1, 3));
        Config.HUD_LABEL_STYLE.set(BOLD);
        // The bold label is 56 wide and starts 8 further left, so its right edge stays at 96, like
        // the normal 48-wide label starting at 48.
        assertEquals(text("Carrying [bold]", 40, 199, 0xFF55FF55), hud().get(1));
        Config.HUD_LABEL_STYLE.set(UNDERLINE);
        assertEquals(text("Carrying [underlined]", 48, 199, 0xFF55FF55), hud().get(1));
        Config.HUD_LABEL_STYLE.set(OUTLINE);
        // Outline draws four black copies one pixel left, right, up and down, then the colored
        // label, all before the weight text.
        assertEquals(List.of(text("Carrying", 47, 199, 0xFF000000), text("Carrying", 49, 199, 0xFF000000),
                text("Carrying", 48, 198, 0xFF000000), text("Carrying", 48, 200, 0xFF000000),
                text("Carrying", 48, 199, 0xFF55FF55), weight), hud().subList(1, 7));
        Config.HUD_LABEL_STYLE.set(NORMAL);
        Config.HUD_LABEL_OFFSET_X.set(3);
        Config.HUD_LABEL_OFFSET_Y.set(-2);
        // Label offsets of +3 and −2 apply in every position, and the expected x,y pairs include
        // them.
        Map<Config.HudLabelPosition, String> at = Map.of(RIGHT, "123,197", ABOVE, "87,175", BELOW, "87,218");
        at.forEach((pos, xy) -> {
            Config.HUD_LABEL_POSITION.set(pos);
            assertEquals(xy, hud().get(1).x() + "," + hud().get(1).y(), pos.name());
        });
        Config.HUD_LABEL_STYLE.set(NONE);
        Config.HUD_SHOW_LABEL.set(false);
        Config.HUD_LABEL_POSITION.set(LEFT);
        // With the label hidden, the weight text alone is placed at 75,201.
        assertEquals(List.of(text("10.0", 75, 201, 0xFFCCCCCC)), hud().subList(1, 2));
    }

    @Test
    void hudThresholdOnlyBeforeLastBandAndRoundedSignedBonus() {
        Config.HUD_SHOW_WEIGHT.set(true);
        Config.HUD_SHOW_WEIGHT_UNTIL_NEXT.set(true);
        Config.HUD_LABEL_POSITION.set(RIGHT);
        carry(ingots(2));
        // Inside band 0 the next threshold of 20 follows the total; at 25 the player is in the
        // last band and only the total is shown.
        assertEquals(List.of(text("10.0 /20.0", 120, 203, 0xFFCCCCCC)), hud().subList(1, 2));
        carry(ingots(5));
        assertEquals(List.of(text("25.0", 120, 203, 0xFFCCCCCC)), hud().subList(1, 2));
        Config.HUD_SHOW_WEIGHT_UNTIL_NEXT.set(false);
        // The plate adds 2, giving a total of 12, and its override supplies the bonus drawn after
        // the weight.
        world.player.setItemSlot(EquipmentSlot.CHEST, TestWorld.stack("test:plate", 1));
        // Bonuses are drawn rounded and signed: 2.5 shows +3 and −2.5 shows −2, each in its own
        // color. −0.5 and 0.04 draw nothing, as both round to zero.
        Map<String, List<Call>> bonus = Map.of("2.5", List.of(text("(+3)", 150, 203, 0xFF55FF55)),
                "-2.5", List.of(text("(-2)", 150, 203, 0xFFFF5555)), "-0.5", List.of(), "0.04", List.of());
        bonus.forEach((value, cap) -> {
            Config.EQUIPMENT_CAPACITY_OVERRIDES.set(List.of("test:plate=" + value));
            carry(ingots(2));
            List<Call> calls = hud();
            assertEquals(text("12.0", 120, 203, 0xFFCCCCCC), calls.get(1));
            assertEquals(cap, calls.subList(2, calls.size()), value);
        });
    }

    @Test
    void slotHighlightBackgroundOrOutlineAboveMinimumWeight() {
        carry(ingots(2), TestWorld.stack("test:feather", 1));
        // Each occupied slot gets a 16 × 16 fill in its weight color with the default alpha 0x64;
        // the feather sits in the next slot, at x 151.
        assertEquals(List.of(fill(133, 179, 149, 195, 0x64CCCCCC), fill(151, 179, 167, 195, 0x64888888)), screen());
        Config.SLOT_BACKGROUND_OPACITY.set(255);
        // Opacity 255 raises alpha to FF, and a minimum of 10 drops the feather, while the ingot
        // stack weighing exactly 10 stays, so the minimum is inclusive.
        Config.SLOT_OUTLINE_MIN_WEIGHT.set(10.0);
        assertEquals(List.of(fill(133, 179, 149, 195, 0xFFCCCCCC)), screen());
        Config.SLOT_HIGHLIGHT_MODE.set(Config.SlotHighlightMode.OUTLINE);
        Config.SLOT_OUTLINE_THICKNESS.set(2);
        int c = 0xFFCCCCCC;
        // Outline mode draws top, bottom, left and right strips, each 2 pixels thick.
        assertEquals(List.of(fill(133, 179, 149, 181, c), fill(133, 193, 149, 195, c), fill(133, 179, 135, 195, c),
                fill(147, 179, 149, 195, c)), screen());
        Config.SLOT_HIGHLIGHT_MODE.set(Config.SlotHighlightMode.OFF);
        assertEquals(List.of(), screen());
    }

    @Test
    void closingAContainerScreenInvalidatesTheCachedWeight() {
        carry(ingots(1));
        assertEquals(5.0, ClientItemWeightAPI.getLocalPlayerTotalWeight());
        ModContainer mod = ModLoader.getContainer("ffitemweight").orElseThrow();
        // Closing a non-container screen after slot 0 changes to 3 ingots leaves the cached 5.
        MC.setScreen(new ConfigurationScreen(mod, null));
        world.player.getInventory().items.set(0, ingots(3));
        MC.setScreen(null);
        assertEquals(5.0, ClientItemWeightAPI.getLocalPlayerTotalWeight());
        // Closing the inventory screen drops the cache, so the 3 ingots now read as 15.
        MC.setScreen(new InventoryScreen(world.player));
        MC.setScreen(null);
        assertEquals(15.0, ClientItemWeightAPI.getLocalPlayerTotalWeight());
    }

    @Test
    void clientApiAnswersForTheLocalPlayer() {
        carry(ingots(5));
        assertEquals(25.0, ClientItemWeightAPI.getLocalPlayerTotalWeight());
        assertEquals("Overloaded", ClientItemWeightAPI.getLocalPlayerEncumbranceName());
        assertTrue(ClientItemWeightAPI.isLocalPlayerEncumbranceAtLeast(1));
        // With no local player the client API answers 0, "Unknown", and false even for level 0.
        MC.player = null;
        assertEquals(0.0, ClientItemWeightAPI.getLocalPlayerTotalWeight());
        assertEquals("Unknown", ClientItemWeightAPI.getLocalPlayerEncumbranceName());
        assertFalse(ClientItemWeightAPI.isLocalPlayerEncumbranceAtLeast(0));
    }

    @Test
    void configScreenExtensionEmiPluginAndCreateDetectionAtLoad() {
        ModContainer mod = ModLoader.getContainer("ffitemweight").orElseThrow();
        Screen parent = new InventoryScreen(world.player);
        Screen screen = mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, parent);
        // The factory builds a ConfigurationScreen that keeps the parent it was given.
        assertSame(parent, assertInstanceOf(ConfigurationScreen.class, screen).getParent());
        assertTrue(log.contains("EMI detected"), log);
        assertTrue(log.contains("Create Aeronautics detected"), log);
    }
}
