// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockBehaviour: block properties and the state-side behaviour (tags, ticks, survival).
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    /**
     * A plain holder of public fields, unlike vanilla's Properties, which is set through builder
     * calls.
     */
    public static class Properties {
        public boolean air;
        public boolean randomTicks;
        public int maxAge = -1;
        public String survivesOn;
        public String drops;
        public String tool;

        public Properties() {
        }

        /**
         * Copies only air, randomTicks and tool, so maxAge, survivesOn and drops start at their
         * defaults; vanilla's copy takes over many more settings.
         */
        public static Properties m_60926_(BlockBehaviour other) {
            Properties copy = new Properties();
            Properties from = other.properties;
            copy.air = from.air;
            copy.randomTicks = from.randomTicks;
            copy.tool = from.tool;
            return copy;
        }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block block, Map<Property<?>, Comparable<?>> values) {
            super(block, values);
        }

        public Block m_60734_() {
            return owner;
        }

        public boolean m_204336_(TagKey<Block> tag) {
            return owner.m_204297_().m_203656_(tag);
        }

        public boolean m_60795_() {
            return owner.properties().air;
        }

        public boolean m_60823_() {
            return owner.properties().randomTicks;
        }

        public void m_222972_(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.randomTick((BlockState) this, level, pos, random);
        }

        public boolean m_60710_(LevelReader level, BlockPos pos) {
            return owner.canSurvive((BlockState) this, level, pos);
        }
    }
}
