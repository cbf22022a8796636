// Stand-in for Minecraft's client Options: the F1 hide-GUI toggle.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
}
