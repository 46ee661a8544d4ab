// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Block: a block kind with states, item form, drops, growth and harvest rules.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour implements ItemLike {
    private static final Map<Item, Block> BY_ITEM = new IdentityHashMap<>();
    private static final List<String> TIERS = List.of("wood", "stone", "iron", "diamond", "netherite");
    protected final IntegerProperty age;
    private final StateDefinition<Block, BlockState> stateDefinition;
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.age = ageProperty();
        this.stateDefinition = new StateDefinition<>(this, age == null ? List.<Property<?>>of() : List.<Property<?>>of(age), BlockState::new);
    }

    protected IntegerProperty ageProperty() {
        return properties.maxAge > 0 ? IntegerProperty.m_61631_("age", 0, properties.maxAge) : null;
    }

    public static void bindItem(Block block, Item item) {
        BY_ITEM.putIfAbsent(item, block);
        if (block.item == null) {
            block.item = item;
        }
    }

    /** The item this block shows as (crops: their seed) when no BlockItem places it. */
    public void setCloneItem(Item item) {
        this.item = item;
    }

    public Item itemOrNull() {
        return item;
    }

    public static Block m_49814_(Item item) {
        Block block = BY_ITEM.get(item);
        return block == null ? Blocks.f_50016_ : block;
    }

    public Holder.Reference<Block> m_204297_() {
        return BuiltInRegistries.BLOCK.holder(this);
    }

    public Item m_5456_() {
        return item == null ? Items.f_41852_ : item;
    }

    public String m_7705_() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    public MutableComponent m_49954_() {
        return Component.m_237115_(m_7705_());
    }

    public StateDefinition<Block, BlockState> m_49965_() {
        return stateDefinition;
    }

    public BlockState m_49966_() {
        return stateDefinition.m_61090_();
    }

    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        return new ItemStack(this);
    }

    // ---- ages (crops and other growing plants) ----

    public IntegerProperty age() {
        return age;
    }

    public int ageOf(BlockState state) {
        return age == null ? 0 : state.m_61143_(age);
    }

    public int maxAge() {
        return age == null ? 0 : age.max();
    }

    public BlockState withAge(int value) {
        return age == null ? m_49966_() : m_49966_().setValue(age, Math.max(0, Math.min(age.max(), value)));
    }

    /** One growth chance in N per random tick. */
    protected int growthChance() {
        return 5;
    }

    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Any block with an age grows here at one chance in growthChance(), with no check of light
        // or soil; Minecraft's base block does nothing on a random tick, and its crops need light
        // 9 or more and roll by growth speed.
        if (age != null && ageOf(state) < maxAge() && random.m_188503_(growthChance()) == 0) {
            level.m_7731_(pos, withAge(ageOf(state) + 1), 2);
        }
    }

    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        String on = properties.survivesOn;
        if (on == null) {
            return true;
        }
        BlockState below = level.m_8055_(pos.m_7918_(0, -1, 0));
        if (on.startsWith("#")) {
            return below.m_204336_(BlockTags.create(new ResourceLocation(on.substring(1))));
        }
        return below.m_60734_() == BuiltInRegistries.BLOCK.getValue(new ResourceLocation(on));
    }

    // ---- drops and harvesting ----

    public boolean canHarvestWith(ItemStack tool) {
        String need = properties.tool;
        if (need == null) {
            return true;
        }
        String[] parts = need.split("/");
        return tool.m_41720_() instanceof TieredItem tiered && tiered.toolKind().equals(parts[0])
                && tiered.tierLevel() >= TIERS.indexOf(parts.length > 1 ? parts[1] : "wood");
    }

    public List<ItemStack> drops(BlockState state, ItemStack tool) {
        List<ItemStack> drops = new ArrayList<>();
        // Drops come from the property strings, not from loot tables, so fortune, silk touch and
        // random counts have no effect.
        if (properties.air || !canHarvestWith(tool)) {
            return drops;
        }
        String spec = properties.drops;
        if (spec == null || age != null && ageOf(state) < maxAge()) {
            if (m_5456_() != Items.f_41852_) {
                drops.add(new ItemStack(m_5456_()));
            }
            return drops;
        }
        if (spec.equals("-")) {
            return drops;
        }
        for (String part : spec.split(",")) {
            String[] itemCount = part.split("\\*");
            Item dropped = BuiltInRegistries.f_257033_.getValue(new ResourceLocation(itemCount[0]));
            if (dropped != null && dropped != Items.f_41852_) {
                drops.add(new ItemStack(dropped, itemCount.length > 1 ? Integer.parseInt(itemCount[1]) : 1));
            }
        }
        return drops;
    }

    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        return state.m_60734_().drops(state, tool == null ? ItemStack.f_41583_ : tool);
    }

    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        // The item appears at the block centre with no random offset or pickup delay, and neither
        // the client side nor the doTileDrops rule is checked, unlike Minecraft.
        ItemEntity entity = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack);
        level.m_47205_(entity);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
