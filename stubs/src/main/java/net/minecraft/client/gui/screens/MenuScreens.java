// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.MenuScreens: screen factories per menu type.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * One screen factory per menu type; create installs the menu on the player and opens the screen.
 */
public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    @FunctionalInterface
    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inventory, Component title);
    }

    private MenuScreens() {}

    /** register(menuType, factory). */
    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(MenuType<? extends M> type,
                                                                                    ScreenConstructor<M, U> factory) {
        // Registering a type a second time silently replaces the first factory, where Minecraft
        // throws.
        SCREENS.put(type, factory);
    }

    /** Builds the screen for a client menu and opens it; null (nothing opens) when no factory is registered. */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> Screen create(MenuType<?> type, M menu, Inventory inventory,
                                                                  Component title) {
        ScreenConstructor<M, ?> factory = (ScreenConstructor<M, ?>) SCREENS.get(type);
        if (factory == null) return null;
        Screen screen = factory.create(menu, inventory, title);
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) minecraft.f_91074_.f_36096_ = menu;
        minecraft.setScreen(screen);
        return screen;
    }
}
