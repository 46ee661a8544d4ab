// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity: health, absorption, attributes, effects, armour, damage.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;
    private float absorption;
    private ItemStack mainHand = ItemStack.f_41583_;
    private final ItemStack[] armorItems = {ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};
    private LivingEntity lastHurtBy;
    private Player lastHurtByPlayer;
    private boolean dead;

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        health = m_21233_();
    }

    /** The vanilla default value of an attribute for this kind of entity. */
    protected double defaultAttributeValue(Attribute attribute) {
        if (attribute == Attributes.f_22276_) return 20.0;
        if (attribute == Attributes.f_22279_) return 0.1;
        if (attribute == Attributes.f_22281_) return 1.0;
        if (attribute == ForgeMod.SWIM_SPEED.get()) return 1.0;
        if (attribute == ForgeMod.BLOCK_REACH.get()) return 4.5;
        if (attribute == ForgeMod.ENTITY_REACH.get()) return 3.0;
        return 0.0;
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        if (attribute == null) return null;
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a, defaultAttributeValue(a)));
    }

    public double getAttributeValue(Attribute attribute) {
        return m_21051_(attribute).getValue();
    }

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float value) {
        health = Math.max(0f, Math.min(value, m_21233_()));
    }

    public float m_21233_() {
        return (float) getAttributeValue(Attributes.f_22276_);
    }

    public void m_5634_(float amount) {
        if (health > 0) m_21153_(health + amount);
    }

    public float m_6103_() {
        return absorption;
    }

    public void m_7911_(float amount) {
        absorption = Math.max(0f, amount);
    }

    public ItemStack m_21205_() {
        return mainHand;
    }

    public void setMainHandItem(ItemStack stack) {
        mainHand = stack;
    }

    /** Armour slots feet, legs, chest, head (index 0..3). */
    public ItemStack getArmorItem(int slot) {
        return armorItems[slot];
    }

    public void setArmorItem(int slot, ItemStack stack) {
        armorItems[slot] = stack;
    }

    public int getArmorValue() {
        double armor = getAttributeValue(Attributes.f_22284_);
        for (int i = 0; i < 4; i++) if (getArmorItem(i).m_41720_() instanceof ArmorItem item) armor += item.m_40404_();
        return (int) Math.floor(armor);
    }

    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance old = effects.get(effect.m_19544_());
        if (old != null && (old.m_19564_() > effect.m_19564_()
                || old.m_19564_() == effect.m_19564_() && old.m_19557_() >= effect.m_19557_())) {
            return false;
        }
        effects.put(effect.m_19544_(), effect);
        return true;
    }

    public boolean hasEffect(MobEffect effect) {
        return effects.containsKey(effect);
    }

    public MobEffectInstance getEffect(MobEffect effect) {
        return effects.get(effect);
    }

    public boolean removeEffect(MobEffect effect) {
        return effects.remove(effect) != null;
    }

    public boolean m_21219_() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    public Collection<MobEffectInstance> m_21220_() {
        return effects.values();
    }

    public LivingEntity m_21232_() {
        return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtBy;
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0;
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    /** Armour and absorption soak the damage, the rest comes off health; at zero health the entity dies. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (isRemoved() || dead || amount <= 0) return false;
        if (source.m_7639_() instanceof Player player) lastHurtByPlayer = player;
        if (source.m_7639_() instanceof LivingEntity attacker) lastHurtBy = attacker;
        actuallyHurt(source, amount);
        if (health <= 0) die(source);
        return true;
    }

    /** Applies an amount that has already been through the hurt events. */
    public void actuallyHurt(DamageSource source, float amount) {
        if (!source.bypassesArmor()) {
            float armor = getArmorValue();
            float reduced = Math.min(20f, Math.max(armor / 5f, armor - amount / 2f));
            amount *= 1f - reduced / 25f;
        }
        float soaked = Math.min(absorption, amount);
        absorption -= soaked;
        m_21153_(health - (amount - soaked));
    }

    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        health = 0;
        if (!(this instanceof Player)) remove(RemovalReason.KILLED);
    }

    /** Lets a player that died live again. */
    protected void revive() {
        dead = false;
        unsetRemoved();
    }

    @Override
    public void tick() {
        super.tick();
        if (m_20146_() <= -20) {
            m_20301_(0);
            m_6469_(m_269291_().drown(), 2f);
        }
        List<MobEffect> ended = new ArrayList<>();
        for (Map.Entry<MobEffect, MobEffectInstance> e : effects.entrySet()) {
            MobEffectInstance effect = e.getValue();
            if (effect.m_19557_() != -1 && !effect.tickDown()) ended.add(e.getKey());
        }
        ended.forEach(effects::remove);
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        super.save(tag);
        tag.m_128347_("Health", health);
        tag.m_128347_("AbsorptionAmount", absorption);
        ListTag list = new ListTag();
        for (MobEffectInstance effect : effects.values()) list.add(effect.save(new CompoundTag()));
        tag.m_128365_("ActiveEffects", list);
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        if (tag.m_128441_("Health")) health = (float) tag.m_128459_("Health");
        absorption = (float) tag.m_128459_("AbsorptionAmount");
        effects.clear();
        ListTag list = tag.m_128437_("ActiveEffects", 10);
        for (int i = 0; i < list.size(); i++) {
            MobEffectInstance effect = MobEffectInstance.load(list.m_128728_(i));
            if (effect != null) effects.put(effect.m_19544_(), effect);
        }
    }
}
