// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.Attributes: the attributes the mod changes (ranges in content/misc.json).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Attributes {
    public static final Attribute f_22276_ = get("generic.max_health");
    public static final Attribute f_22278_ = get("generic.knockback_resistance");
    public static final Attribute f_22279_ = get("generic.movement_speed");
    public static final Attribute f_22281_ = get("generic.attack_damage");
    public static final Attribute f_22284_ = get("generic.armor");

    private Attributes() {
    }

    /**
     * Looks attributes up in the registry; the public class creates and registers them.
     */
    private static Attribute get(String id) {
        return BuiltInRegistries.ATTRIBUTE.getValue(new ResourceLocation(id));
    }
}
