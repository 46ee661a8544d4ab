// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CreativeModeTab: a creative inventory tab (only its key is used).
package net.minecraft.world.item;

public final class CreativeModeTab {
    private CreativeModeTab() {
    }
}
