// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.TooltipFlag: normal or advanced tooltips.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean m_7050_();

    record Default(boolean advanced) implements TooltipFlag {
        public static final Default f_256752_ = new Default(false);

        public boolean m_7050_() {
            return advanced;
        }
    }
}
