// Stand-in for Minecraft's GuiGraphics: records each blit, string and fill instead of drawing it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    /** One draw call: {@code detail} is the texture (with "(missing)" when not on the classpath) or the text. */
    public record Call(String op, String detail, int x, int y, int x2, int y2, int color) {
        @Override
        public String toString() {
            return String.format("%s %s at %d,%d..%d,%d color=#%08X", op, detail, x, y, x2, y2, color);
        }
    }

    private final List<Call> calls = new ArrayList<>();

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        boolean found = GuiGraphics.class.getClassLoader().getResource(path) != null;
        calls.add(new Call("blit", texture + (found ? "" : " (missing)"), x, y, x + width, y + height, 0xFFFFFFFF));
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        calls.add(new Call("text", text, x, y, x + font.width(text), y + font.lineHeight, opaque(color)));
        return x + font.width(text);
    }

    /** The component's own colour wins over {@code color}; bold and underline are noted after the text. */
    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        Style style = text.getStyle();
        int drawn = style.getColor() != null ? 0xFF000000 | style.getColor().getValue() : opaque(color);
        String detail = text.getString() + (style.isBold() ? " [bold]" : "") + (style.isUnderlined() ? " [underlined]" : "");
        calls.add(new Call("text", detail, x, y, x + font.width(text), y + font.lineHeight, drawn));
        return x + font.width(text);
    }

    /** As the game's Font: a colour without alpha bits is drawn opaque. */
    private static int opaque(int color) {
        return (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        calls.add(new Call("fill", "", x1, y1, x2, y2, color));
    }

    public List<Call> calls() { return Collections.unmodifiableList(calls); }
}
