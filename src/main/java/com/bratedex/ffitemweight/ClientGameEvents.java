/*
 * Shows an item's weight and the player's load on the client. It adds weight-category, weight and
 * capacity-bonus lines to item tooltips, and draws a HUD icon with label and weight text. It also
 * tints container slots by the weight of the stack inside. All weights, categories and encumbrance
 * come from WeightManager, and every visual choice is read from Config on each event. Slot tinting
 * keeps a small static cache of stack weights, cleared when the open menu changes or after four
 * ticks. Closing a container screen invalidates WeightManager's cache for the local player.
 */
package com.bratedex.ffitemweight;

import com.bratedex.ffitemweight.api.EncumbranceLevel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Registered only for the client distribution, so these render, screen and tooltip handlers are
 * not subscribed on a dedicated server.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "ffitemweight")
class ClientGameEvents {

    private static ResourceLocation encumbranceIcon(String displayName) {
        // Spaces become underscores before other characters are stripped, so "Heavy Load!" becomes
        // "heavy_load" and maps to textures/gui/encumbrance/heavy_load.png.
        String key = displayName.toLowerCase(Locale.ROOT).replace(' ', '_').replaceAll("[^a-z0-9_]", "");
        return ResourceLocation.fromNamespaceAndPath("ffitemweight", "textures/gui/encumbrance/" + key + ".png");
    }

    /**
     * Adds up to three lines: the category name, the colored weight, and a capacity bonus for
     * equipment that grants one.
     */
    @SubscribeEvent
    static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.isEmpty()) return;

        double weight = WeightManager.getWeight(stack);
        // Holding Shift switches to detail mode: the category line is hidden and the weight line
        // is shown even when SHOW_WEIGHT_IN_TOOLTIP is off.
        boolean sneaking = Screen.hasShiftDown();

        // Item category tooltip
        if (!sneaking && Boolean.TRUE.equals(Config.SHOW_CATEGORY_ALWAYS.get())) {
            // Boolean.TRUE.equals treats a null config value as false rather than throwing on
            // unboxing.
            Config.Category cat = WeightManager.getWeightCategoryInfo(weight);
            event.getToolTip().add(
                    Component.literal(cat.name)
                            .withStyle(Style.EMPTY.withColor(
                                    TextColor.fromRgb(cat.color & 0x00FFFFFF))));
        }

        // Item weight tooltip
        if (sneaking || Boolean.TRUE.equals(Config.SHOW_WEIGHT_IN_TOOLTIP.get())) {
            // Get the category color for the weight number
            Config.Category wcat = WeightManager.getWeightCategoryInfo(weight);
            int numColor = wcat.color & 0x00FFFFFF; // strip alpha -> RGB

            // Determine where to split "Weight <value>"
            String val; // e.g., 9.0 or 2.0000
            // The format string comes from config, so a bad pattern or argument type throws and
            // falls through to the two-decimal fallback.
            try {
                String fmt = Config.PRECISE_WEIGHT_FORMAT.get();
                val = String.format(fmt, weight);
                // If config format still includes the word "Weight", remove it
                if (val.regionMatches(true, 0, "Weight ", 0, 7)) {
                    // A case-insensitive prefix check stops the label from appearing twice: format
                    // "Weight %.1f" with 9 gives "Weight 9.0", which becomes "9.0" after the
                    // literal "Weight: " prefix is added.
                    val = val.substring(7).trim();
                }
            } catch (Exception e) {
                // Fallback to two decimals if format is broken
                val = String.format("%.2f", weight);
            }

            // Build:  "Weight: " (gray)  +  "9.0"/"2.0000" (category color)
            event.getToolTip().add(
                    Component.literal("Weight: ")
                            .withStyle(Style.EMPTY.withColor(
                                    TextColor.fromRgb(0xAAAAAA)))
                            .append(
                                    Component.literal(val)
                                            .withStyle(Style.EMPTY.withColor(
                                                    TextColor.fromRgb(numColor)))
                            )
            );
        }

        // Carrying capacity equipment bonus
        if (CapacityHelper.isCapacityEquipment(stack)) {
            double bonus = CapacityHelper.getEquipmentCapacityBonus(stack);
            // Zero or negative bonuses add no line; the value is passed to the translation key
            // already rounded to one decimal.
            if (bonus > 0) {
                event.getToolTip().add(
                        Component.translatable(
                                "tooltip.ffitemweight.capacity_bonus", String.format("%.1f", bonus))
                                .withStyle(Style.EMPTY.withColor(
                                        TextColor.fromRgb(0x88CC88)))
                );
            }
        }
    }

    // Cache: slot contents key -> weight. Cleared when the menu changes or after the TTL.
    private static final Map<Integer, Double> slotWeightCache = new HashMap<>();
    /**
     * Starting far below any real tick count forces a clear on the first render, since tick minus
     * -999 is always at least the TTL.
     */
    private static int slotCacheTick = -999;
    /**
     * Identity hash of the last menu object seen; a different menu object clears the cache.
     */
    private static int slotCacheScreenId = 0;
    /**
     * Cached weights are reused for at most four ticks even when the key is unchanged.
     */
    private static final int SLOT_CACHE_TTL_TICKS = 4;

    /**
     * Runs after the vanilla HUD has drawn, so the icon and text sit on top of it.
     */
    @SubscribeEvent
    static void onRenderGui(RenderGuiEvent.Post event) {
        if (!Boolean.TRUE.equals(Config.HUD_ENABLED.get())) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Hide when the HUD is hidden (F1)
        if (mc.options.hideGui) return;

        Player player = mc.player;
        // In creative (instabuild) the HUD is hidden unless weights are also applied in creative.
        if (player.getAbilities().instabuild
                && !Boolean.TRUE.equals(Config.APPLY_INVENTORY_WEIGHTS_IN_CREATIVE.get())) return;

        double total = WeightManager.getPlayerTotalWeight(player);
        EncumbranceLevel enc = WeightManager.getPlayerEncumbrance(player);

        GuiGraphics g = event.getGuiGraphics();
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();

        int icon = Config.HUD_ICON_SIZE.get();
        // Label placement below uses baseX/baseY, so only the icon shakes and the text stays
        // still.
        int baseX = resolveX(sw, icon);
        int baseY = resolveY(sh, icon);
        int x = baseX, y = baseY;

        // Shake offset
        double shakeInt = enc.shake() * Config.HUD_SHAKE_INTENSITY.get();
        // Tiny amplitudes skip the jitter. For example, shake 0.5 times intensity 2 gives up to
        // one pixel of offset in each axis; sin and cos run at different rates so the path is not
        // a plain circle.
        if (shakeInt > 0.01) {
            long time = mc.level != null ? mc.level.getGameTime() : 0;
            x += (int) Math.round(Math.sin(time * 0.8) * shakeInt);
            y += (int) Math.round(Math.cos(time * 1.1) * shakeInt);
        }

        // Draw icon
        ResourceLocation iconTex = enc.icon() != null ? enc.icon()
                : encumbranceIcon(enc.displayName());
        // Texture size equals draw size with UV 0,0, so the whole texture is drawn once into an
        // icon-by-icon square.
        g.blit(iconTex, x, y, 0.0F, 0.0F, icon, icon, icon, icon);

        // Determine label style
        // The label shows when a style other than NONE is set, or when the legacy show-label toggle is on.
        var style = Config.HUD_LABEL_STYLE.get();
        boolean showLabel = (style != Config.HudLabelStyle.NONE) || Boolean.TRUE.equals(Config.HUD_SHOW_LABEL.get());
        // NONE falls back to the plain style when the label is shown anyway
        Config.HudLabelStyle drawStyle =
                (style != Config.HudLabelStyle.NONE) ? style : Config.HudLabelStyle.NORMAL;

        // Past this point only text is drawn; with neither label nor weight enabled, the icon
        // alone is shown.
        if (!showLabel && !Boolean.TRUE.equals(Config.HUD_SHOW_WEIGHT.get())) return;

        // Capacity bonus display
        double bonus = WeightManager.getPlayerCapacityFlatBonus(player);
        boolean drawCapacity = Boolean.TRUE.equals(Config.HUD_SHOW_CAPACITY_BONUS.get())
                && Boolean.TRUE.equals(Config.CAPACITY_SCALING_ENABLED.get())
                && Math.abs(bonus) >= 0.05;


        // Calculate text and line widths
        int textH = mc.font.lineHeight;
        // Widest text line, used to align the block when it sits left of, above or below the icon.
        int labelWidth = 0;

        String labelStr = enc.displayName();

        String weightStr = String.format("%.1f", total);
        String capStr = "";

        // Optionally show "current /next" threshold
        if (Boolean.TRUE.equals(Config.HUD_SHOW_WEIGHT.get())
                && Boolean.TRUE.equals(Config.HUD_SHOW_WEIGHT_UNTIL_NEXT.get())) {
            double nextThr = WeightManager.getPlayerNextEncumbranceThreshold(player);
            // The next threshold is only appended when finite, e.g. total 12.34 and next 20 give
            // "12.3 /20.0".
            if (Double.isFinite(nextThr)) {
                weightStr = String.format("%.1f /%.1f", total, nextThr);
            }
        }

        if (drawCapacity) {
            // Show as a flat integer delta, rounded with Math.round (+0.5 -> +1, -0.5 -> 0)
            int bonusInt = (int) Math.round(bonus);
            if (bonusInt == 0) {
                drawCapacity = false; // nothing to show after rounding
            } else {
                capStr = bonusInt > 0 ? "(+" + bonusInt + ")" : "(" + bonusInt + ")";
            }
        }

        if (showLabel) {
            // Width is measured on the styled component so that bold glyphs count toward it.
            labelWidth = Math.max(labelWidth, mc.font.width(styledLabel(labelStr, enc.color(), drawStyle)));
        }

        if (Boolean.TRUE.equals(Config.HUD_SHOW_WEIGHT.get())) {
            // Matches the drawn weight line: weight text, one space, then the capacity text.
            int w = mc.font.width(weightStr) + (drawCapacity
                    ? (mc.font.width(" ") + mc.font.width(capStr))
                    : 0);
            labelWidth = Math.max(labelWidth, w);
        }

        // Heights mirror the draw steps below: the label line advances textH+1, and the weight
        // line is counted with the same extra pixel.
        int totalTextH = 0;
        if (showLabel) totalTextH += textH;
        if (Boolean.TRUE.equals(Config.HUD_SHOW_WEIGHT.get())) totalTextH += textH + 1;

        // For example, with RIGHT, a 16-pixel icon and 9 pixels of text, the text starts 4 pixels
        // right of the icon and 3 pixels below its top.
        int[] labelPos = resolveLabelPos(baseX, baseY, icon, labelWidth, totalTextH);
        int lx = labelPos[0] + Config.HUD_LABEL_OFFSET_X.get();
        int ly = labelPos[1] + Config.HUD_LABEL_OFFSET_Y.get();

        if (showLabel) {
            Component label = styledLabel(labelStr, enc.color(), drawStyle);
            if (drawStyle == Config.HudLabelStyle.OUTLINE) {
                drawOutlinedString(g, mc, label, lx, ly);
            } else {
                g.drawString(mc.font, label, lx, ly, 0xFFFFFF, false);
            }
            // Moves the weight line one pixel below the label so the lines don't touch.
            ly += textH + 1;
        }

        if (Boolean.TRUE.equals(Config.HUD_SHOW_WEIGHT.get())) {
            // current weight or current/next
            g.drawString(mc.font, weightStr, lx, ly, 0xFFCCCCCC, false);
            if (drawCapacity) {
                // Same x offset as the width sum above, so the bonus follows the weight after one
                // space.
                int capX = lx + mc.font.width(weightStr) + mc.font.width(" ");
                int capColor = bonus > 0 ? 0xFF55FF55 : 0xFFFF5555; // green for increase, red for reduce
                g.drawString(mc.font, capStr, capX, ly, capColor, false);
            }
        }
    }

    /**
     * Build a colored text Component. BOLD and UNDERLINE are applied through the Style API;
     * other styles keep the plain colored text.
     */
    private static Component styledLabel(String text, int argbColor, Config.HudLabelStyle style) {
        // Base: label color with alpha stripped
        Style s = Style.EMPTY
                .withColor(TextColor.fromRgb(argbColor & 0xFFFFFF));

        // NORMAL and OUTLINE keep only the color; the outline effect comes from
        // drawOutlinedString.
        if (style == Config.HudLabelStyle.BOLD) {
            s = s.withBold(true);
        } else if (style == Config.HudLabelStyle.UNDERLINE) {
            s = s.withUnderlined(true);
        }
        return Component.literal(text).withStyle(s);
    }

    /**
     * Draws the plain string in black at four one-pixel offsets, then the styled component on top;
     * the outline copies carry none of the label's color or bold/underline style.
     */
    private static void drawOutlinedString(GuiGraphics g, Minecraft mc, Component text, int x, int y) {
        // black outline then white text
        String raw = text.getString();
        int outline = 0xFF000000; // ARGB black
        g.drawString(mc.font, raw, x - 1, y, outline, false);
        g.drawString(mc.font, raw, x + 1, y, outline, false);
        g.drawString(mc.font, raw, x, y - 1, outline, false);
        g.drawString(mc.font, raw, x, y + 1, outline, false);
        g.drawString(mc.font, text, x, y, 0xFFFFFF, false);
    }

    @SubscribeEvent
    static void onScreenClose(ScreenEvent.Closing event) {
        // Only container screens trigger the invalidation, so the next weight lookup starts fresh
        // after items may have moved.
        if (event.getScreen() instanceof AbstractContainerScreen<?>) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) WeightManager.invalidatePlayerCache(mc.player);
        }
    }

    /**
     * Runs after a container screen has drawn, painting a weight-colored background or outline
     * over each qualifying slot.
     */
    @SubscribeEvent
    static void onScreenRender(ScreenEvent.Render.Post event) {
        Config.SlotHighlightMode mode = Config.SLOT_HIGHLIGHT_MODE.get();
        if (mode == Config.SlotHighlightMode.OFF) return;
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> acs)) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Invalidate cache when the screen changes or after TTL ticks
        int tick = mc.player.tickCount;
        // A new menu object yields a different identity hash, which clears weights cached for the
        // previous screen.
        int screenId = System.identityHashCode(acs.getMenu());
        // For example, a cache filled at tick 100 is reused through tick 103 and cleared at tick
        // 104.
        if (tick - slotCacheTick >= SLOT_CACHE_TTL_TICKS || screenId != slotCacheScreenId) {
            slotWeightCache.clear();
            slotCacheTick = tick;
            slotCacheScreenId = screenId;
        }

        GuiGraphics g = event.getGuiGraphics();
        // Slot x and y are relative to the screen's GUI origin, so they are offset by its left and
        // top.
        int left = acs.getGuiLeft();
        int top = acs.getGuiTop();

        int thickness = Config.SLOT_OUTLINE_THICKNESS.get();
        int bgA = Config.SLOT_BACKGROUND_OPACITY.get();
        double minW = Config.SLOT_OUTLINE_MIN_WEIGHT.get();

        boolean isBg = (mode == Config.SlotHighlightMode.BACKGROUND);

        for (Slot s : acs.getMenu().slots) {
            if (!s.isActive()) continue;
            ItemStack stack = s.getItem();
            if (stack.isEmpty()) continue;

            // Use cached weight; only recompute when slot contents change
            int hashKey = 31 * (31 * s.index + System.identityHashCode(stack.getItem())) + stack.getCount();
            Double cached = slotWeightCache.get(hashKey);
            double w;
            if (cached != null) {
                w = cached;
            } else {
                w = WeightManager.getWeight(stack);
                slotWeightCache.put(hashKey, w);
            }
            // Stacks lighter than the configured minimum get no highlight.
            if (w < minW) continue;

            Config.Category cat = WeightManager.getWeightCategoryInfo(w);
            int rgb = cat.color & 0xFFFFFF;

            int sx = left + s.x;
            int sy = top + s.y;

            if (isBg) {
                // The opacity is masked to eight bits and placed in the alpha byte, e.g. 96 gives
                // 0x60RRGGBB.
                int argb = ((bgA & 0xFF) << 24) | rgb;
                g.fill(sx, sy, sx + 16, sy + 16, argb);
            } else {
                // Outlines are always fully opaque in the category color.
                int argb = 0xFF000000 | rgb;
                drawSlotOutline(g, sx, sy, 16, 16, thickness, argb);
            }
        }
    }

    /**
     * Fills four bars t pixels thick inside the w-by-h box (top, bottom, left, right); the corners
     * are painted twice. With t = 1 this gives a one-pixel border inside the 16x16 slot.
     */
    private static void drawSlotOutline(GuiGraphics g, int x, int y, int w, int h, int t, int color) {
        g.fill(x, y, x + w, y + t, color);
        g.fill(x, y + h - t, x + w, y + h, color);
        g.fill(x, y, x + t, y + h, color);
        g.fill(x + w - t, y, x + w, y + h, color);
    }

    /**
     * Returns {x, y} for the text block's top-left, placed 4 pixels from the icon and centered on
     * the other axis using integer division.
     */
    private static int[] resolveLabelPos(int x, int y, int icon, int tw, int th) {
        Config.HudLabelPosition pos = Config.HUD_LABEL_POSITION.get();
        int gap = 4;
        return switch (pos) {
            case RIGHT -> new int[]{x + icon + gap, y + (icon - th) / 2};
            case LEFT -> new int[]{x - tw - gap, y + (icon - th) / 2};
            case ABOVE -> new int[]{x + (icon - tw) / 2, y - th - gap};
            case BELOW -> new int[]{x + (icon - tw) / 2, y + icon + gap};
        };
    }

    /**
     * For example, CENTER with screen width 427, icon 16 and offset 0 gives 213 - 8 = 205; RIGHT
     * puts the icon flush with the edge before the offset is added.
     */
    private static int resolveX(int sw, int icon) {
        Config.HudAnchorH h = Config.HUD_ANCHOR_H.get();
        int off = Config.HUD_OFFSET_X.get();
        return switch (h) {
            case LEFT -> off;
            case CENTER -> sw / 2 - icon / 2 + off;
            case RIGHT -> sw - icon + off;
        };
    }

    /**
     * Same scheme vertically: TOP uses the raw offset, MIDDLE centers the icon, and BOTTOM places
     * it flush with the lower edge before the offset is added.
     */
    private static int resolveY(int sh, int icon) {
        Config.HudAnchorV v = Config.HUD_ANCHOR_V.get();
        int off = Config.HUD_OFFSET_Y.get();
        return switch (v) {
            case TOP -> off;
            case MIDDLE -> sh / 2 - icon / 2 + off;
            case BOTTOM -> sh - icon + off;
        };
    }
}
