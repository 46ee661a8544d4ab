// Stand-in for Forge's net.minecraftforge.event.entity.EntityTeleportEvent: cancellable teleports, here the ender pearl one.
package net.minecraftforge.event.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityTeleportEvent extends EntityEvent {
    public EntityTeleportEvent(Entity entity) {
        super(entity);
    }

    @Cancelable
    public static class EnderPearl extends EntityTeleportEvent {
        private final ServerPlayer player;
        private float attackDamage;

        /**
         * There is no target position or pearl entity here; Forge's event also carries where the
         * player lands and the thrown pearl.
         */
        public EnderPearl(ServerPlayer player, float attackDamage) {
            super(player);
            this.player = player;
            this.attackDamage = attackDamage;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public float getAttackDamage() {
            return attackDamage;
        }

        public void setAttackDamage(float attackDamage) {
            this.attackDamage = attackDamage;
        }
    }
}
