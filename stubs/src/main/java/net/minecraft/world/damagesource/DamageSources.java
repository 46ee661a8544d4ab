// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSources: factory of the common damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource source(String type, Entity direct, Entity causing) {
        return new DamageSource(DamageTypes.key(type), direct, causing);
    }

    public DamageSource m_269374_(Entity entity) {
        return source("thorns", entity, entity);
    }

    public DamageSource drown() {
        return source("drown", null, null);
    }

    public DamageSource starve() {
        return source("starve", null, null);
    }

    public DamageSource fall() {
        return source("fall", null, null);
    }

    public DamageSource playerAttack(Player player) {
        return source("player_attack", player, player);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source("mob_attack", mob, mob);
    }
}
