// Stand-in for Forge 47's net.minecraftforge.common.extensions.IForgeEnchantment: Forge's extra Enchantment methods.
package net.minecraftforge.common.extensions;

public interface IForgeEnchantment {
    default boolean isAllowedOnBooks() {
        return true;
    }
}
