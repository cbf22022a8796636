package com.bratedex.ffitemweight.api;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/**
 * Fired on the server when a player's encumbrance level changes.
 * <p>
 * The event object mirrors the available data for the player's old and new
 * levels at the moment the transition is recorded. The old values are
 * {@link Integer#MIN_VALUE} when no previous recorded state exists. Legacy
 * category-name accessors return the bands' display names, or an empty
 * string when a band is missing.
 * </p>
 */
public class EncumbranceChangedEvent extends Event {

    private final ServerPlayer player;
    private final int oldLevel;
    private final int newLevel;
    private final double totalWeight;
    private final EncumbranceLevel oldBand;
    private final EncumbranceLevel newBand;

    public EncumbranceChangedEvent(ServerPlayer player, int oldLevel, int newLevel,
                                   double totalWeight,
                                   EncumbranceLevel oldBand,
                                   EncumbranceLevel newBand) {
        this.player = player;
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
        this.totalWeight = totalWeight;
        this.oldBand = oldBand;
        this.newBand = newBand;
    }

    public ServerPlayer getPlayer() { return player; }
    public int getOldLevel() { return oldLevel; }
    public int getNewLevel() { return newLevel; }

    public double getTotalWeight() { return totalWeight; }

    /** Previous configured band, or {@code null} when no previous state was recorded. */
    public EncumbranceLevel getOldBand() { return oldBand; }

    /** New configured band that the player just entered. */
    public EncumbranceLevel getNewBand() { return newBand; }

    /**
     * An empty string rather than null lets listeners compare or print names without a null check.
     */
    public String getOldCategory() { return oldBand != null ? oldBand.displayName() : ""; }
    public String getNewCategory() { return newBand != null ? newBand.displayName() : ""; }

    /**
     * A null or MIN_VALUE level means no previous state was recorded, so the first transition
     * counts as neither an increase nor a decrease. Equal levels also make both methods return
     * false.
     */
    public boolean isIncrease() {
        if (oldLevel == Integer.MIN_VALUE || newLevel == Integer.MIN_VALUE) return false;
        return newLevel > oldLevel;
    }

    public boolean isDecrease() {
        if (oldLevel == Integer.MIN_VALUE || newLevel == Integer.MIN_VALUE) return false;
        return newLevel < oldLevel;
    }
}
