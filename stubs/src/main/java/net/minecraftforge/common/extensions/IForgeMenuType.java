// Stand-in for Forge's net.minecraftforge.common.extensions.IForgeMenuType: menu types whose client menu reads extra opening data.
package net.minecraftforge.common.extensions;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.IContainerFactory;

public interface IForgeMenuType<T> {
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        return new MenuType<>(factory);
    }

    /** The client-side menu of a type, built from the extra data the server sent with the opening. */
    static <T extends AbstractContainerMenu> T create(MenuType<T> type, int windowId, Inventory playerInv, FriendlyByteBuf extraData) {
        if (type.factory() instanceof IContainerFactory<T> factory) return factory.create(windowId, playerInv, extraData);
        return type.create(windowId, playerInv);
    }
}
