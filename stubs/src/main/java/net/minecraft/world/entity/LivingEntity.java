// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity: health, absorption, attributes, effects, armour, damage.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Gives every living stub one set of default attributes and a shorter hurt, effect and death path
 * than vanilla LivingEntity has.
 */
public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;
    private float absorption;
    private LivingEntity lastHurtBy;
    private Player lastHurtByPlayer;
    protected boolean dead;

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
        // Creates any attribute on first use, so none is ever missing, unlike vanilla, where an
        // attribute outside the type's supplier gives null.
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

    /** getMainHandItem: mobs here hold nothing; players hold their selected stack. */
    public ItemStack m_21205_() {
        return ItemStack.f_41583_;
    }

    /** Armour slots feet, legs, chest, head (index 0..3): mobs here wear none. */
    protected ItemStack getArmorItem(int slot) {
        return ItemStack.f_41583_;
    }

    public int getArmorValue() {
        double armor = getAttributeValue(Attributes.f_22284_);
        for (int i = 0; i < 4; i++) if (getArmorItem(i).m_41720_() instanceof ArmorItem item) armor += item.m_40404_();
        return (int) Math.floor(armor);
    }

    /** Forge asks MobEffectEvent.Applicable first: DENY keeps the effect off. */
    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, effect);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() == Event.Result.DENY) return false;
        // Only a stronger or longer effect replaces the old one: no hidden effect is kept
        // underneath, no attribute modifiers are applied and no MobEffectEvent.Added is posted,
        // all of which vanilla with Forge does.
        MobEffectInstance old = effects.get(effect.m_19544_());
        if (old != null && (old.m_19564_() > effect.m_19564_()
                || old.m_19564_() == effect.m_19564_() && old.m_19557_() >= effect.m_19557_())) {
            return false;
        }
        effects.put(effect.m_19544_(), effect);
        return true;
    }

    public MobEffectInstance getEffect(MobEffect effect) {
        return effects.get(effect);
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
        // Each call hits in full, with none of vanilla's LivingAttackEvent, knockback or short
        // cooldown after a hit.
        if (isRemoved() || dead || amount <= 0) return false;
        if (source.m_7639_() instanceof Player player) lastHurtByPlayer = player;
        if (source.m_7639_() instanceof LivingEntity attacker) lastHurtBy = attacker;
        actuallyHurt(source, amount);
        if (health <= 0) die(source);
        return true;
    }

    /** LivingHurtEvent first (cancelled or zero: nothing happens), then armour, absorption and health. */
    public void actuallyHurt(DamageSource source, float amount) {
        LivingHurtEvent event = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getAmount() <= 0) return;
        amount = event.getAmount();
        if (!source.bypassesArmor()) {
            float armor = getArmorValue();
            // Uses vanilla's armour formula with toughness taken as zero; the resistance effect,
            // protection enchantments and LivingDamageEvent are skipped.
            float reduced = Math.min(20f, Math.max(armor / 5f, armor - amount / 2f));
            amount *= 1f - reduced / 25f;
        }
        float soaked = Math.min(absorption, amount);
        absorption -= soaked;
        m_21153_(health - (amount - soaked));
        if (this instanceof Player player) player.awardStat(new ResourceLocation("damage_taken"), Math.round((amount - soaked) * 10f));
    }

    /** Lands after falling: LivingFallEvent may cancel or scale, then (distance - 3) * multiplier is fall damage. */
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        MobEffectInstance boost = getEffect(net.minecraft.world.effect.MobEffects.f_19603_);
        int damage = (int) Math.ceil((event.getDistance() - 3f - (boost == null ? 0 : boost.m_19564_() + 1)) * event.getDamageMultiplier());
        return damage > 0 && m_6469_(source, damage);
    }

    public void jumpFromGround() {
        MobEffectInstance boost = getEffect(net.minecraft.world.effect.MobEffects.f_19603_);
        Vec3 motion = m_20184_();
        // Adds no sprint boost or block jump factor, both of which vanilla applies.
        m_20334_(motion.f_82479_, 0.42 + (boost == null ? 0 : 0.1 * (boost.m_19564_() + 1)), motion.f_82481_);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    /** LivingDeathEvent (cancelled: the entity lives on), kill credit, drops through LivingDropsEvent, experience through LivingExperienceDropEvent. */
    public void die(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source)) || dead || isRemoved()) return;
        LivingEntity credit = m_21232_();
        if (source.m_7639_() instanceof LivingEntity killer) credit = killer;
        if (credit instanceof Player player && credit != this) {
            player.awardStat(Stats.f_12986_.m_12902_(m_6095_()), 1);
            player.awardStat(new ResourceLocation(this instanceof Player ? "player_kills" : "mob_kills"), 1);
        }
        dead = true;
        health = 0;
        if (m_9236_() instanceof ServerLevel level) {
            List<ItemEntity> drops = new ArrayList<>();
            collectDrops(source, drops);
            if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops))) drops.forEach(level::m_47205_);
            // lastHurtByPlayer never expires and no game rule is read, whereas vanilla drops
            // experience only after a player hit within the last hundred ticks.
            if (this instanceof Player || lastHurtByPlayer != null) {
                LivingExperienceDropEvent xp = new LivingExperienceDropEvent(this, experienceReward());
                if (!MinecraftForge.EVENT_BUS.post(xp) && xp.getDroppedExperience() > 0) {
                    ExperienceOrb.m_147082_(level, m_20182_(), xp.getDroppedExperience());
                }
            }
        }
        if (!(this instanceof Player)) remove(RemovalReason.KILLED);
    }

    /** Death loot from the type's content entry ("drop:item*min-max,..."). */
    protected void collectDrops(DamageSource source, List<ItemEntity> drops) {
        for (String part : m_6095_().loot().split(",")) {
            if (part.isEmpty()) continue;
            String[] itemCount = part.split("\\*");
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemCount[0]));
            String[] range = (itemCount.length > 1 ? itemCount[1] : "1").split("-");
            int min = Integer.parseInt(range[0]), max = Integer.parseInt(range[range.length - 1]);
            int count = min + random.m_188503_(max - min + 1);
            if (item != null && count > 0) drops.add(new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), new ItemStack(item, count)));
        }
    }

    /** Experience dropped at death: the type's content value, else 5 for monsters and 1-3 for animals. */
    protected int experienceReward() {
        if (m_6095_().experience() >= 0) return m_6095_().experience();
        return switch (m_6095_().m_20674_()) {
            case MONSTER -> 5;
            case CREATURE -> 1 + random.m_188503_(3);
            default -> 0;
        };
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
            // Effects only count down; their per-tick actions, such as regeneration or poison,
            // never run, unlike vanilla.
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
