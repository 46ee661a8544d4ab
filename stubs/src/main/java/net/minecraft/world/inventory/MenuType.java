// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.MenuType: a registered menu kind with its client factory.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> factory;

    /**
     * Takes no feature-flag set, unlike the public class's constructor.
     */
    public MenuType(MenuSupplier<T> factory) {
        this.factory = factory;
    }

    public MenuSupplier<T> factory() {
        return factory;
    }

    public T create(int id, Inventory inventory) {
        return factory.create(id, inventory);
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int id, Inventory inventory);
    }
}
