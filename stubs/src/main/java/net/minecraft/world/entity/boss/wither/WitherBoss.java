// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.boss.wither.WitherBoss: the wither, a boss-like mob with its vanilla health.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class WitherBoss extends Mob {
    public WitherBoss(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected double defaultAttributeValue(Attribute attribute) {
        return attribute == Attributes.f_22276_ ? 300.0 : super.defaultAttributeValue(attribute);
    }
}
