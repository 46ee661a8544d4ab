// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.item.ItemEntity: a stack lying in the world, with thrower, target and pickup delay.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.stats.Stats;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ItemEntity extends Entity implements TraceableEntity {
    public static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay;
    private int age;
    private int health = 5;
    private UUID thrower;
    private UUID target;

    public ItemEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(typeOf("minecraft:item"), level);
        setPos(x, y, z);
        item = stack;
        m_20334_(random.m_188500_() * 0.2 - 0.1, 0.2, random.m_188500_() * 0.2 - 0.1);
    }

    public ItemStack m_32055_() {
        return item;
    }

    public void m_32061_() {
        pickupDelay = 0;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    public boolean m_32063_() {
        return pickupDelay > 0;
    }

    public void m_266426_(UUID target) {
        this.target = target;
    }

    public void m_32052_(UUID thrower) {
        this.thrower = thrower;
    }

    @Override
    public Entity m_19749_() {
        return thrower == null || m_9236_() == null ? null : m_9236_().entityByUuid(thrower);
    }

    /** A player touching the item takes what fits, unless the delay runs or the item is meant for someone else;
     *  what was taken fires PlayerEvent.ItemPickupEvent and counts as picked up. */
    public boolean playerTouch(Player player) {
        if (m_9236_().f_46443_ || m_32063_() || item.m_41619_() || target != null && !target.equals(player.m_20148_())) return false;
        ItemStack taken = item.m_41777_();
        int before = item.m_41613_();
        // Forge first posts a cancellable EntityItemPickupEvent and plays the pickup animation;
        // this stub goes straight to the inventory.
        player.m_150109_().m_36054_(item);
        int count = before - item.m_41613_();
        if (count <= 0) return false;
        taken.m_41764_(count);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemPickupEvent(player, this, taken));
        if (item.m_41619_()) m_146870_();
        player.awardStat(Stats.f_12984_.m_12902_(taken.m_41720_()), count);
        return true;
    }

    /** Five points of health; fire-resistant items ignore fire and lava. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || isRemoved() || item.m_41720_() != null && item.m_41720_().fireResistant() && source.m_269533_(DamageTypeTags.f_268745_)) return false;
        health -= (int) Math.ceil(amount);
        if (health <= 0) m_146870_();
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        // No terrain to fall onto: the item moves by its motion and slows as one lying on the ground does.
        Vec3 motion = m_20184_();
        setPos(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
        m_20256_(motion.m_82490_(0.6 * 0.98));
        // Age always counts toward a fixed lifetime, while vanilla never expires an item whose age
        // is -32768, and Forge uses the stack's own lifespan and ItemExpireEvent.
        if (item.m_41619_() || ++age >= LIFETIME) m_146870_();
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        super.save(tag);
        tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
        tag.m_128405_("PickupDelay", pickupDelay);
        tag.m_128405_("Age", age);
        tag.m_128405_("Health", health);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (target != null) tag.m_128362_("Owner", target);
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        item = ItemStack.m_41712_(tag.m_128469_("Item"));
        pickupDelay = tag.m_128451_("PickupDelay");
        age = tag.m_128451_("Age");
        if (tag.m_128441_("Health")) health = tag.m_128451_("Health");
        thrower = tag.m_128403_("Thrower") ? tag.m_128342_("Thrower") : null;
        target = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}
