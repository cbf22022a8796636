// Stand-in for Minecraft's Style: colour, bold and underline of a text component.
package net.minecraft.network.chat;

public record Style(TextColor color, boolean bold, boolean underlined) {
    public static final Style EMPTY = new Style(null, false, false);

    public Style withColor(TextColor color) { return new Style(color, bold, underlined); }

    /**
     * A null here gives false, where the game keeps it unset.
     */
    public Style withBold(Boolean bold) { return new Style(color, Boolean.TRUE.equals(bold), underlined); }

    public Style withUnderlined(Boolean underlined) { return new Style(color, bold, Boolean.TRUE.equals(underlined)); }

    public TextColor getColor() { return color; }

    public boolean isBold() { return bold; }

    public boolean isUnderlined() { return underlined; }
}
