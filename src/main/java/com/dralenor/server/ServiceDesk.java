/*
 * Computes and performs the service desk's paid item and player services. options builds the
 * priced list for one service against the desk slot item from live state, and sendQuote ships that
 * list to the client. use rebuilds the same list, checks the chosen id and the client's expected
 * price against it, charges coins, applies the effect and requests a fresh quote. Every price goes
 * through price, which combines a raw value with MARKUP, the day's service rate, the configured
 * multiplier and the player's discount. Option ids are enchantment registry ids, blessing indices,
 * or the reserved constants above that range.
 */
package com.dralenor.server;

import com.dralenor.Config;
import com.dralenor.data.Offers;
import com.dralenor.data.PlayerProgress;
import com.dralenor.economy.Pricing;
import com.dralenor.economy.Services;
import com.dralenor.economy.Services.Option;
import com.dralenor.economy.Services.Service;
import com.dralenor.economy.Values;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;
import com.dralenor.task.Skill;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * What the service desk can actually do to an item.
 *
 * <p>Every service derives its options from live state on each quote request and prices
 * them through the day's service rate and the player's discount.
 */
public final class ServiceDesk {
    // Option ids outside the enchantment registry range.
    private static final int RESET_WORK = 1_000_000;
    /**
     * EXTRACT is a purify option that moves enchantments onto a new book; FEAST is the
     * heal-and-feed blessing option.
     */
    private static final int EXTRACT = 1_000_001;
    private static final int FEAST = 1_000_002;

    /** Markup applied to every service price. */
    private static final double MARKUP = 1.18;

    /**
     * Suffixes joined to tier prefixes to find upgrade pairs by registry name, such as iron_ plus
     * pickaxe.
     */
    private static final String[] GEAR = {"sword", "pickaxe", "axe", "shovel", "hoe",
            "helmet", "chestplate", "leggings", "boots"};
    /**
     * Cached upgrade map, null until the first call; once filled it is reused, so later registry
     * changes are not picked up.
     */
    private static Map<Item, Item> upgrades;

    private ServiceDesk() {
    }

    /** The upgrade ladder, built lazily from registry names; missing items are skipped. */
    private static Map<Item, Item> upgrades() {
        if (upgrades != null) {
            return upgrades;
        }
        // An identity map, since Item instances are registry singletons compared by reference.
        Map<Item, Item> map = new IdentityHashMap<>();
        for (String part : GEAR) {
            // Parts listed in ARMOR use the leather chain, all others the wooden one; ARMOR is a
            // static constant, so it is already set when this lazy method first runs.
            boolean armor = java.util.List.of(ARMOR).contains(part);
            String[] chain = armor
                    ? new String[]{"leather", "chainmail", "iron", "diamond", "netherite"}
                    : new String[]{"wooden", "stone", "iron", "diamond", "netherite"};
            // Links each adjacent pair: for pickaxe, wooden to stone, stone to iron, iron to
            // diamond, diamond to netherite; netherite gets no successor.
            for (int i = 0; i + 1 < chain.length; i++) {
                link(map, chain[i] + "_" + part, chain[i + 1] + "_" + part);
            }
            // Golden gear upgrades straight into the diamond tier.
            link(map, "golden_" + part, "diamond_" + part);
        }
        upgrades = map;
        return map;
    }

    private static final String[] ARMOR = {"helmet", "chestplate", "leggings", "boots"};

    /**
     * Skips the pair unless both names resolve to a non-null item other than Items.f_41852_, so
     * gear that does not exist leaves no entry.
     */
    private static void link(Map<Item, Item> map, String from, String to) {
        Item source = ForgeRegistries.ITEMS.getValue(new ResourceLocation(from));
        Item target = ForgeRegistries.ITEMS.getValue(new ResourceLocation(to));
        if (source != null && target != null && source != Items.f_41852_ && target != Items.f_41852_) {
            map.put(source, target);
        }
    }

    /**
     * Multiplies raw by MARKUP, the service's rate for the current day and the configured
     * multiplier, rounds, and clamps to 1..1073741823 before the discount. Example: raw 10 with
     * rate 1 and multiplier 1 gives round(11.8) = 12.
     */
    private static int price(ServerPlayer player, PlayerProgress progress, Service service, double raw) {
        double rate = Services.rate(service,
                ProgressService.day(player.f_8924_), player.f_8924_.m_129783_().m_7328_());
        int price = (int) Math.max(1L, Math.min(1073741823L,
                Math.round(raw * MARKUP * rate * Config.SERVICE_PRICE_MULTIPLIER.get())));
        // The player's discount applies to services as well.
        return Pricing.discounted(price, ProgressService.discount(progress));
    }

    /**
     * Adds a level suffix except when the level is 1 and the maximum level is also 1, so
     * single-level enchantments show no number.
     */
    private static MutableComponent enchantName(Enchantment enchantment, int level) {
        MutableComponent name = Component.m_237115_(enchantment.m_44704_());
        if (level != 1 || enchantment.m_6586_() != 1) {
            name.m_130946_(" ").m_7220_(Component.m_237115_("enchantment.level." + level));
        }
        return name;
    }

    /**
     * Amplifier 0 shows no suffix; amplifier 1 shows the level-2 numeral, since the shown level is
     * amplifier + 1.
     */
    private static MutableComponent effectName(Blessing blessing) {
        MutableComponent name = Component.m_237115_(blessing.effect.m_19481_());
        if (blessing.amplifier > 0) {
            name.m_130946_(" ").m_7220_(Component.m_237115_("enchantment.level." + (blessing.amplifier + 1)));
        }
        return name;
    }

    /**
     * True for either of the two book items that the enchant and purify paths handle specially.
     */
    private static boolean isBook(ItemStack stack) {
        return stack.m_150930_(Items.f_42517_) || stack.m_150930_(Items.f_42690_);
    }

    /**
     * The service's options against this exact item, priced. Empty when the service needs
     * an item and the slot is empty.
     */
    public static List<Option> options(ServerPlayer player, PlayerProgress progress,
                                       Service service, ItemStack stack) {
        List<Option> options = new ArrayList<>();
        // An item-based service with an empty slot returns the empty list, so nothing is priced
        // against an empty stack.
        if (service.needsItem && stack.m_41619_()) {
            return options;
        }
        switch (service) {
            case REPAIR -> {
                // Only damageable items that carry damage get an option; its preview is a copy
                // with damage reset to 0.
                if (stack.m_41763_() && stack.m_41768_()) {
                    ItemStack fixed = stack.m_41777_();
                    fixed.m_41721_(0);
                    // Tradable items are priced by the resale value the repair restores.
                    double raw = Values.tradable(stack.m_41720_())
                            ? (Values.resale(fixed) - Values.resale(stack)) * 0.7
                            : stack.m_41773_() * 0.05;
                    // The quote covers a full repair; use scales it to the points actually
                    // repaired through Services.repairCost. For a non-tradable item with 200
                    // damage the raw value is 200 × 0.05 = 10.
                    options.add(new Option(0, Component.m_237119_(), Component.m_237119_(),
                            price(player, progress, service, raw), fixed));
                }
            }
            case UPGRADE -> {
                // Items not on the ladder give null and get no option; the target tier must also
                // be tradable.
                Item target = upgrades().get(stack.m_41720_());
                if (target != null && Values.tradable(target)) {
                    // The result keeps the stack count, and the tag is copied so editing the
                    // result leaves the source untouched.
                    ItemStack result = new ItemStack(target, stack.m_41613_());
                    if (stack.m_41782_()) {
                        result.m_41751_(stack.m_41783_().m_6426_()); // enchantments carry up
                    }
                    // Keep the wear proportion.
                    if (stack.m_41768_() && result.m_41763_()) {
                        // Wear is carried as a fraction: damage 50 of 250 is 0.2, which on a
                        // 1561-durability target gives round(312.2) = 312, capped at max - 1 so
                        // the item never ends fully broken.
                        double worn = (double) stack.m_41773_() / stack.m_41776_();
                        result.m_41721_((int) Math.min(result.m_41776_() - 1, Math.round(worn * result.m_41776_())));
                    }
                    // Value of the new tier, less part of the old item's value.
                    double raw = Math.max(5, (Values.base(target)
                            - 0.6 * Values.base(stack.m_41720_())) * 1.2) * stack.m_41613_();
                    // Raw cost example: target base 100 and old base 40 give (100 - 24) × 1.2 =
                    // 91.2 per item, floored at 5, then multiplied by the stack count.
                    options.add(new Option(0, result.m_41786_(),
                            Component.m_237119_(), price(player, progress, service, raw), result));
                }
            }
            case ENCHANT -> {
                // Enchanting acts only on single items, so a stack of several gets no options.
                if (stack.m_41613_() != 1) {
                    break;
                }
                boolean book = isBook(stack);
                Map<Enchantment, Integer> existing = EnchantmentHelper.m_44831_(stack);
                // Walks every registered enchantment, skipping curses and, for books, those not
                // allowed on books, or for other items, those that cannot apply to the stack.
                for (Enchantment enchantment : ForgeRegistries.ENCHANTMENTS) {
                    if (enchantment.m_6589_()
                            || (book ? !enchantment.isAllowedOnBooks() : !enchantment.m_6081_(stack))) {
                        continue;
                    }
                    int current = existing.getOrDefault(enchantment, 0);
                    // Skips enchantments already at their maximum; a new one must be compatible
                    // with all present ones, while raising an existing one skips that check.
                    if (current >= enchantment.m_6586_() || (current == 0 && !compatible(enchantment, existing))) {
                        continue;
                    }
                    // The price is the worth gained by one level: going from 2 to 3 costs
                    // (worth(3) - worth(2)) × 1.25, and a new enchantment pays worth(1) in full.
                    double before = current == 0 ? 0 : Values.enchantWorth(enchantment, current);
                    double raw = (Values.enchantWorth(enchantment, current + 1) - before) * 1.25;
                    Component detail = current == 0
                            ? Component.m_237115_("gui.progressing.service.enchant.new")
                            : Component.m_237110_("gui.progressing.service.enchant.raise", current, current + 1);
                    // The option id is the enchantment's registry id, which use maps back to the
                    // enchantment; enchant options carry an empty preview.
                    options.add(new Option(BuiltInRegistries.f_256876_.m_7447_(enchantment),
                            enchantName(enchantment, current + 1), detail,
                            price(player, progress, service, raw), ItemStack.f_41583_));
                }
            }
            case PURIFY -> {
                // Purifying also needs exactly one item in the slot.
                if (stack.m_41613_() != 1) {
                    break;
                }
                Map<Enchantment, Integer> existing = EnchantmentHelper.m_44831_(stack);
                double worth = 0;
                // Each present enchantment, curse or not, gets its own removal option; worth adds
                // up only the non-curse ones and is used for the extract price.
                for (var entry : existing.entrySet()) {
                    Enchantment enchantment = entry.getKey();
                    // Null keys are skipped, since they cannot be priced or named.
                    if (enchantment == null) {
                        continue;
                    }
                    double single = Values.enchantWorth(enchantment, entry.getValue());
                    if (!enchantment.m_6589_()) {
                        worth += single;
                    }
                    // Curses cost by their worth; ordinary enchantments a flat fee.
                    double raw = enchantment.m_6589_() ? single * 0.8 : 8.0;
                    // Removing a curse costs 80% of its worth; removing any other enchantment
                    // costs a flat 8 before pricing.
                    options.add(new Option(BuiltInRegistries.f_256876_.m_7447_(enchantment),
                            Component.m_237110_("gui.progressing.service.purify.remove",
                                    enchantName(enchantment, entry.getValue())),
                            Component.m_237115_(enchantment.m_6589_()
                                    ? "gui.progressing.service.purify.curse"
                                    : "gui.progressing.service.purify.enchant"),
                            price(player, progress, service, raw), ItemStack.f_41583_));
                }
                // Extraction is offered only for enchanted non-book items, at 20% of their
                // non-curse worth with a floor of 10; the preview is the book that use gives the
                // player.
                if (!existing.isEmpty() && !isBook(stack)) {
                    ItemStack book = new ItemStack(Items.f_42690_);
                    EnchantmentHelper.m_44865_(existing, book);
                    options.add(new Option(EXTRACT, Component.m_237115_("gui.progressing.service.purify.extract"),
                            Component.m_237115_("gui.progressing.service.purify.extract.detail"),
                            price(player, progress, service, Math.max(10, worth * 0.2)), book));
                }
                // Each point of the work counter, which use clears by removing the RepairCost tag,
                // adds 6 to a base of 10: 3 points cost 28 raw.
                int work = stack.m_41610_();
                if (work > 0) {
                    options.add(new Option(RESET_WORK, Component.m_237115_("gui.progressing.service.purify.work"),
                            Component.m_237110_("gui.progressing.service.purify.work.detail", work),
                            price(player, progress, service, 10 + 6.0 * work), ItemStack.f_41583_));
                }
            }
            case BLESSING -> {
                // Blessings need no item; each table entry becomes an option whose id is its
                // index, with the duration shown in whole minutes, so 480 seconds shows 8.
                for (int i = 0; i < BLESSINGS.length; i++) {
                    Blessing blessing = BLESSINGS[i];
                    options.add(new Option(i, effectName(blessing),
                            Component.m_237110_("gui.progressing.service.blessing.minutes", blessing.seconds / 60),
                            price(player, progress, service, blessing.cost), ItemStack.f_41583_));
                }
                // Full heal and food refill.
                options.add(new Option(FEAST, Component.m_237115_("gui.progressing.service.blessing.feast"),
                        Component.m_237115_("gui.progressing.service.blessing.feast.detail"),
                        price(player, progress, service, 30), ItemStack.f_41583_));
            }
            default -> {
            }
        }
        return options;
    }

    /**
     * Whether a new enchantment is compatible with every one already present.
     */
    private static boolean compatible(Enchantment enchantment, Map<Enchantment, Integer> existing) {
        // Checks against every present enchantment except itself, ignoring null keys; an empty map
        // is always compatible.
        for (Enchantment other : existing.keySet()) {
            if (other != null && other != enchantment && !enchantment.m_44695_(other)) {
                return false;
            }
        }
        return true;
    }

    /** Sends the current options for the menu's service and desk slot. */
    public static void sendQuote(ServerPlayer player, ProgressMenu menu) {
        PlayerProgress progress = ProgressService.get(player);
        Service service = menu.service;
        // Services that need no item are quoted against an empty stack, so the slot's contents do
        // not affect them.
        ItemStack stack = service.needsItem ? menu.serviceSlot.m_8020_(0) : ItemStack.f_41583_;
        Network.toPlayer(player, new Packets.ServiceQuote(service.ordinal(),
                options(player, progress, service, stack)));
    }

    // ------------------------------------------------------------------ trade

    /**
     * Perform the chosen service option on the desk slot.
     *
     * @param param repair points for the repair service
     */
    public static void use(ServerPlayer player, int serviceIndex, int optionId, int param, int expectedPrice) {
        // Does nothing unless the progress menu is open and the service index lies within
        // Service.VALUES.
        if (!(player.f_36096_ instanceof ProgressMenu menu)
                || serviceIndex < 0 || serviceIndex >= Service.VALUES.length) {
            return;
        }
        Service service = Service.VALUES[serviceIndex];
        PlayerProgress progress = ProgressService.get(player);
        ItemStack stack = service.needsItem ? menu.serviceSlot.m_8020_(0) : ItemStack.f_41583_;

        // Re-derive and re-price; a quote that no longer matches is rejected as stale.
        Option option = null;
        // Rebuilds the options from current state instead of trusting the earlier quote; if
        // several share the id, the last one wins.
        for (Option candidate : options(player, progress, service, stack)) {
            if (candidate.id() == optionId) {
                option = candidate;
            }
        }
        // An id that is no longer offered, for example because the slot item changed, is answered
        // by stale, which requests a new quote.
        if (option == null) {
            stale(player, menu);
            return;
        }
        int cost = option.price();
        int points = 0;
        // Repair points are clamped to 1..current damage: a request of 500 on an item with 120
        // damage repairs 120, and 0 repairs 1.
        if (service == Service.REPAIR) {
            points = Math.max(1, Math.min(param, stack.m_41773_()));
            cost = Services.repairCost(option.price(), stack.m_41773_(), points);
        }
        // The charge must equal the price the client saw; any drift in rate, discount or item
        // makes the request stale instead of charging a different amount.
        if (cost != expectedPrice) {
            stale(player, menu);
            return;
        }
        // The balance is checked before any change, so a refused purchase leaves the item and the
        // coins untouched.
        if (progress.coins < cost) {
            ProgressService.feedback(player, false, "too_poor");
            return;
        }

        // Item services name the item in history and feedback, others the option label; enchanting
        // overrides this with the enchantment name below.
        Component subject = service.needsItem ? stack.m_41786_() : option.label();
        SoundEvent sound;
        switch (service) {
            case REPAIR -> {
                stack.m_41721_(stack.m_41773_() - points);
                sound = SoundEvents.f_11671_;
            }
            case UPGRADE -> {
                // Installs a copy of the quoted preview, so the option's own stack is never placed
                // in the slot.
                menu.serviceSlot.m_6836_(0, option.preview().m_41777_());
                sound = SoundEvents.f_12471_;
            }
            case ENCHANT -> {
                // Maps the option id back through the enchantment registry; merge then adds one
                // level or inserts level 1 when it is absent.
                Enchantment enchantment = BuiltInRegistries.f_256876_.m_7942_(optionId);
                if (enchantment == null) {
                    stale(player, menu);
                    return;
                }
                Map<Enchantment, Integer> enchantments = new LinkedHashMap<>(EnchantmentHelper.m_44831_(stack));
                enchantments.merge(enchantment, 1, Integer::sum);
                // An Items.f_42517_ stack is replaced by a fresh Items.f_42690_ stack that
                // receives the enchantments; any other item is enchanted in place.
                ItemStack target = stack.m_150930_(Items.f_42517_) ? new ItemStack(Items.f_42690_) : stack;
                EnchantmentHelper.m_44865_(enchantments, target);
                menu.serviceSlot.m_6836_(0, target);
                subject = option.label();
                sound = SoundEvents.f_11887_;
            }
            case PURIFY -> {
                // RESET_WORK drops the RepairCost tag; EXTRACT clears every enchantment from the
                // item and gives the player the book built in options.
                if (optionId == RESET_WORK) {
                    stack.m_41749_("RepairCost");
                } else if (optionId == EXTRACT) {
                    EnchantmentHelper.m_44865_(Map.of(), stack);
                    ProgressService.give(player, option.preview(), 1);
                } else {
                    Enchantment enchantment = BuiltInRegistries.f_256876_.m_7942_(optionId);
                    Map<Enchantment, Integer> enchantments = new LinkedHashMap<>(EnchantmentHelper.m_44831_(stack));
                    enchantments.remove(enchantment);
                    // For an Items.f_42690_ stack, removing the last enchantment leaves an
                    // Items.f_42517_, otherwise a new f_42690_ with the remaining ones and any
                    // custom name; other items are rewritten in place.
                    if (stack.m_150930_(Items.f_42690_) && enchantments.isEmpty()) {
                        menu.serviceSlot.m_6836_(0, new ItemStack(Items.f_42517_));
                    } else if (stack.m_150930_(Items.f_42690_)) {
                        ItemStack book = new ItemStack(Items.f_42690_);
                        EnchantmentHelper.m_44865_(enchantments, book);
                        if (stack.m_41788_()) {
                            book.m_41714_(stack.m_41786_());
                        }
                        menu.serviceSlot.m_6836_(0, book);
                    } else {
                        EnchantmentHelper.m_44865_(enchantments, stack);
                    }
                }
                sound = SoundEvents.f_11998_;
            }
            case BLESSING -> {
                if (optionId == FEAST) {
                    // Heal to the player's actual maximum health.
                    player.m_5634_(player.m_21233_());
                    player.m_36324_().m_38707_(20, 1.0F);
                } else {
                    // The option id indexes BLESSINGS; the duration is seconds × 20 ticks, so 480
                    // seconds lasts 9600 ticks.
                    Blessing blessing = BLESSINGS[optionId];
                    player.m_7292_(new MobEffectInstance(blessing.effect, blessing.seconds * 20,
                            blessing.amplifier, false, true, true));
                }
                sound = SoundEvents.f_11739_;
            }
            default -> throw new IllegalStateException("Unknown service " + service);
        }
        // Marks the slot changed after every branch, including those that edited the stack in
        // place.
        menu.serviceSlot.m_6596_();
        // Charges through a negative addCoins so the spend is logged as SERVICE history naming the
        // subject.
        ProgressService.addCoins(player, progress, -cost, Offers.HistoryKind.SERVICE,
                Component.m_237110_("history.progressing.service." + service.key(), subject));
        // Commerce XP is a fifth of the cost, at least 1: cost 12 gives 2, cost 3 gives 1.
        ProgressService.addSkillXp(player, progress, Skill.COMMERCE, Math.max(1, cost / 5));
        ProgressService.feedback(player, true, "service." + service.key(), subject);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                sound, SoundSource.PLAYERS, 0.6F, 1.0F);

        // Both the quote and the menu are refreshed, since the slot item and the balance have
        // changed.
        menu.requestQuote();
        menu.m_38946_(); // the item in the slot changed
        ProgressService.sync(player, progress, Packets.Sync.PROFILE);
    }

    /**
     * Reports a stale quote without charging anything, then refreshes the quote and the menu so
     * the client shows current options and prices.
     */
    private static void stale(ServerPlayer player, ProgressMenu menu) {
        ProgressService.feedback(player, false, "stale");
        menu.requestQuote();
        menu.m_38946_();
    }

    // ------------------------------------------------------------------ tables

    private record Blessing(MobEffect effect, int amplifier,
                            int seconds, int cost) {
    }

    /**
     * Timed status effects sold by the blessing service; the option id is the index.
     */
    private static final Blessing[] BLESSINGS = {
            new Blessing(MobEffects.f_19598_, 1, 480, 45),
            new Blessing(MobEffects.f_19596_, 1, 480, 35),
            new Blessing(MobEffects.f_19600_, 0, 480, 50),
            new Blessing(MobEffects.f_19606_, 0, 300, 60),
            new Blessing(MobEffects.f_19605_, 0, 180, 55),
            new Blessing(MobEffects.f_19611_, 0, 900, 20),
            new Blessing(MobEffects.f_19607_, 0, 480, 35),
            new Blessing(MobEffects.f_19608_, 0, 480, 30),
            new Blessing(MobEffects.f_19603_, 1, 480, 20),
            new Blessing(MobEffects.f_19591_, 0, 300, 25),
            new Blessing(MobEffects.f_19621_, 0, 900, 40),
    };


}
