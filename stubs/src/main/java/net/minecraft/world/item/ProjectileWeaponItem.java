// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ProjectileWeaponItem: bow/crossbow item kind.
package net.minecraft.world.item;

public class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }
}
