/*
 * Builds a datapack with exact, regex and forced base weights, one encumbrance level and 17
 * recipes, then starts the server once and captures its log. Tests check the derived weight table
 * and its audit log, along with the settings that control recipe derivation. They also cover
 * reload and client sync, the two payload codecs, and the /ffitemweight commands. reset restores
 * the recipe config after each test and runs /reload, so every test starts from the same table.
 * The starting-event listener runs the defaults command before any weights exist.
 */
package com.bratedex.ffitemweight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bratedex.ffitemweight.api.EncumbranceLevel;
import com.bratedex.ffitemweight.network.EncumbranceSyncPayload;
import com.bratedex.ffitemweight.network.WeightSyncPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WeightTableTest {
    @TempDir
    static Path dir;
    static TestWorld world;
    static String startLog;
    static List<String> early = new ArrayList<>();
    static List<? extends String> mods;

    @BeforeAll
    static void start() throws Throwable {
        // Most of these ids have no base entry or recipe. Together with the 25 fillers they make
        // up most of the fallback count.
        for (String id : ("t:ingot t:block t:anvil t:oak_log t:birch_log t:spruce_log t:feather t:plate t:rod minecraft:bucket"
                + " minecraft:water_bucket t:honey_bucket t:sheet t:wire t:gem t:iron_helmet t:iron_dust t:scrap t:gold_dust"
                + " t:iron_nugget t:quill t:heavy").split(" ")) TestWorld.item(id);
        for (int i = 0; i < 25; i++) TestWorld.item(String.format("t:filler_%02d", i));
        world = new TestWorld(dir).data("t/item_weights/base.json", """
                {"weights": [{"id": "t:ingot", "weight": 2}, {"id": "t:oak_log", "weight": 3},
                 {"id": "t:.*_log", "weight": 4, "regex": true}, {"id": "t:birch_l.*", "weight": 5, "regex": true},
                 {"id": "t:.*g", "weight": 6, "regex": true}, {"id": "t:feather", "weight": 0.05, "force": true},
                 {"id": "t:plate", "weight": 1}, {"id": "minecraft:bucket", "weight": 3}, {"id": "t:heavy", "weight": 5000000}]}""")
                .data("t/ffitemweight/encumbrance/light.json",
                        "{\"level\": 0, \"display_name\": \"Light\", \"color\": \"#55FF55\", \"capacity\": 100, \"icon\": \"t:i.png\", \"shake\": 0.5}");
        // Each line reads: recipe name, type ("c" means shapeless crafting), result id, result
        // count, then the ingredient ids. Each line is written as a JSON file under t/recipe.
        for (String r : """
                a_anvil c t:anvil 1 t:block t:block t:block t:ingot
                b_block c t:block 1 t:ingot t:ingot t:ingot t:ingot t:ingot t:ingot t:ingot t:ingot t:ingot
                block_again c t:block 1 t:block t:ingot
                feather c t:feather 1 t:ingot
                plate c t:plate 1 t:ingot t:ingot
                rod1 c t:rod 1 t:ingot
                rod2 c t:rod 1 t:oak_log
                honey c t:honey_bucket 1 minecraft:bucket t:block
                sheet t:pressing t:sheet 1 t:block
                wire t:rolling t:wire 5 t:ingot
                gem t:cosmetic t:gem 1 t:ingot
                helmet c t:iron_helmet 1 t:ingot t:ingot t:ingot t:ingot t:ingot
                iron_dust t:crushing t:iron_dust 1 t:iron_helmet
                scrap c t:scrap 1 t:iron_helmet
                gold_dust c t:gold_dust 1 t:ingot
                nugget c t:iron_nugget 1 t:ingot
                quill c t:quill 1 t:feather""".split("\n")) {
            String[] w = r.trim().split(" ");
            List<String> ings = new ArrayList<>();
            for (int i = 4; i < w.length; i++) ings.add("{\"item\": \"" + w[i] + "\"}");
            world.data("t/recipe/" + w[0] + ".json", "{\"type\": \"" + (w[1].equals("c") ? "minecraft:crafting_shapeless" : w[1])
                    + "\", \"ingredients\": " + ings + ", \"result\": {\"id\": \"" + w[2] + "\", \"count\": " + w[3] + "}}");
        }
        // This runs during ServerStartingEvent, before the table is computed, so it records the
        // "not computed" failure.
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class, e -> early.addAll(world.command(2, "/ffitemweight defaults")));
        startLog = TestWorld.log(world::start);
        // The loaded modifier list is kept so reset can put it back after a test replaces it.
        mods = Config.RECIPE_TYPE_MODIFIERS.get();
    }

    @AfterEach
    void reset() {
        Config.RECIPE_CALC_PASSES.set(12);
        Config.RECIPE_TYPE_MODIFIERS.set(mods);
        Config.DEFAULT_RECIPE_MODIFIER.set(1.0);
        Config.IGNORED_RECIPE_TYPES.set(List.of());
        Config.ALWAYS_SKIP_INGREDIENT_PATTERNS.set(List.of());
        Config.RECIPE_SELECTION_MODE.set(Config.RecipeSelectionMode.HEAVIEST);
        Config.MAX_UNIT_WEIGHT.set(999999.0);
        Config.DEFAULT_WEIGHT.set(1.0);
        world.command(2, "/reload");
    }

    static double w(String id) {
        return WeightManager.getUnitWeight(TestWorld.stack(id, 1).getItem());
    }

    static void recompute() {
        WeightManager.computeWeights(world.server);
    }

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one gives the
     * number of matches of the line, which is used as a regex.
     */
    static int count(String log, String line) {
        return log.split(line, -1).length - 1;
    }

    @Test
    void serverStartBuildsTheTableAndLogsTheAudit() {
        // Block is 9 ingots × 2 = 18, so the anvil is 3 × 18 + 2 = 56. t:heavy's base 5,000,000 is
        // clamped to the maximum unit weight 999999. The fillers use defaultWeight 1.0.
        assertEquals(56.0, w("t:anvil"));
        assertEquals(3.0, w("minecraft:water_bucket"));
        assertEquals(999999.0, w("t:heavy"));
        assertEquals(1.0, w("t:filler_00"));
        // The 48 items are the 22 listed ids, the 25 fillers and minecraft:air.
        assertTrue(startLog.contains("WeightManager: 48 items weighted (6 exact base, 3 regex rules, 3 forced, 28 fallback)"), startLog);
        assertTrue(startLog.contains("Recipes: 17 holders, 2 pass(es), selection=HEAVIEST"));
        assertTrue(startLog.contains("Fallback ids: minecraft:air, t:filler_00,"));
    }

    @Test
    void exactBeatsRegexLongestRegexWinsForcedAndLockedBeatRecipesSelfConsumingSkipped() {
        // An exact entry beats regex, so oak_log is 3. Where several regexes match, the longest
        // pattern wins. birch_log takes "t:birch_l.*" for 5 and spruce_log takes "t:.*_log" for 4.
        // The forced feather keeps 0.05 even though a recipe exists. Plate's recipe (2 ingots = 4)
        // is chosen over its base 1 under HEAVIEST. block_again uses a block to make a block, so
        // it is skipped and block stays at 18.
        assertEquals(List.of(3.0, 5.0, 4.0), List.of(w("t:oak_log"), w("t:birch_log"), w("t:spruce_log")));
        assertEquals(List.of(0.05, 4.0, 3.0, 18.0), List.of(w("t:feather"), w("t:plate"), w("t:honey_bucket"), w("t:block")));
    }

    @Test
    void recipePassesReachSecondLevelProducts() {
        // A single pass derives block from the ingot's base weight. The anvil needs block's
        // derived weight, so it stays at the default 1 until a second pass.
        Config.RECIPE_CALC_PASSES.set(1);
        recompute();
        assertEquals(List.of(18.0, 1.0), List.of(w("t:block"), w("t:anvil")));
        Config.RECIPE_CALC_PASSES.set(2);
        recompute();
        assertEquals(56.0, w("t:anvil"));
    }

    @Test
    void typeModifiersIgnoredTypesAndSkipFilters() throws Throwable {
        // Sheet 18 = block through pressing. Wire 0.4 = 2 / 5 produced. Gem 2 = one ingot. Quill
        // 0.05 comes from the forced feather.
        assertEquals(List.of(18.0, 0.4, 2.0, 0.05), List.of(w("t:sheet"), w("t:wire"), w("t:gem"), w("t:quill")));
        assertEquals(List.of(1.0, 10.0, 2.0, 1.0), List.of(w("t:iron_dust"), w("t:scrap"), w("t:gold_dust"), w("t:iron_nugget")));
        Config.RECIPE_TYPE_MODIFIERS.set(List.of("minecraft:crafting=1", "t:pressing=0.5"));
        Config.DEFAULT_RECIPE_MODIFIER.set(2.0);
        Config.IGNORED_RECIPE_TYPES.set(List.of("t:cosmetic"));
        Config.ALWAYS_SKIP_INGREDIENT_PATTERNS.set(List.of("t:fea.*"));
        String audit = TestWorld.log(WeightTableTest::recompute);
        // Pressing at 0.5 gives 9, and the unlisted rolling type takes the default modifier 2.0,
        // so 0.8. The ignored cosmetic recipe and the skipped feather ingredient leave gem and
        // quill at defaultWeight 1.
        assertEquals(List.of(9.0, 0.8, 1.0, 1.0), List.of(w("t:sheet"), w("t:wire"), w("t:gem"), w("t:quill")));
        assertTrue(audit.contains("skipped by ignoredRecipeTypes: t:cosmetic [seen=1 updated=0"), audit);
    }

    @Test
    void lightestSelectionClampAndDefaultWeight() {
        Config.RECIPE_SELECTION_MODE.set(Config.RecipeSelectionMode.LIGHTEST);
        Config.MAX_UNIT_WEIGHT.set(50.0);
        Config.DEFAULT_WEIGHT.set(0.25);
        recompute();
        // LIGHTEST picks rod1 (ingot 2) over rod2 (oak_log 3), and plate's base 1 over its recipe
        // 4. The anvil's 56 and heavy's weight are both clamped to 50, and unweighted items take
        // the new default 0.25.
        assertEquals(List.of(2.0, 1.0, 50.0, 50.0, 0.25), List.of(w("t:rod"), w("t:plate"), w("t:anvil"), w("t:heavy"), w("t:filler_00")));
    }

    @Test
    void reloadRecomputesAndSyncsEveryPlayerAndAJoiningPlayerGetsTheTable() throws Throwable {
        // A joining player is sent the 20 entries that differ from the default weight, the same
        // count as the network snapshot below.
        String join = TestWorld.log(() -> world.server.getPlayerList().placeNewPlayer(new ServerPlayer(world.server, "Second", 0)));
        assertTrue(join.contains("Received 20 item weights from server"), join);
        // The extra entry and the second encumbrance level are picked up by /reload. filler_00
        // becomes 7, which raises the synced count to 21 for both players. The files are deleted
        // at the end so later reloads go back to the base table.
        world.data("t/item_weights/extra.json", "{\"weights\": [{\"id\": \"t:filler_00\", \"weight\": 7}]}")
                .data("t/ffitemweight/encumbrance/heavy.json", "{\"level\": 1, \"display_name\": \"Heavy\", \"capacity\": 500}");
        List<String> out = new ArrayList<>();
        String reload = TestWorld.log(() -> out.addAll(world.command(2, "/reload")));
        assertEquals(List.of("Reloading!"), out);
        assertEquals(7.0, w("t:filler_00"));
        assertTrue(reload.contains("Synced 21 non-default item weights to 2 player(s)"), reload);
        assertEquals(2, count(reload, "Received 21 item weights from server"));
        assertEquals(List.of("Light", "Heavy"), EncumbranceManager.levels().stream().map(EncumbranceLevel::displayName).toList());
        Files.delete(world.dir.resolve("datapacks/test/data/t/item_weights/extra.json"));
        Files.delete(world.dir.resolve("datapacks/test/data/t/ffitemweight/encumbrance/heavy.json"));
    }

    @Test
    void afterTheServerStopsTheClientWeighsWithWhatTheNextServerSends() {
        // Once the server is stopped, the client uses only what the payload sent: the anvil
        // becomes 9, and the ingot, which is absent from the payload, reads the default 1.
        world.server.stop();
        PacketDistributor.sendToPlayer(world.player, new WeightSyncPayload(Map.of(ResourceLocation.parse("t:anvil"), 9.0)));
        assertEquals(List.of(9.0, 1.0), List.of(w("t:anvil"), w("t:ingot")));
    }

    @Test
    void bothPayloadCodecsRoundTripThroughTheBuffer() {
        // Both payloads are written into one buffer and read back in the same order. Zero readable
        // bytes afterwards shows each decoder consumed exactly what its encoder wrote. The
        // encumbrance levels are compared field by field through f.
        WeightSyncPayload weights = new WeightSyncPayload(WeightManager.snapshotForNetwork());
        EncumbranceSyncPayload bands = EncumbranceSyncPayload.fromLoaded();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(world.server.registryAccess());
        WeightSyncPayload.STREAM_CODEC.encode(buf, weights);
        EncumbranceSyncPayload.STREAM_CODEC.encode(buf, bands);
        assertEquals(weights, WeightSyncPayload.STREAM_CODEC.decode(buf));
        Function<EncumbranceSyncPayload, List<?>> f = p -> p.levels().stream()
                .map(b -> List.of(b.id(), b.level(), b.displayName(), b.color(), b.capacity(), b.icon(), b.shake())).toList();
        assertEquals(f.apply(bands), f.apply(EncumbranceSyncPayload.STREAM_CODEC.decode(buf)));
        assertEquals(0, buf.readableBytes());
        assertEquals(20, weights.weights().size());
    }

    @Test
    void defaultsListsFallbackIdsTwentyAPageAndHelpAnswersOperators() {
        assertEquals(List.of("!Weights have not been computed yet."), early);
        List<String> page1 = world.command(2, "/ffitemweight defaults");
        // 22 lines are the header, 20 ids and the next-page hint. The 28 fallback ids need 2
        // pages.
        assertEquals(22, page1.size());
        assertEquals(List.of("Items using default weight (1.00 only): 28 total — page 1/2", "  minecraft:air", "  t:filler_00"), page1.subList(0, 3));
        assertEquals(List.of("  t:filler_18", "… /ffitemweight defaults 2"), page1.subList(20, 22));
        assertEquals(List.of("FFItemWeight commands:\n  /ffitemweight defaults [page] — list items using defaultWeight only"),
                world.command(2, "/ffitemweight help"));
    }

    @Test
    void lastPageHasNoHintPagesClampAndNonOperatorsAreRefused() {
        List<String> page2 = world.command(2, "/ffitemweight defaults 2");
        // Page 2 holds the header and the remaining 8 ids, and no hint follows. Page 99 gives the
        // same output as the last page. Page 0 is rejected because the argument's minimum is 1.
        assertEquals(List.of("Items using default weight (1.00 only): 28 total — page 2/2", "  t:filler_19"), page2.subList(0, 2));
        assertEquals(List.of("  t:iron_dust", "  t:iron_nugget"), page2.subList(7, 9));
        assertEquals(9, page2.size());
        assertEquals(page2, world.command(2, "/ffitemweight defaults 99"));
        assertEquals(List.of("!Integer must not be less than 1, found 0"), world.command(2, "/ffitemweight defaults 0"));
        // At permission level 1 the ffitemweight command isn't recognised for help, and defaults
        // gives back a single line.
        assertEquals(List.of("!Unknown or incomplete command, see below for error: ffitemweight<--[HERE]"),
                world.command(1, "/ffitemweight help"));
        assertEquals(1, world.command(1, "/ffitemweight defaults").size());
    }
}
