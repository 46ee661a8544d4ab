// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.TraceableEntity: an entity with an owner (thrower, shooter).
package net.minecraft.world.entity;

public interface TraceableEntity {
    Entity m_19749_();
}
