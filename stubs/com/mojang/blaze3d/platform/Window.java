// Stand-in for Blaze3D's Window: the GUI-scaled size (1280x720 at GUI scale 3 by default).
package com.mojang.blaze3d.platform;

public class Window {
    private final int guiScaledWidth = 427;
    private final int guiScaledHeight = 240;

    public int getGuiScaledWidth() { return guiScaledWidth; }

    public int getGuiScaledHeight() { return guiScaledHeight; }
}
