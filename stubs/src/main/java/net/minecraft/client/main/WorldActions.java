// Stand-in for the game's player actions: each gameplay action of the launcher fires the Forge events Minecraft fires for it, then applies it.
package net.minecraft.client.main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.brewing.PlayerBrewedPotionEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.AnimalTameEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.BonemealEvent;
import net.minecraftforge.event.entity.player.ItemFishedEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * Turns the launcher's gameplay words into the effects the game would give them, without the
 * client input or timing that lead up to them in play. perform looks the word up in ACTIONS and
 * runs it on the server player, and catches Refused and bad-argument errors so that a script keeps
 * going. Each action fires the Forge events the game fires for it and prints a reason when one is
 * cancelled; otherwise it changes the world, inventory, stats and advancements. Helpers parse
 * positions, look up registries by full or short id, and report new drops by comparing the entity
 * ids taken before and after an action.
 */
public final class WorldActions {
    private static final class Refused extends RuntimeException {
        Refused(String message) {
            super(message, null, false, false);
        }
    }

    private static final Map<String, BiConsumer<ServerPlayer, String[]>> ACTIONS = new LinkedHashMap<>();
    /**
     * These are name and weight pairs that sum to 100, using the game's weights for fish. The
     * game's fishing can also give junk and treasure, and this table never gives either.
     */
    private static final String[] FISH = {"cod", "60", "salmon", "25", "pufferfish", "13", "tropical_fish", "2"};
    private static final Set<String> TAMABLE = Set.of("wolf", "cat", "parrot", "horse", "donkey", "mule", "llama");
    private static final Set<String> USED_UP = Set.of("snowball", "egg", "ender_pearl", "ender_eye", "experience_bottle",
            "splash_potion", "lingering_potion", "firework_rocket", "map");
    private static final UUID WEAPON = UUID.nameUUIDFromBytes("held weapon damage".getBytes(StandardCharsets.UTF_8));
    private static String word = "";

    static {
        ACTIONS.put("setblock", (p, w) -> {
            BlockPos pos = pos(p, w, 1);
            p.m_284548_().m_7731_(pos, block(arg(w, 4)).withAge(num(w, 5, 0)), 3);
            say(at(pos) + " is now " + describe(p.m_284548_().m_8055_(pos)));
        });
        ACTIONS.put("container", (p, w) -> {
            BlockPos pos = pos(p, w, 1);
            p.m_284548_().m_7731_(pos, Blocks.get("chest").m_49966_(), 3);
            p.m_284548_().setContainer(pos, new SimpleContainer(27));
            say("chest at " + at(pos));
        });
        ACTIONS.put("put", WorldActions::put);
        ACTIONS.put("break", WorldActions::breakBlock);
        ACTIONS.put("place", (p, w) -> {
            Block block = block(arg(w, 1));
            place(p, block, w.length >= 5 ? pos(p, w, 2) : freeSpot(p), need(p, block.m_5456_()));
        });
        ACTIONS.put("use", WorldActions::use);
        ACTIONS.put("bonemeal", (p, w) -> bonemeal(p, pos(p, w, 1)));
        ACTIONS.put("trample", WorldActions::trample);
        ACTIONS.put("spawn", WorldActions::spawn);
        ACTIONS.put("entities", (p, w) -> {
            List<String> all = new ArrayList<>();
            for (Entity e : p.m_284548_().entities()) if (!(e instanceof ItemEntity || e instanceof ExperienceOrb)) all.add(describe(e) + " at " + at(e.m_20183_()));
            say(all.isEmpty() ? "none" : String.join(", ", all));
        });
        ACTIONS.put("kill", WorldActions::kill);
        ACTIONS.put("attack", WorldActions::attack);
        ACTIONS.put("interact", WorldActions::interact);
        ACTIONS.put("breed", WorldActions::breed);
        ACTIONS.put("tame", WorldActions::tame);
        ACTIONS.put("fish", WorldActions::fish);
        ACTIONS.put("craft", WorldActions::craft);
        ACTIONS.put("smelt", WorldActions::smelt);
        // No brewing stand, ingredients or brewing time are involved: the bottle is made directly,
        // and the event fires as it does when a player takes a potion out of the stand in the
        // game.
        ACTIONS.put("brew", (p, w) -> {
            Potion potion = lookup(ForgeRegistries.POTIONS, arg(w, 1), "potion");
            ItemStack bottle = PotionUtils.m_43549_(new ItemStack(Items.f_42589_), potion);
            post(new PlayerBrewedPotionEvent(p, bottle));
            p.m_150109_().placeItemBackInInventory(bottle);
            if (!w[1].endsWith("water")) award(p, "nether/brew_potion");
            say(name(p) + " took a potion of " + w[1] + " from the brewing stand");
        });
        ACTIONS.put("eat", WorldActions::eat);
        ACTIONS.put("pickup", (p, w) -> {
            ItemEntity entity = new ItemEntity(p.m_284548_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), new ItemStack(item(arg(w, 1)), num(w, 2, 1)));
            p.m_284548_().m_47205_(entity);
            int count = entity.m_32055_().m_41613_();
            entity.playerTouch(p);
            say(name(p) + " picked up " + (count - entity.m_32055_().m_41613_()) + " " + w[1]);
        });
        ACTIONS.put("burn", WorldActions::burn);
        ACTIONS.put("hold", WorldActions::hold);
        ACTIONS.put("food", (p, w) -> {
            p.m_36324_().setFoodLevel(num(w, 1, 20));
            say(name(p) + "'s food level is " + p.m_36324_().m_38702_());
        });
        ACTIONS.put("stat", (p, w) -> {
            ResourceLocation stat = BuiltInRegistries.f_256771_.m_7745_(id(arg(w, 1)));
            if (stat == null) throw new Refused("unknown stat " + w[1]);
            p.awardStat(stat, num(w, 2, 1));
            say(name(p) + ": " + stat + " = " + p.m_8951_().m_13015_(Stats.f_12988_.m_12902_(stat)));
        });
        ACTIONS.put("advancement", (p, w) -> {
            Advancement advancement = p.f_8924_.m_129889_().m_136041_(id(arg(w, 1)));
            if (advancement == null) throw new Refused("unknown advancement " + w[1]);
            if (!award(p, advancement)) say(name(p) + " already has " + advancement.getId());
        });
        ACTIONS.put("hurt", WorldActions::hurt);
        ACTIONS.put("fall", (p, w) -> {
            float before = p.m_21223_();
            p.causeFallDamage(Float.parseFloat(arg(w, 1)), 1f, p.m_269291_().fall());
            say(name(p) + " fell " + w[1] + " blocks: health " + before + " -> " + p.m_21223_());
        });
        ACTIONS.put("jump", WorldActions::jump);
        ACTIONS.put("xp", (p, w) -> {
            int before = p.totalExperience;
            p.m_6756_(num(w, 1, 0));
            say(name(p) + " gained " + (p.totalExperience - before) + " xp: level " + p.f_36078_ + ", total " + p.totalExperience);
        });
        ACTIONS.put("effect", (p, w) -> {
            MobEffect effect = lookup(ForgeRegistries.MOB_EFFECTS, arg(w, 1), "effect");
            boolean added = p.m_7292_(new MobEffectInstance(effect, num(w, 2, 30) * 20, num(w, 3, 0)));
            say(name(p) + (added ? " now has " : " did not get ") + w[1]);
        });
        ACTIONS.put("pearl", WorldActions::pearl);
        ACTIONS.put("dimension", WorldActions::dimension);
        ACTIONS.put("die", (p, w) -> {
            p.m_6469_(p.m_269291_().source("generic_kill", null, null), Float.MAX_VALUE);
            say(name(p) + (p.isDeadOrDying() ? " died" : " is still alive, health " + p.m_21223_()));
        });
        ACTIONS.put("respawn", (p, w) -> {
            if (!p.isDeadOrDying()) throw new Refused(name(p) + " is not dead");
            p.respawn();
            if (p.m_284548_() != p.f_8924_.m_129783_()) p.f_8924_.m_6846_().changeDimension(p, p.f_8924_.m_129783_());
            post(new PlayerEvent.PlayerRespawnEvent(p, false));
            say(name(p) + " respawned: health " + p.m_21223_() + ", level " + p.f_36078_);
        });
    }

    private WorldActions() {
    }

    /** Runs the world action named by words[0] for the player (a refused action prints why); false when there is none. */
    static boolean perform(ServerPlayer player, String[] words) {
        BiConsumer<ServerPlayer, String[]> action = ACTIONS.get(words[0]);
        if (action == null) return false;
        word = words[0];
        try {
            action.accept(player, words);
        } catch (Refused | IllegalArgumentException | IndexOutOfBoundsException e) {
            say(e instanceof Refused ? e.getMessage() : "bad arguments (" + e.getMessage() + ")");
        }
        return true;
    }

    /** Vanilla's order: break speed, BreakEvent (cancelled: nothing), tool use, removal, then mined stat and drops when harvestable. */
    private static void breakBlock(ServerPlayer player, String[] w) {
        ServerLevel level = player.m_284548_();
        BlockPos pos = w.length >= 4 ? pos(player, w, 1) : freeSpot(player);
        if (w.length < 4) {
            Block block = block(arg(w, 1));
            level.m_7731_(pos, block.withAge(num(w, 2, block.maxAge())), 3);
        }
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) throw new Refused("nothing to break at " + at(pos));
        ItemStack tool = player.m_21205_();
        // Unlike the game's dig speed, this speed does not count enchantments, Haste, Mining
        // Fatigue, being in water or being off the ground; only toolSpeed's tier value is used.
        PlayerEvent.BreakSpeed speed = new PlayerEvent.BreakSpeed(player, state, toolSpeed(tool, state));
        if (post(speed) || speed.getNewSpeed() <= 0) throw new Refused(name(player) + " cannot break " + describe(state));
        Set<Integer> before = ids(level);
        if (post(new BlockEvent.BreakEvent(level, pos, state, player))) throw new Refused("breaking " + describe(state) + " was cancelled");
        boolean harvest = state.canHarvestBlock(level, pos, player);
        if (tool.m_41720_() instanceof TieredItem) {
            player.awardStat(Stats.f_12982_.m_12902_(tool.m_41720_()), 1);
            wear(player, tool);
        }
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        if (harvest && !player.m_7500_()) {
            player.awardStat(Stats.f_12949_.m_12902_(state.m_60734_()), 1);
            player.m_36324_().addExhaustion(0.005f);
            for (ItemStack drop : Block.m_49874_(state, level, pos, null, player, tool)) Block.m_49840_(level, pos, drop);
        }
        say(name(player) + " broke " + describe(state) + " at " + at(pos) + " (speed " + speed.getNewSpeed() + "), drops: " + dropped(level, before));
    }

    private static void place(ServerPlayer player, Block block, BlockPos pos, ItemStack stack) {
        ServerLevel level = player.m_284548_();
        BlockState old = level.m_8055_(pos), state = block.m_49966_();
        if (!old.m_60795_()) throw new Refused(at(pos) + " is taken by " + describe(old));
        if (!state.m_60710_(level, pos)) throw new Refused(describe(state) + " cannot stay at " + at(pos));
        level.m_7731_(pos, state, 11);
        if (post(new BlockEvent.EntityPlaceEvent(level, pos, state, player))) {
            level.m_7731_(pos, old, 3);
            throw new Refused("placing " + describe(state) + " was cancelled");
        }
        if (!stack.m_41619_()) player.awardStat(Stats.f_12982_.m_12902_(stack.m_41720_()), 1);
        if (!player.m_7500_()) stack.m_41774_(1);
        if (block instanceof CropBlock) award(player, "husbandry/plant_seed");
        say(name(player) + " placed " + describe(state) + " at " + at(pos));
    }

    private static void use(ServerPlayer player, String[] w) {
        ItemStack held = player.m_21205_();
        if (w.length < 4) {
            useItem(player, held, name(player) + " used " + key(held.m_41720_()) + ": ");
            return;
        }
        BlockPos pos = pos(player, w, 1);
        String used = name(player) + " used " + key(held.m_41720_()) + " on " + describe(player.m_284548_().m_8055_(pos)) + ": ";
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos);
        if (post(event)) {
            say(used + event.getCancellationResult());
        } else if (held.m_150930_(Items.get("bone_meal"))) {
            bonemeal(player, pos);
        } else if (held.m_41720_() instanceof BlockItem item) {
            // The block always goes on top of the clicked block, whereas the game places it
            // against whichever face was hit.
            place(player, item.m_40614_(), pos.m_7918_(0, 1, 0), held);
        } else {
            useItem(player, held, used);
        }
    }

    /** Right-click with the held item where no block takes it: its use counts and a thrown or spent item is gone; a block item or an empty hand does nothing. */
    private static void useItem(ServerPlayer player, ItemStack held, String used) {
        if (held.m_41619_() || held.m_41720_() instanceof BlockItem) {
            say(used + "nothing happens");
            return;
        }
        player.awardStat(Stats.f_12982_.m_12902_(held.m_41720_()), 1);
        // A throwable or spent item only loses one from its stack; no projectile or other result
        // is created, as it would be in the game.
        if (USED_UP.contains(key(held.m_41720_()).m_135815_()) && !player.m_7500_()) held.m_41774_(1);
        say(used + "used, " + held.m_41613_() + " left in hand");
    }

    /** Moves up to COUNT of the item from the inventory into free slots of the container at X Y Z, as the player does in its screen. */
    private static void put(ServerPlayer player, String[] w) {
        BlockPos pos = pos(player, w, 1);
        Container chest = player.m_284548_().containerAt(pos);
        if (chest == null) throw new Refused("no container at " + at(pos));
        Item item = item(arg(w, 4));
        Inventory inventory = player.m_150109_();
        int count = num(w, 5, 1), left = count;
        // Only empty container slots are filled, each from one inventory stack, whereas the game's
        // shift-click first tops up matching stacks already in the container.
        for (int slot = 0, free = 0; slot < inventory.m_6643_() && left > 0; slot++) {
            if (!inventory.m_8020_(slot).m_150930_(item)) continue;
            while (free < chest.m_6643_() && !chest.m_8020_(free).m_41619_()) free++;
            if (free == chest.m_6643_()) break;
            ItemStack part = inventory.m_8020_(slot).m_41620_(left);
            chest.m_6836_(free, part);
            left -= part.m_41613_();
        }
        if (left == count) throw new Refused(name(player) + " put no " + key(item) + " into the container at " + at(pos));
        chest.m_6596_();
        say(name(player) + " put " + (count - left) + " " + key(item) + " into the container at " + at(pos));
    }

    private static void bonemeal(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.m_284548_();
        ItemStack meal = need(player, Items.get("bone_meal"));
        BlockState state = level.m_8055_(pos);
        BonemealEvent event = new BonemealEvent(player, level, pos);
        if (post(event)) throw new Refused("bone meal on " + at(pos) + " was cancelled");
        BonemealableBlock grow = state.m_60734_() instanceof BonemealableBlock b && b.m_7370_(level, pos, state, false) ? b : null;
        if (grow == null && event.getResult() != Event.Result.ALLOW) throw new Refused("bone meal does nothing on " + describe(state));
        if (grow != null && grow.m_214167_(level, level.f_46441_, pos, state)) grow.m_214148_(level, level.f_46441_, pos, state);
        if (!player.m_7500_()) meal.m_41774_(1);
        player.awardStat(Stats.f_12982_.m_12902_(Items.get("bone_meal")), 1);
        level.m_46796_(1505, pos, 0);
        say(name(player) + " used bone meal on " + describe(state) + " at " + at(pos) + ": now " + describe(level.m_8055_(pos)));
    }

    private static void trample(ServerPlayer player, String[] w) {
        ServerLevel level = player.m_284548_();
        BlockPos pos = pos(player, w, 1), above = pos.m_7918_(0, 1, 0);
        BlockState dirt = Blocks.get("dirt").m_49966_();
        if (level.m_8055_(pos).m_60734_() != Blocks.get("farmland")) throw new Refused("no farmland at " + at(pos));
        if (post(new BlockEvent.FarmlandTrampleEvent(level, pos, dirt, player))) throw new Refused("the farmland at " + at(pos) + " stays farmland");
        level.m_7731_(pos, dirt, 3);
        BlockState plant = level.m_8055_(above);
        if (!plant.m_60795_() && !plant.m_60710_(level, above)) {
            level.m_7731_(above, Blocks.f_50016_.m_49966_(), 3);
            for (ItemStack drop : Block.m_49874_(plant, level, above, null, null, ItemStack.f_41583_)) Block.m_49840_(level, above, drop);
        }
        say(name(player) + " trampled the farmland at " + at(pos) + " into dirt");
    }

    private static void spawn(ServerPlayer player, String[] w) {
        Entity entity = spawn(player, lookup(ForgeRegistries.ENTITY_TYPES, arg(w, 1), "entity"));
        if (entity instanceof Villager villager && w.length > 2) {
            villager.setVillagerData(villager.m_7141_().setProfession(lookup(ForgeRegistries.VILLAGER_PROFESSIONS, w[2], "profession")));
        }
        if (entity instanceof WanderingTrader trader) trader.m_35891_(48000);
        say("spawned " + describe(entity) + (w.length > 2 ? " (" + w[2] + ")" : "") + " at " + at(entity.m_20183_()));
    }

    private static void kill(ServerPlayer player, String[] w) {
        LivingEntity target = living(player, arg(w, 1));
        Set<Integer> before = ids(player.m_284548_());
        for (int i = 0; i < 10 && !target.isDeadOrDying() && !target.isRemoved(); i++) {
            hit(player, target, player.m_269291_().playerAttack(player), (target.m_21223_() + target.m_6103_()) * 5f + 1f);
        }
        if (!target.isDeadOrDying()) throw new Refused(describe(target) + " survived, health " + target.m_21223_());
        if (target.m_6095_().m_20674_() == MobCategory.MONSTER) award(player, "adventure/kill_a_mob");
        if (target.m_6095_() == Entity.typeOf("minecraft:ender_dragon")) award(player, "end/kill_dragon");
        say(name(player) + " killed " + describe(target) + ", drops: " + dropped(player.m_284548_(), before));
    }

    private static void attack(ServerPlayer player, String[] w) {
        LivingEntity target = living(player, arg(w, 1));
        float before = target.m_21223_();
        if (w.length > 2 && w[2].equals("bow")) {
            Projectile arrow = new Projectile(Entity.typeOf("minecraft:arrow"), player.m_284548_());
            arrow.setOwner(player);
            // The arrow does a fixed 6 damage, with none of the draw strength, critical bonus or
            // enchantments that change an arrow's damage in the game.
            hit(player, target, player.m_269291_().source("arrow", arrow, player), 6f);
        } else {
            hit(player, target, player.m_269291_().playerAttack(player), meleeDamage(player));
        }
        say(name(player) + " hit " + describe(target) + ": health " + before + " -> " + target.m_21223_());
    }

    private static void hit(ServerPlayer player, LivingEntity target, DamageSource source, float amount) {
        if (target.m_6469_(source, amount)) player.awardStat(new ResourceLocation("damage_dealt"), Math.round(amount * 10f));
    }

    /** Right-click on an entity, per hand: EntityInteractSpecific, then EntityInteract, until one consumes the click. */
    private static void interact(ServerPlayer player, String[] w) {
        Entity target = player.m_284548_().m_6815_(num(w, 1, -1));
        if (target == null) throw new Refused("no entity #" + w[1]);
        player.setShiftKeyDown(w.length > 2 && w[2].equals("sneak"));
        String result = "nothing happens";
        for (InteractionHand hand : InteractionHand.values()) {
            PlayerInteractEvent event = new PlayerInteractEvent.EntityInteractSpecific(player, hand, target);
            if (!post(event) || !event.getCancellationResult().consumesAction()) {
                event = new PlayerInteractEvent.EntityInteract(player, hand, target);
                post(event);
            }
            if (event.isCanceled()) result = event.getCancellationResult().toString();
            if (event.isCanceled() && event.getCancellationResult().consumesAction()) break;
        }
        player.setShiftKeyDown(false);
        say(name(player) + " right-clicked " + describe(target) + ": " + result);
    }

    private static void breed(ServerPlayer player, String[] w) {
        EntityType<?> type = lookup(ForgeRegistries.ENTITY_TYPES, arg(w, 1), "entity");
        // Both parents are newly spawned for this action, and no food or love mode is needed as it
        // is in the game.
        if (!(spawn(player, type) instanceof AgeableMob a) || !(spawn(player, type) instanceof AgeableMob b)) throw new Refused(w[1] + " cannot breed");
        ServerLevel level = player.m_284548_();
        BabyEntitySpawnEvent event = new BabyEntitySpawnEvent(a, b, a.m_142606_(level, b), player);
        if (post(event) || event.getChild() == null) throw new Refused("the pair #" + a.m_19879_() + " #" + b.m_19879_() + " had no baby");
        AgeableMob child = event.getChild();
        child.m_6863_(true);
        child.m_7678_(a.m_20185_(), a.m_20186_(), a.m_20189_(), 0f, 0f);
        level.m_47205_(child);
        player.awardStat(new ResourceLocation("animals_bred"), 1);
        level.m_47205_(new ExperienceOrb(level, a.m_20185_(), a.m_20186_(), a.m_20189_(), 1 + level.f_46441_.m_188503_(7)));
        award(player, "husbandry/breed_an_animal");
        say(name(player) + " bred " + describe(a) + " and #" + b.m_19879_() + ": baby " + describe(child));
    }

    private static void tame(ServerPlayer player, String[] w) {
        EntityType<?> type = lookup(ForgeRegistries.ENTITY_TYPES, arg(w, 1), "entity");
        // Taming here needs no item and always succeeds unless the event is cancelled, and the
        // owner is stored in the Forge persistent data rather than set the way the game's tamable
        // animals set it.
        if (!TAMABLE.contains(key(type).m_135815_()) || !(spawn(player, type) instanceof AgeableMob animal)) throw new Refused(w[1] + " cannot be tamed");
        if (post(new AnimalTameEvent(animal, player))) throw new Refused("taming " + describe(animal) + " was cancelled");
        animal.getPersistentData().m_128362_("Owner", player.m_20148_());
        award(player, "husbandry/tame_an_animal");
        say(name(player) + " tamed " + describe(animal));
    }

    private static void fish(ServerPlayer player, String[] w) {
        ServerLevel level = player.m_284548_();
        // For example, a roll of 70 subtracts 60 for cod and leaves 10, which is not below zero,
        // so the loop moves on; subtracting 25 for salmon gives -15, so salmon is chosen.
        int roll = level.f_46441_.m_188503_(100), i = 0;
        while ((roll -= Integer.parseInt(FISH[i + 1])) >= 0) i += 2;
        Item item = w.length > 1 ? item(w[1]) : Items.get(FISH[i]);
        List<ItemStack> loot = List.of(new ItemStack(item));
        if (post(new ItemFishedEvent(player, new ArrayList<>(loot)))) throw new Refused("the catch got away");
        for (ItemStack stack : loot) {
            ItemEntity entity = new ItemEntity(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), stack.m_41777_());
            level.m_47205_(entity);
            entity.playerTouch(player);
            level.m_47205_(new ExperienceOrb(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), 1 + level.f_46441_.m_188503_(6)));
            if (List.of(FISH).contains(key(stack.m_41720_()).m_135815_())) {
                player.awardStat(new ResourceLocation("fish_caught"), 1);
                award(player, "husbandry/fishy_business");
            }
        }
        if (player.m_21205_().m_150930_(Items.f_42523_)) wear(player, player.m_21205_());
        say(name(player) + " caught " + key(item));
    }

    private static void craft(ServerPlayer player, String[] w) {
        Item item = item(arg(w, 1));
        Recipe<?> recipe = recipe(player, item, false);
        int made = 0;
        // Ingredients come from anywhere in the inventory with no grid layout, and an item with no
        // crafting recipe is made for free; the game needs the recipe's pattern laid out in a
        // crafting grid.
        for (int i = 0; i < num(w, 2, 1) && (recipe == null || player.m_7500_() || consume(player, recipe.m_7527_())); i++) {
            ItemStack result = recipe != null ? recipe.m_8043_(null).m_41777_() : new ItemStack(item);
            player.awardStat(Stats.f_12981_.m_12902_(item), result.m_41613_());
            post(new PlayerEvent.ItemCraftedEvent(player, result.m_41777_()));
            made += result.m_41613_();
            player.m_150109_().placeItemBackInInventory(result);
        }
        if (made == 0) throw new Refused(name(player) + " lacks the ingredients for " + key(item));
        say(name(player) + " crafted " + made + " " + key(item) + (recipe == null ? " (no recipe known)" : ""));
    }

    private static void smelt(ServerPlayer player, String[] w) {
        Item item = item(arg(w, 1));
        Recipe<?> recipe = recipe(player, item, true);
        int count = 0;
        while (count < num(w, 2, 1) && (recipe == null || player.m_7500_() || consume(player, recipe.m_7527_()))) count++;
        if (count == 0) throw new Refused(name(player) + " has nothing to smelt into " + key(item));
        player.awardStat(Stats.f_12981_.m_12902_(item), count);
        if (recipe instanceof AbstractCookingRecipe cooking) {
            float xp = cooking.m_43750_() * count;
            int whole = (int) xp + (player.m_217043_().m_188501_() < xp - (int) xp ? 1 : 0);
            if (whole > 0) ExperienceOrb.m_147082_(player.m_284548_(), player.m_20182_(), whole);
        }
        post(new PlayerEvent.ItemSmeltedEvent(player, new ItemStack(item, count)));
        player.m_150109_().placeItemBackInInventory(new ItemStack(item, count));
        if (key(item).m_135815_().equals("iron_ingot")) award(player, "story/smelt_iron");
        say(name(player) + " smelted " + count + " " + key(item));
    }

    /** Vanilla finishes using the item (food, used stat, the stack shrinks), then fires LivingEntityUseItemEvent.Finish with a copy. */
    private static void eat(ServerPlayer player, String[] w) {
        Item item = item(arg(w, 1));
        FoodProperties food = item.food();
        if (food == null) throw new Refused(w[1] + " is not food");
        ItemStack stack = need(player, item), copy = stack.m_41777_();
        if (!player.m_36324_().needsFood() && !food.canAlwaysEat() && !player.m_7500_()) throw new Refused(name(player) + " is not hungry");
        int before = player.m_36324_().m_38702_();
        player.m_36324_().eat(food);
        player.awardStat(Stats.f_12982_.m_12902_(item), 1);
        if (!player.m_7500_()) stack.m_41774_(1);
        post(new LivingEntityUseItemEvent.Finish(player, copy, stack));
        say(name(player) + " ate " + key(item) + ": food " + before + " -> " + player.m_36324_().m_38702_());
    }

    private static void burn(ServerPlayer player, String[] w) {
        ItemStack stack = need(player, item(arg(w, 1)));
        int count = num(w, 2, 1);
        if (stack.m_41613_() < count) throw new Refused(name(player) + " has fewer than " + count + " " + w[1] + " in one stack");
        ItemEntity entity = player.m_36176_(stack.m_41620_(count), true);
        entity.setSurroundings(false, true);
        for (int t = 0; t < 40 && !entity.isRemoved(); t++) entity.tick();
        say(entity.m_32055_().m_41613_() + " " + w[1] + (entity.isRemoved() ? " burned in lava" : " floats on the lava unharmed"));
    }

    private static void hold(ServerPlayer player, String[] w) {
        Inventory inventory = player.m_150109_();
        Item item = item(arg(w, 1));
        for (int slot = 0; slot < 36; slot++) {
            if (!inventory.m_8020_(slot).m_150930_(item)) continue;
            if (slot < 9) {
                inventory.selected = slot;
            } else {
                ItemStack selected = inventory.m_8020_(inventory.selected);
                inventory.m_6836_(inventory.selected, inventory.m_8020_(slot));
                inventory.m_6836_(slot, selected);
            }
            say(name(player) + " holds " + inventory.getSelected().m_41613_() + " " + key(item));
            return;
        }
        throw new Refused(name(player) + " has no " + key(item));
    }

    private static void award(ServerPlayer player, String path) {
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(new ResourceLocation("minecraft", path));
        if (advancement != null) award(player, advancement);
    }

    private static boolean award(ServerPlayer player, Advancement advancement) {
        if (!player.m_8960_().awardAll(advancement)) return false;
        post(new AdvancementEvent.AdvancementEarnEvent(player, advancement));
        // The game also checks the announceAdvancements game rule before it announces an
        // advancement; that rule is not checked here.
        if (advancement.m_138320_() != null && advancement.m_138320_().shouldAnnounceChat()) {
            player.f_8924_.m_6846_().broadcastSystemMessage(Component.m_237113_(name(player) + " has made the advancement ["
                    + advancement.m_138320_().m_14977_().getString() + "]"), false);
        }
        return true;
    }

    private static void hurt(ServerPlayer player, String[] w) {
        float amount = Float.parseFloat(arg(w, 1));
        String from = w.length > 2 ? w[2] : "generic";
        DamageSource source = player.m_269291_().source(from, null, null);
        if (from.matches("\\d+")) {
            if (!(player.m_284548_().m_6815_(Integer.parseInt(from)) instanceof LivingEntity attacker)) throw new Refused("no living entity #" + from);
            source = attacker instanceof Player p ? p.m_269291_().playerAttack(p) : player.m_269291_().mobAttack(attacker);
        }
        float before = player.m_21223_();
        player.m_6469_(source, amount);
        say(name(player) + " took " + amount + " " + source.getMsgId() + " damage: health " + before + " -> " + player.m_21223_()
                + (player.isDeadOrDying() ? ", died" : ""));
    }

    /** The client jumps (LivingJumpEvent on the client, where the jump perk acts), then the server (event, jump stat, exhaustion). */
    private static void jump(ServerPlayer player, String[] w) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        String speed = "";
        if (local != null && local.m_20148_().equals(player.m_20148_())) {
            local.jumpFromGround();
            speed = ", upward speed " + Math.round(local.m_20184_().f_82480_ * 1000) / 1000.0;
            local.m_20334_(0, 0, 0);
        }
        player.jumpFromGround();
        player.m_20334_(0, 0, 0);
        say(name(player) + " jumped" + speed);
    }

    private static void pearl(ServerPlayer player, String[] w) {
        BlockPos pos = pos(player, w, 1);
        ItemStack pearl = need(player, Items.f_42584_);
        player.awardStat(Stats.f_12982_.m_12902_(Items.f_42584_), 1);
        if (!player.m_7500_()) pearl.m_41774_(1);
        EntityTeleportEvent.EnderPearl event = new EntityTeleportEvent.EnderPearl(player, 5f);
        // The player moves straight to the target with no pearl in flight, and the game's small
        // chance of an endermite appearing is left out.
        if (post(event)) throw new Refused("the pearl landed at " + at(pos) + " but " + name(player) + " stayed");
        float before = player.m_21223_();
        player.setPos(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        player.m_6469_(player.m_269291_().fall(), event.getAttackDamage());
        say(name(player) + " teleported to " + at(pos) + ": health " + before + " -> " + player.m_21223_());
    }

    /** EntityTravelToDimensionEvent (cancelled: stays), the move, then PlayerChangedDimensionEvent (leaving the End: the respawn event). */
    private static void dimension(ServerPlayer player, String[] w) {
        String id = arg(w, 1).replaceFirst("^(minecraft:)?(the_)?", "");
        ResourceKey<Level> key = Level.dimensionKey(id.contains(":") ? id : "minecraft:" + (id.equals("overworld") ? id : "the_" + id));
        ServerLevel from = player.m_284548_(), to = player.f_8924_.m_129880_(key);
        if (to == null || to == from) throw new Refused(to == null ? "no dimension " + w[1] : name(player) + " is already there");
        if (post(new EntityTravelToDimensionEvent(player, key))) throw new Refused("travel to " + key.m_135782_() + " was cancelled");
        player.f_8924_.m_6846_().changeDimension(player, to);
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local != null && local.m_20148_().equals(player.m_20148_())) {
            Minecraft.m_91087_().f_91073_ = new ClientLevel(key, player.f_8924_.getSeed(), player.f_8924_.getGameRules());
            local.setLevel(Minecraft.m_91087_().f_91073_);
        }
        boolean leftEnd = from.m_46472_().equals(Level.END) && key.equals(Level.OVERWORLD);
        post(leftEnd ? new PlayerEvent.PlayerRespawnEvent(player, true) : new PlayerEvent.PlayerChangedDimensionEvent(player));
        if (key.equals(Level.NETHER)) award(player, "story/enter_the_nether");
        if (key.equals(Level.END)) award(player, "story/enter_the_end");
        say(name(player) + " is now in " + key.m_135782_());
    }

    private static boolean post(Event event) {
        return MinecraftForge.EVENT_BUS.post(event);
    }

    private static void say(String line) {
        System.out.println("[" + word + "] " + line);
    }

    private static String arg(String[] w, int i) {
        if (i >= w.length) throw new Refused("missing argument " + i);
        return w[i];
    }

    private static int num(String[] w, int i, int fallback) {
        return i < w.length ? Integer.parseInt(w[i]) : fallback;
    }

    static ResourceLocation id(String text) {
        return new ResourceLocation(text.contains(":") ? text : "minecraft:" + text);
    }

    /** X Y Z at w[i..i+2]; "~" and "~N" are relative to the player. */
    private static BlockPos pos(ServerPlayer player, String[] w, int i) {
        int[] base = {player.m_20183_().m_123341_(), player.m_20183_().m_123342_(), player.m_20183_().m_123343_()}, c = new int[3];
        for (int k = 0; k < 3; k++) {
            String s = arg(w, i + k);
            c[k] = s.startsWith("~") ? base[k] + (s.length() > 1 ? Integer.parseInt(s.substring(1)) : 0) : Integer.parseInt(s);
        }
        return new BlockPos(c[0], c[1], c[2]);
    }

    private static String at(BlockPos pos) {
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    private static BlockPos freeSpot(ServerPlayer player) {
        for (int dx = 2; dx < 200; dx++) {
            BlockPos pos = player.m_20183_().m_7918_(dx, 0, 0);
            if (player.m_284548_().m_8055_(pos).m_60795_()) return pos;
        }
        throw new Refused("no free spot near " + name(player));
    }

    private static <V> V lookup(IForgeRegistry<V> registry, String text, String what) {
        ResourceLocation id = id(text);
        if (registry.containsKey(id)) return registry.getValue(id);
        for (ResourceLocation key : registry.getKeys()) if (!text.contains(":") && key.m_135815_().equals(text)) return registry.getValue(key);
        throw new Refused("unknown " + what + " " + text);
    }

    private static Item item(String text) {
        return lookup(ForgeRegistries.ITEMS, text, "item");
    }

    private static Block block(String text) {
        Block placed = ForgeRegistries.ITEMS.containsKey(id(text)) ? Block.m_49814_(item(text)) : Blocks.f_50016_;
        return placed != Blocks.f_50016_ ? placed : lookup(ForgeRegistries.BLOCKS, text, "block");
    }

    private static ResourceLocation key(Object value) {
        ResourceLocation key = value instanceof Item item ? ForgeRegistries.ITEMS.getKey(item)
                : value instanceof Block block ? ForgeRegistries.BLOCKS.getKey(block)
                : value instanceof EntityType<?> type ? ForgeRegistries.ENTITY_TYPES.getKey(type) : null;
        return key == null ? new ResourceLocation("minecraft:air") : key;
    }

    private static String name(Player player) {
        return player.m_36316_().getName();
    }

    private static String describe(BlockState state) {
        Block block = state.m_60734_();
        return key(block) + (block.age() == null ? "" : "[age=" + block.ageOf(state) + "]");
    }

    private static String describe(Entity entity) {
        return entity.m_5446_().getString() + " #" + entity.m_19879_();
    }

    private static Entity spawn(ServerPlayer player, EntityType<?> type) {
        Entity entity = Entity.create(type, player.m_284548_());
        entity.m_7678_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_(), 0f, 0f);
        player.m_284548_().m_47205_(entity);
        return entity;
    }

    private static LivingEntity living(ServerPlayer player, String text) {
        Entity entity = text.matches("\\d+") ? player.m_284548_().m_6815_(Integer.parseInt(text))
                : spawn(player, lookup(ForgeRegistries.ENTITY_TYPES, text, "entity"));
        if (entity instanceof LivingEntity living && entity.m_6084_()) return living;
        if (entity != null && !(entity instanceof Player)) entity.m_146870_();
        throw new Refused("no living entity " + text);
    }

    /** The attack-damage attribute with the held weapon's damage added to it while it is held, as the game does. */
    private static float meleeDamage(ServerPlayer player) {
        AttributeInstance attack = player.m_21051_(Attributes.f_22281_);
        if (player.m_21205_().m_41720_() instanceof TieredItem tool) {
            // Attack cooldown, critical hits and enchantments such as Sharpness, which change
            // melee damage in the game, play no part in this value.
            attack.m_22125_(new AttributeModifier(WEAPON, "weapon", tool.tierLevel() + switch (tool.toolKind()) {
                case "sword" -> 3;
                case "axe" -> 5;
                case "hoe" -> -tool.tierLevel();
                default -> 1;
            }, AttributeModifier.Operation.ADDITION));
        }
        float damage = (float) attack.getValue();
        attack.m_22120_(WEAPON);
        return damage;
    }

    private static float toolSpeed(ItemStack stack, BlockState state) {
        if (!(stack.m_41720_() instanceof TieredItem tool)) return 1f;
        String need = state.m_60734_().properties().tool;
        boolean right = need != null && need.startsWith(tool.toolKind()) || tool.toolKind().equals("axe") && state.m_204336_(BlockTags.f_144280_);
        int tier = List.of("wooden", "stone", "iron", "diamond", "netherite", "golden").indexOf(tool.tier());
        return right && tier >= 0 ? new float[]{2, 4, 6, 8, 9, 12}[tier] : 1f;
    }

    private static void wear(ServerPlayer player, ItemStack tool) {
        if (!tool.m_41763_() || player.m_7500_()) return;
        // A use always costs exactly one point of durability, whereas the game's Unbreaking
        // enchantment can skip it.
        tool.m_41721_(tool.m_41773_() + 1);
        if (tool.m_41773_() < tool.m_41776_()) return;
        player.awardStat(Stats.f_12983_.m_12902_(tool.m_41720_()), 1);
        tool.m_41774_(1);
    }

    /** The held stack of the item, else the first in the inventory; none refuses the action (creative players need none). */
    private static ItemStack need(Player player, Item item) {
        Inventory inventory = player.m_150109_();
        if (inventory.getSelected().m_150930_(item)) return inventory.getSelected();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) if (inventory.m_8020_(slot).m_150930_(item)) return inventory.m_8020_(slot);
        if (player.m_7500_()) return ItemStack.f_41583_;
        throw new Refused(name(player) + " has no " + key(item));
    }

    private static boolean consume(ServerPlayer player, List<Ingredient> ingredients) {
        Inventory inventory = player.m_150109_();
        int[] use = new int[inventory.m_6643_()];
        next:
        for (Ingredient ingredient : ingredients) {
            if (ingredient.m_43947_()) continue;
            for (int slot = 0; slot < use.length; slot++) {
                ItemStack stack = inventory.m_8020_(slot);
                if (stack.m_41613_() > use[slot] && ingredient.test(stack)) {
                    use[slot]++;
                    continue next;
                }
            }
            return false;
        }
        for (int slot = 0; slot < use.length; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            for (int i = 0; i < use[slot] && stack.hasCraftingRemainingItem(); i++) player.m_150109_().placeItemBackInInventory(stack.getCraftingRemainingItem());
            stack.m_41774_(use[slot]);
        }
        return true;
    }

    private static Recipe<?> recipe(ServerPlayer player, Item item, boolean cooking) {
        for (Recipe<?> recipe : player.f_8924_.m_129894_().m_44051_()) {
            boolean kind = cooking ? recipe instanceof AbstractCookingRecipe : recipe.type().startsWith("minecraft:crafting_");
            if (kind && recipe.m_8043_(null).m_150930_(item)) return recipe;
        }
        return null;
    }

    private static Set<Integer> ids(ServerLevel level) {
        Set<Integer> ids = new HashSet<>();
        for (Entity entity : level.entities()) ids.add(entity.m_19879_());
        return ids;
    }

    private static String dropped(ServerLevel level, Set<Integer> before) {
        List<String> parts = new ArrayList<>();
        int xp = 0;
        for (Entity entity : level.entities()) {
            if (before.contains(entity.m_19879_())) continue;
            if (entity instanceof ItemEntity item) parts.add(item.m_32055_().m_41613_() + " " + key(item.m_32055_().m_41720_()));
            if (entity instanceof ExperienceOrb orb) xp += orb.getValue();
        }
        if (xp > 0) parts.add(xp + " xp");
        return parts.isEmpty() ? "none" : String.join(", ", parts);
    }
}
