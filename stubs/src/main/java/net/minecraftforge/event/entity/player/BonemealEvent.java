// Stand-in for Forge's net.minecraftforge.event.entity.player.BonemealEvent: bone meal used on a block (cancellable).
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class BonemealEvent extends PlayerEvent {
    private final Level level;
    private final BlockPos pos;

    /**
     * Forge's also exposes the block state and used stack; not here.
     */
    public BonemealEvent(Player player, Level level, BlockPos pos) {
        super(player);
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }
}
