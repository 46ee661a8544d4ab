// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Projectile: a shot or thrown entity with an owner.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;

public class Projectile extends Entity implements TraceableEntity {
    private Entity owner;

    public Projectile(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    @Override
    public Entity m_19749_() {
        return owner;
    }
}
