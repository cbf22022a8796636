/*
 * Registers an operator-only /ffitemweight command tree. Its defaults subcommand pages through the
 * items WeightManager reports as using only the fallback weight, and its help subcommand prints
 * usage. Listing refuses to run until weights have been computed. It sorts the items by registry
 * ID so pages stay stable between calls, and it clamps the requested page into range before
 * slicing the list.
 */
package com.bratedex.ffitemweight;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Server-side commands for FFItemWeight.
 * <p>
 * Requires permission level 2 (operator). Registered on the game bus by {@link FFItemWeight}.
 */
public final class ModCommands {

    /** Item IDs per page in {@code /ffitemweight defaults}. */
    private static final int PAGE_SIZE = 20;

    private ModCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Without a page argument, defaults shows page 1; the integer(1) bound makes Brigadier
        // reject page 0 or negative pages before listDefaults runs.
        dispatcher.register(
                Commands.literal("ffitemweight")
                        .requires(src -> src.hasPermission(2))
                        .then(
                                Commands.literal("defaults")
                                        .executes(ctx -> listDefaults(ctx.getSource(), 1))
                                        .then(
                                                Commands.argument("page", IntegerArgumentType.integer(1))
                                                        .executes(ctx ->
                                                                listDefaults(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "page")))
                                        )
                        )
                        .then(
                                Commands.literal("help")
                                        .executes(ctx -> {
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal(
                                                            "FFItemWeight commands:\n"
                                                                    + "  /ffitemweight defaults [page] — list items using defaultWeight only"
                                                    ),
                                                    false
                                            );
                                            // Brigadier takes the returned int as the command
                                            // result, so 1 marks a single successful run.
                                            return 1;
                                        })
                        )
        );
    }

    /**
     * Returns the total number of fallback items, not the number shown on the page, as the command
     * result, or 0 when weights are not ready yet.
     */
    private static int listDefaults(CommandSourceStack source, int page) {
        if (!WeightManager.isServerComputed()) {
            source.sendFailure(Component.literal("Weights have not been computed yet."));
            return 0;
        }

        // Copied into a local list so the sort below works on its own list.
        List<Item> items = new ArrayList<>(WeightManager.getFallbackItems());
        // Sorting by the string form of the registry ID keeps page contents stable between calls;
        // an item with no key sorts first under the empty string.
        items.sort(Comparator.comparing(item -> {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            return id != null ? id.toString() : "";
        }));

        // The fallback value is used only in the header text; the listing itself comes from
        // WeightManager.
        double fallback = Config.DEFAULT_WEIGHT.get();
        int total = items.size();
        // Ceiling division with a floor of 1: 0 items gives 1 page, 20 gives 1, and 21 gives 2, so
        // an empty list still reports page 1/1 and the loop below runs zero times.
        int pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        // A page past the end is clamped to the last page; for example, page 9 with 45 items (3
        // pages) shows page 3, which covers indices 40 to 44.
        int pageNum = Math.min(Math.max(page, 1), pages);
        int from = (pageNum - 1) * PAGE_SIZE;
        int to = Math.min(from + PAGE_SIZE, total);

        source.sendSuccess(
                () -> Component.literal(
                        String.format(
                                "Items using default weight (%.2f only): %d total — page %d/%d",
                                fallback,
                                total,
                                pageNum,
                                pages
                        )
                ),
                false
        );

        for (int i = from; i < to; i++) {
            Item item = items.get(i);
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            String idStr = id != null ? id.toString() : "?";
            source.sendSuccess(() -> Component.literal("  " + idStr), false);
        }

        // Only a page that is not the last gets a hint with the exact command for the next page.
        if (pageNum < pages) {
            int next = pageNum + 1;
            source.sendSuccess(
                    () -> Component.literal("… /ffitemweight defaults " + next),
                    false
            );
        }

        return total;
    }
}
