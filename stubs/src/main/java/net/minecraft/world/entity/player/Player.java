// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Player: profile, inventory, open menu, experience, food.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerXpEvent;

public class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    public final AbstractContainerMenu inventoryMenu;
    public AbstractContainerMenu f_36096_;
    public int f_36078_;
    public float f_36080_;
    public int totalExperience;
    protected FoodData foodData = new FoodData();

    public Player(Level level, GameProfile profile) {
        super(Entity.typeOf("minecraft:player"), level);
        this.profile = profile;
        this.uuid = profile.getId();
        // These slots follow the inventory's own order 0-40. Minecraft's InventoryMenu has 46
        // slots, with the crafting result and grid, armour, main rows, hotbar and offhand at other
        // indexes.
        this.inventoryMenu = new AbstractContainerMenu(null, 0) {
            {
                for (int i = 0; i < inventory.m_6643_(); i++) m_38897_(new Slot(inventory, i, 0, 0));
            }

            @Override
            public ItemStack m_7648_(Player player, int index) {
                Slot slot = f_38839_.get(index);
                if (!slot.m_6657_()) return ItemStack.f_41583_;
                ItemStack stack = slot.m_7993_();
                ItemStack original = stack.m_41777_();
                boolean moved = index < 9 ? m_38903_(stack, 9, 36, false) : m_38903_(stack, 0, 9, false);
                if (!moved) return ItemStack.f_41583_;
                if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
                else slot.m_6654_();
                return original;
            }

            @Override
            public boolean m_6875_(Player player) {
                return true;
            }
        };
        this.f_36096_ = inventoryMenu;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    @Override
    public Component m_5446_() {
        return Component.m_237113_(profile.getName());
    }

    @Override
    public ItemStack m_21205_() {
        return inventory.getSelected();
    }

    @Override
    protected ItemStack getArmorItem(int slot) {
        return inventory.f_35975_.get(slot);
    }

    public FoodData m_36324_() {
        return foodData;
    }

    public boolean m_7500_() {
        // The creative check here and the spectator check below always give false. Minecraft
        // leaves both abstract, for each player subclass to answer from its game mode.
        return false;
    }

    @Override
    public boolean m_5833_() {
        return false;
    }

    public boolean m_7578_() {
        return false;
    }

    public void m_5661_(Component message, boolean actionBar) {
    }

    /** Drops the stack in front of the player: an item entity with the usual 40-tick pickup delay, added to the level. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        ItemEntity item = dropped(stack);
        if (includeThrowerName) item.m_32052_(m_20148_());
        m_9236_().m_47205_(item);
        return item;
    }

    private ItemEntity dropped(ItemStack stack) {
        // The item spawns with no throw motion; Minecraft also gives it a forward velocity with
        // some randomness.
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_() + 1.32, m_20189_(), stack);
        item.setPickUpDelay(40);
        return item;
    }

    public int m_36323_() {
        return f_36078_ >= 30 ? 112 + (f_36078_ - 30) * 9 : f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    /** Only server players keep statistics. */
    public void awardStat(Stat<?> stat, int amount) {
    }

    /** A custom statistic by id, e.g. "jump" (ids from content/misc.json). */
    public void awardStat(ResourceLocation custom, int amount) {
        ResourceLocation id = BuiltInRegistries.f_256771_.m_7745_(custom);
        if (id != null && amount > 0) awardStat(Stats.f_12988_.m_12902_(id), amount);
    }

    @Override
    public void jumpFromGround() {
        super.jumpFromGround();
        awardStat(new ResourceLocation("jump"), 1);
        // This is always 0.05; Minecraft uses 0.2 for a sprinting jump.
        foodData.addExhaustion(0.05f);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Players able to fly are not exempted here; in Minecraft they take no fall damage and are
        // awarded nothing.
        if (distance >= 2f) awardStat(new ResourceLocation("fall_one_cm"), Math.round(distance * 100f));
        return super.causeFallDamage(distance, multiplier, source);
    }

    /** The whole inventory drops at death unless keepInventory is on. */
    @Override
    protected void collectDrops(DamageSource source, List<ItemEntity> drops) {
        // Items with curse of vanishing are not destroyed before dropping, as Minecraft does.
        if (m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) return;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8016_(i);
            if (!stack.m_41619_()) drops.add(dropped(stack));
        }
    }

    @Override
    protected int experienceReward() {
        return m_9236_().m_46469_().m_46207_(GameRules.f_46133_) || m_5833_() ? 0 : Math.min(f_36078_ * 7, 100);
    }

    /** Forge's PlayerXpEvent.XpChange comes first: cancelled, nothing changes; otherwise its amount is given. */
    public void m_6756_(int points) {
        PlayerXpEvent.XpChange event = new PlayerXpEvent.XpChange(this, points);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        points = event.getAmount();
        // Minecraft also adds the points to the player's score first; this stub does not.
        f_36080_ += (float) points / m_36323_();
        totalExperience = (int) Math.max(0, Math.min(Integer.MAX_VALUE, (long) totalExperience + points));
        while (f_36080_ < 0f) {
            float lost = f_36080_ * m_36323_();
            boolean hadLevel = f_36078_ > 0;
            giveExperienceLevels(-1);
            f_36080_ = hadLevel ? 1f + lost / m_36323_() : 0f;
        }
        while (f_36080_ >= 1f) {
            f_36080_ = (f_36080_ - 1f) * m_36323_();
            giveExperienceLevels(1);
            f_36080_ /= m_36323_();
        }
    }

    public void giveExperienceLevels(int levels) {
        f_36078_ += levels;
        if (f_36078_ < 0) {
            f_36078_ = 0;
            f_36080_ = 0f;
            totalExperience = 0;
        }
    }

    /** Closes the open menu (removed is called) and falls back to the inventory menu. */
    public void doCloseContainer() {
        if (f_36096_ != inventoryMenu) f_36096_.m_6877_(this);
        f_36096_ = inventoryMenu;
    }

    @Override
    public void tick() {
        super.tick();
        foodData.tick(this);
        // Items touching the player (its box grown by 1, 0.5, 1) are picked up.
        if (m_21223_() > 0) {
            AABB reach = new AABB(m_20185_() - 1.3, m_20186_() - 0.5, m_20189_() - 1.3, m_20185_() + 1.3, m_20186_() + 2.3, m_20189_() + 1.3);
            for (ItemEntity item : m_9236_().m_6443_(ItemEntity.class, reach, null)) item.playerTouch(this);
        }
        if (f_36096_ != inventoryMenu && !f_36096_.m_6875_(this)) doCloseContainer();
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        super.save(tag);
        tag.m_128365_("Inventory", inventory.save(new ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.selected);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128347_("XpP", f_36080_);
        tag.m_128405_("XpTotal", totalExperience);
        foodData.addAdditionalSaveData(tag);
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        uuid = profile.getId();
        inventory.load(tag.m_128437_("Inventory", 10));
        inventory.selected = tag.m_128451_("SelectedItemSlot");
        f_36078_ = tag.m_128451_("XpLevel");
        f_36080_ = (float) tag.m_128459_("XpP");
        totalExperience = tag.m_128451_("XpTotal");
        foodData.readAdditionalSaveData(tag);
    }
}
