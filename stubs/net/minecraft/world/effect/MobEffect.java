// Stand-in for Minecraft's MobEffect: a registered status effect type.
package net.minecraft.world.effect;

public class MobEffect {}
