/*
 * Holds the deferred register for the mod's menu types and the single menu type registered on it.
 */
package com.dralenor.menu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** All Progressing menu types. */
public final class ModMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "progressing");

    /**
     * The factory ignores the extra data buffer, so the client-side menu is built only from the
     * window id and player inventory.
     */
    public static final RegistryObject<MenuType<ProgressMenu>> PROGRESS =
            MENUS.register("progress",
                    () -> IForgeMenuType.create((id, inv, data) -> new ProgressMenu(id, inv)));

    private ModMenus() {}
}
