// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity: identity, level, position, motion, removal, saved data.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Keeps position, motion, air, fire and saved data for stub entities, with none of the rotation,
 * bounding box, passengers or collision that vanilla Entity also tracks.
 */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private Vec3 deltaMovement = Vec3.ZERO;
    public int f_19797_;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private Component customName;
    private boolean shiftKeyDown;
    private int airSupply = 300;
    private int remainingFireTicks;
    private boolean inLava;
    private boolean underWater;
    protected final RandomSource random;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // Seeded from the level's random, or from zero when there is no level, while vanilla
        // Entity gives each entity an unseeded RandomSource.
        this.random = RandomSource.create(level == null ? 0L : level.m_213780_().m_188503_(Integer.MAX_VALUE));
    }

    /** The entity type registered under a vanilla id such as "minecraft:item" (null when content lacks it). */
    public static EntityType<?> typeOf(String id) {
        return ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id));
    }

    /** Builds an entity of the given type with the class vanilla uses for it. */
    public static Entity create(EntityType<?> type, Level level) {
        ResourceLocation key = type == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(type);
        String id = key == null ? "" : key.toString();
        // Chooses a stub class from a fixed id list, and any other id, even a non-living kind,
        // becomes AgeableMob or Mob; vanilla calls the type's own factory instead.
        return switch (id) {
            case "minecraft:item" -> new ItemEntity(type, level);
            case "minecraft:experience_orb" -> new ExperienceOrb(type, level);
            case "minecraft:villager" -> new Villager(type, level);
            case "minecraft:wandering_trader" -> new WanderingTrader(type, level);
            case "minecraft:ender_dragon" -> new EnderDragon(type, level);
            case "minecraft:wither" -> new WitherBoss(type, level);
            case "minecraft:warden" -> new Warden(type, level);
            case "minecraft:elder_guardian" -> new ElderGuardian(type, level);
            case "minecraft:arrow", "minecraft:spectral_arrow", "minecraft:trident", "minecraft:snowball",
                    "minecraft:egg", "minecraft:ender_pearl", "minecraft:fireball", "minecraft:small_fireball",
                    "minecraft:potion", "minecraft:fishing_bobber" -> new Projectile(type, level);
            default -> key != null && "minecraft".equals(key.m_135827_()) && isAgeable(key.m_135815_())
                    ? new AgeableMob(type, level) : new Mob(type, level);
        };
    }

    private static boolean isAgeable(String path) {
        return switch (path) {
            case "cow", "pig", "sheep", "chicken", "rabbit", "horse", "donkey", "mule", "llama", "wolf", "cat",
                    "ocelot", "fox", "bee", "goat", "panda", "polar_bear", "turtle", "axolotl", "frog", "camel",
                    "sniffer", "mooshroom", "hoglin", "strider", "parrot" -> true;
            default -> false;
        };
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** moveTo(x, y, z, yRot, xRot): the stand-in keeps no rotation. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        deltaMovement = motion;
    }

    public void m_20334_(double dx, double dy, double dz) {
        deltaMovement = new Vec3(dx, dy, dz);
    }

    public double m_20280_(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel server ? server.m_7654_() : null;
    }

    public RandomSource m_217043_() {
        return random;
    }

    public DamageSources m_269291_() {
        return level.damageSources();
    }

    public Component m_5446_() {
        if (customName != null) return customName;
        return type != null ? type.m_20676_() : Component.m_237113_("Entity");
    }

    public boolean m_8077_() {
        return customName != null;
    }

    /**
     * Plays nothing, whereas vanilla plays the sound at the entity unless it is silent.
     */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
    }

    /**
     * Reads the flag given to setSurroundings instead of checking the fluid at the eyes as vanilla
     * does.
     */
    public boolean m_5842_() {
        return underWater;
    }

    public boolean m_20077_() {
        return inLava;
    }

    public boolean m_6060_() {
        return remainingFireTicks > 0;
    }

    /** Set by the game loop from the block around the entity. */
    public void setSurroundings(boolean underWater, boolean inLava) {
        this.underWater = underWater;
        this.inLava = inLava;
        if (inLava) remainingFireTicks = Math.max(remainingFireTicks, 300);
        if (underWater) remainingFireTicks = 0;
    }

    public int m_20146_() {
        return airSupply;
    }

    public void m_20301_(int air) {
        airSupply = air;
    }

    public int m_6062_() {
        return 300;
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_6084_() {
        return removalReason == null;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason m_146911_() {
        return removalReason;
    }

    public void m_146870_() {
        remove(RemovalReason.DISCARDED);
    }

    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (level != null) level.removeEntity(this);
    }

    /** Clears the removal mark (a player respawning, an entity moved to another level). */
    protected void unsetRemoved() {
        removalReason = null;
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public void tick() {
        f_19797_++;
        if (inLava) m_6469_(m_269291_().source("lava", null, null), 4f);
        else if (remainingFireTicks > 0 && remainingFireTicks % 20 == 0) m_6469_(m_269291_().source("on_fire", null, null), 1f);
        if (remainingFireTicks > 0) remainingFireTicks--;
        // Air changes for every entity here, while vanilla changes air only in LivingEntity and
        // lets Respiration slow its loss.
        if (underWater && airSupply > -20) airSupply--;
        else if (!underWater && airSupply < m_6062_()) airSupply = Math.min(m_6062_(), airSupply + 4);
    }

    /** Writes the entity (type, id, position, names, Forge data, subclass fields). */
    public CompoundTag save(CompoundTag tag) {
        // Writes the coordinates as X, Y and Z doubles and saves no motion or rotation, where
        // vanilla saves Pos, Motion and Rotation lists.
        ResourceLocation key = type == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (key != null) tag.m_128359_("id", key.toString());
        tag.m_128362_("UUID", uuid);
        tag.m_128347_("X", x);
        tag.m_128347_("Y", y);
        tag.m_128347_("Z", z);
        tag.m_128405_("Air", airSupply);
        tag.m_128405_("Fire", remainingFireTicks);
        if (customName != null) tag.m_128359_("CustomName", Component.Serializer.m_130703_(customName));
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        setPos(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
        if (tag.m_128441_("Air")) airSupply = tag.m_128451_("Air");
        remainingFireTicks = tag.m_128451_("Fire");
        customName = tag.m_128441_("CustomName") ? Component.Serializer.m_130701_(tag.m_128461_("CustomName")) : null;
        persistentData = tag.m_128441_("ForgeData") ? tag.m_128469_("ForgeData").m_6426_() : null;
    }

    /** Re-creates a saved entity in a level (null when its type is unknown). */
    public static Entity loadEntity(CompoundTag tag, Level level) {
        EntityType<?> type = typeOf(tag.m_128461_("id"));
        if (type == null) return null;
        Entity entity = create(type, level);
        entity.load(tag);
        return entity;
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED
    }
}
