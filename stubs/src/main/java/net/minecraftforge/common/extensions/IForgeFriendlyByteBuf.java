// Stand-in for Forge's net.minecraftforge.common.extensions.IForgeFriendlyByteBuf: Forge's additions to FriendlyByteBuf.
package net.minecraftforge.common.extensions;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

public interface IForgeFriendlyByteBuf {
    /** Writes a stack that FriendlyByteBuf.m_130267_ reads back. */
    FriendlyByteBuf writeItemStack(ItemStack stack, boolean limitedTag);
}
