package com.dralenor.economy;

import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Smith services — repair, upgrade, enchant, purify, blessing — and ledger
 * storage with purchasable stack tiers, plus the daily rate for each service.
 */
public final class Services {
    private Services() {
    }

    /** The ledger storage's slot count. */
    public static final int STORAGE_SLOTS = 81;
    /** Per-slot stack sizes, per stack tier (for items that stack to 64). */
    public static final int[] STACK_TIERS = {64, 100, 200, 250};
    /** What each stack tier costs. */
    public static final int[] STACK_PRICES = {0, 2_500, 7_500, 18_000};

    public static int maxStackTier() {
        return STACK_TIERS.length - 1;
    }

    /**
     * A slot's capacity at stack-tier level {@code tier}: the item's max stack
     * scaled by the tier size over 64, and never below the item's own max.
     */
    public static int storageCapacity(ItemStack stack, int tier) {
        int max = stack.m_41741_();
        // An item whose max stack is 1 or less stays at 1 at every tier.
        if (max <= 1) return 1; // tools & co. never stack
        // The tier is clamped, so an out-of-range tier never throws.
        int cap = STACK_TIERS[Math.max(0, Math.min(maxStackTier(), tier))];
        // The division floors. For example, max 64 at tier 2 gives 200, max 16 at tier 2 gives 50,
        // and max 16 at tier 1 gives 25.
        return Math.max(max, max * cap / 64);
    }

    /** What the Smith will work on. */
    public enum Service {
        REPAIR("anvil", true),
        UPGRADE("smithing_table", true),
        ENCHANT("enchanting_table", true),
        PURIFY("grindstone", true),
        BLESSING("beacon", false),
        STORAGE("chest", false);

        public static final Service[] VALUES = values();
        /** Whether the service works on an item placed in the slot. */
        public final boolean needsItem;

        private final ResourceLocation iconId;

        Service(String icon, boolean needsItem) {
            this.iconId = new ResourceLocation(icon);
            this.needsItem = needsItem;
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        public ItemStack icon() {
            return new ItemStack(ForgeRegistries.ITEMS.getValue(iconId));
        }
    }

    /** A quoted service option, synced to the client: label, detail, price and a preview stack. */
    public record Option(int id, Component label, Component detail, int price, ItemStack preview) {
        public void write(FriendlyByteBuf buf) {
            // read() must consume the fields in exactly this order and with the same encodings.
            buf.m_130130_(id);
            buf.m_130083_(label);
            buf.m_130083_(detail);
            buf.m_130130_(price);
            buf.writeItemStack(preview, false);
        }

        public static Option read(FriendlyByteBuf buf) {
            return new Option(buf.m_130242_(), buf.m_130238_(), buf.m_130238_(), buf.m_130242_(), buf.m_130267_());
        }
    }

    /**
     * The smith's rate multiplier for a service on a given day: a deterministic
     * spread per (service, day, world seed), on 0.8..1.25.
     */
    public static double rate(Service service, long day, long worldSeed) {
        // ordinal + 1 keeps the first service from multiplying to 0 and dropping its term. Day 0
        // contributes nothing.
        long h = worldSeed ^ day * -2960836687051489901L ^ (service.ordinal() + 1) * -7046029254386353131L;
        h ^= h >>> 32;
        h *= -49064778989728563L;
        h ^= h >>> 29;
        h *= -4265267296055464877L;
        h ^= h >>> 32;
        double unit = (h >>> 11) / 9_007_199_254_740_992.0;
        return 0.8 + 0.45 * unit;
    }

    /**
     * The cost of repairing {@code points} of {@code damage}: the full repair
     * price prorated, rounded up, at least 1. 0 when there is nothing to repair.
     */
    public static int repairCost(int full, int damage, int points) {
        if (damage <= 0 || points <= 0) return 0;
        // Clamping points to damage keeps the cost at or below the full price.
        points = Math.min(points, damage);
        // This is ceiling division in long. For example, full 100, damage 30 and points 10 give
        // 34.
        return (int) Math.max(1L, ((long) full * points + damage - 1L) / damage);
    }

    /** Durability points restored by repairing {@code percent} of {@code damage}; at least 1 when damaged. */
    public static int repairPoints(int damage, int percent) {
        if (damage <= 0) return 0;
        // For example, damage 3 at 10% rounds 0.3 to 0, which is raised to 1.
        return Math.max(1, Math.min(damage, Math.round(damage * percent / 100.0F)));
    }
}
