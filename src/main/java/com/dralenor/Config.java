package com.dralenor;

import net.minecraftforge.common.ForgeConfigSpec;

/** The tunable numbers behind the economy and the tasks, kept in the server config. */
public final class Config {
    /**
     * Built once in the static block below and registered as the server config, so it holds every
     * value defined there.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.IntValue STARTING_COINS;
    /**
     * Charged per commissioned item, so an order for three items costs three fees: 90 MineCoins at
     * the default 30.
     */
    public static final ForgeConfigSpec.IntValue ORDER_FEE;
    public static final ForgeConfigSpec.IntValue DAILY_SWEEP_BONUS;

    /** Shop prices are item value times this factor. */
    public static final ForgeConfigSpec.DoubleValue SHOP_PRICE_MULTIPLIER;
    /**
     * Together with the shop factor this sets the spread. An item worth 100 sells in the shop for
     * 125 and is offered by traders for 90 at the defaults.
     */
    public static final ForgeConfigSpec.DoubleValue TRADER_PRICE_MULTIPLIER;
    /**
     * Unlike the shop and trader factors, this may be 0, which makes everything sold to the trader
     * pay nothing.
     */
    public static final ForgeConfigSpec.DoubleValue SELL_MULTIPLIER;
    /** Factor applied to task rewards. */
    public static final ForgeConfigSpec.DoubleValue TASK_REWARD_MULTIPLIER;

    /** Factor applied to everything the service counter charges. */
    public static final ForgeConfigSpec.DoubleValue SERVICE_PRICE_MULTIPLIER;
    /** Most MineCoins a player may have invested over all funds together. 0 = no paying in. */
    public static final ForgeConfigSpec.IntValue INVEST_LIMIT;
    /** Price of one more row of nine slots in a player's own listings. */
    public static final ForgeConfigSpec.IntValue LISTING_ROW_PRICE;
    /** One-time price of a rented storage slot. */
    public static final ForgeConfigSpec.IntValue STORAGE_SLOT_PRICE;
    /** MineCoins a rented storage slot costs per morning; the daily rate moves it. */
    public static final ForgeConfigSpec.IntValue STORAGE_RENT;
    /** Experience the recycler yields per MineCoin of value. */
    public static final ForgeConfigSpec.DoubleValue RECYCLE_XP;
    /** MineCoins per XP point for selling a whole skill, before the daily rate. */
    public static final ForgeConfigSpec.DoubleValue SKILL_SELL_RATE;

    static {
        // Every value must be defined before build(). The push/pop pairs decide which section each
        // key lands in.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.push("economy");
        STARTING_COINS = b.comment("MineCoins a player starts with.")
                .defineInRange("startingCoins", 0, 0, 1_000_000);
        ORDER_FEE = b.comment("Fee in MineCoins for commissioning one item at the trader.")
                .defineInRange("orderFee", 30, 0, 100_000);
        SHOP_PRICE_MULTIPLIER = b.comment("Shop prices are item value times this factor.")
                .defineInRange("shopPriceMultiplier", 1.25, 0.1, 100.0);
        TRADER_PRICE_MULTIPLIER = b.comment("Trader offer prices are item value times this factor.")
                .defineInRange("traderPriceMultiplier", 0.90, 0.1, 100.0);
        SELL_MULTIPLIER = b.comment("Global factor applied to everything sold to the trader.")
                .defineInRange("sellMultiplier", 1.0, 0.0, 100.0);
        SERVICE_PRICE_MULTIPLIER = b.comment("Global factor applied to everything the service counter charges.")
                .defineInRange("servicePriceMultiplier", 1.0, 0.0, 100.0);
        // 0 blocks all paying in rather than lifting the cap. The upper bound of 1,000,000,000
        // still fits an int.
        INVEST_LIMIT = b.comment("Most MineCoins a player may have invested across all funds. 0 disables paying in.")
                .defineInRange("investLimit", 1000, 0, 1_000_000_000);
        LISTING_ROW_PRICE = b.comment("Price of one more row of nine slots for a player's own trades.")
                .defineInRange("listingRowPrice", 1000, 0, 1_000_000_000);
        STORAGE_SLOT_PRICE = b.comment("One-time price for unlocking a rented storage slot.")
                .defineInRange("storageSlotPrice", 15, 0, 1_000_000);
        // A change here only affects slots unlocked afterwards, since each slot keeps the rent it
        // was unlocked at.
        STORAGE_RENT = b.comment("Usual rent per storage slot and morning. The daily rate moves it; a slot keeps the rent it was unlocked at.")
                .defineInRange("storageRent", 20, 0, 1_000_000);
        RECYCLE_XP = b.comment("Experience points the recycler pays per MineCoin of item value.")
                .defineInRange("recycleXpPerValue", 0.15, 0.0, 100.0);
        SKILL_SELL_RATE = b.comment("MineCoins paid per XP point when a whole skill is sold, before the daily rate.")
                .defineInRange("skillSellPerXp", 0.25, 0.0, 100.0);
        // Closes "economy"; without it the task keys would nest inside the economy section.
        b.pop();

        b.push("tasks");
        // Declared among the economy fields but stored under the "tasks" section, so its key is
        // tasks.taskRewardMultiplier.
        TASK_REWARD_MULTIPLIER = b.comment("Global factor applied to task payouts.")
                .defineInRange("taskRewardMultiplier", 1.0, 0.0, 100.0);
        // Paid only when every daily task of a day is finished, on top of the tasks' own payouts.
        DAILY_SWEEP_BONUS = b.comment("Bonus MineCoins for finishing every daily task of a day.")
                .defineInRange("dailySweepBonus", 100, 0, 100_000);
        b.pop();

        // Must come after all defines, because values defined on the builder after build() are not
        // part of SPEC.
        SPEC = b.build();
    }

    private Config() {}
}
