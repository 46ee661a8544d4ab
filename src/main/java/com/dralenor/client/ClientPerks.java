package com.dralenor.client;

import com.dralenor.Sealed;
import com.dralenor.progression.Perks;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/**
 * Perk values as the client sees them, read from the synced levels in
 * {@link ClientState#perkLevels}.
 */
public final class ClientPerks {
    private ClientPerks() {}

    /**
     * The value of the local player's level in a line; 0 while there is no synced level
     * for the line or while the player is in a sealed dimension.
     */
    public static int value(Perks.Line line) {
        // The sealed check comes first, so it overrides any synced level.
        if (Sealed.in(Minecraft.m_91087_().f_91074_)) {
            return 0;
        }
        int[] levels = ClientState.perkLevels;
        // Levels shorter than the line enum, such as the empty array before a sync, yield 0
        // instead of throwing.
        return line.ordinal() < levels.length ? line.value(levels[line.ordinal()]) : 0;
    }

    /** The line's value for the local player on the client side, otherwise 0. */
    public static int local(Player player, Perks.Line line) {
        // Both checks are needed. The synced levels belong to the local player, so server-side
        // players and other players on the client must get 0.
        return player.m_9236_().f_46443_ && player.m_7578_() ? value(line) : 0;
    }

    /** The mining line's value for the local player on the client side, otherwise 0. */
    public static int mining(Player player) {
        return local(player, Perks.Line.MINING);
    }
}
