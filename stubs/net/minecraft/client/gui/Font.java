// Stand-in for Minecraft's Font: a monospaced 6-pixel font, 9 pixels high; bold adds a pixel per character.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) { return 6 * text.length(); }

    public int width(Component text) {
        String s = text.getString();
        return width(s) + (text.getStyle().isBold() ? s.length() : 0);
    }
}
