/*
 * Drives BusinessService actions through Packets.BusinessAction in one in-game run, checking the
 * feedback keys and the PlayerProgress and Store fields each action changes, then pins the
 * Business formulas to fixed numbers without a game. The in-game steps depend on their order: the
 * store and its product come first so suppliers and staff have a shelf to target, and each hire is
 * fired before the next section reads index 0 of a list. Wages and licence prices are recomputed
 * from the same seed the server uses, so an offer one coin off can be shown to be refused as
 * stale.
 */
package com.dralenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralenor.data.PlayerProgress;
import com.dralenor.data.Store;
import com.dralenor.data.Ventures;
import com.dralenor.economy.Business;
import com.dralenor.economy.MarketTrends;
import com.dralenor.net.Packets;
import com.dralenor.server.BusinessService;
import com.dralenor.server.StoreService;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

class BusinessTest {
    /**
     * The meaning of a through d depends on the action constant; callers pad the slots they leave
     * unused with 0.
     */
    static void act(Game game, int action, int a, int b, int c, int d) {
        game.send(new Packets.BusinessAction(action, a, b, c, d));
    }

    /** A supplier bound to a chest stocks the shelf; staff are hired and managed; a licence, window and decor. */
    @Test
    void suppliersStaffLicencesAndFittings() {
        // Game is closed by try-with-resources even when an assertion fails.
        try (Game game = new Game()) {
            // Coins pay wages, while tc is set separately because supplier setup, the window and
            // the decor are charged in tc.
            game.run("/progressing coins set @s 100000", "key u");
            PlayerProgress p = game.progress();
            p.tc = 1_000_000;
            Store store = StoreTest.open(game, "Depot");
            Item stone = Items.get("stone");
            // Puts stone on shelf slot 0, so the supplier has a product to deliver and a pricer
            // later lands on slot 0.
            StoreTest.act(game, StoreService.SET_PRODUCT, store.id, 0, Item.m_41393_(stone), 0, "");

            // Hiring a SINGLE pack charges its setupTc at once, so the balance becomes 1 000 000
            // minus that cost.
            act(game, BusinessService.SUPPLIER_HIRE, Business.Pack.SINGLE.ordinal(), 0, 0, 0);
            assertEquals("supplier.hired", Game.feedback());
            Ventures.Supplier supplier = p.business.suppliers.get(0);
            assertEquals(1_000_000 - Business.Pack.SINGLE.setupTc, p.tc);
            // Builds a container beside the player, fills it with 40 stone, then uses it while
            // holding a name tag, which binds the supplier to that block.
            BlockPos pos = game.player().m_20183_().m_7918_(2, 0, 0);
            String at = pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
            game.run("container " + at, "give stone 40", "put " + at + " stone 40", "key u", "hold name_tag");
            game.run("use " + at);
            assertEquals(pos, supplier.pos);
            // The shelf is empty when the setup is saved, so all 40 stone move from the container
            // into slot 0 in one step.
            game.send(new Packets.SupplierSetup(supplier.id, store.id, new int[] {Item.m_41393_(stone)}));
            assertEquals("supplier.saved", Game.feedback());
            assertEquals(40, store.slots[0].stock, "the empty shelf is supplied from the chest");
            act(game, BusinessService.SUPPLIER_UPGRADE, supplier.id, Business.Pack.TRIO.ordinal(), 0, 0);
            assertEquals(Business.Pack.TRIO, supplier.pack);
            // Tagging again unbinds the supplier, so bound() turns false.
            act(game, BusinessService.SUPPLIER_TAG, supplier.id, 0, 0, 0);
            assertEquals("supplier.tag", Game.feedback());
            assertTrue(!supplier.bound());
            act(game, BusinessService.SUPPLIER_FIRE, supplier.id, 0, 0, 0);
            assertTrue(p.business.suppliers.isEmpty());

            // The labour and fee rates are rebuilt for day 0 from the same seed the server reads,
            // so the exact quotes are known to the test.
            long seed = game.player().f_8924_.m_129783_().m_7328_();
            double labor = MarketTrends.laborRate(0, seed);
            // An applicant is already waiting at the start, with no action taken.
            Ventures.Applicant applicant = p.business.applicants.get(0);
            int wage = Business.Role.PRICER.wage(applicant.skill(), applicant.personal(), labor);
            // One coin above the quote does not match and is refused as stale; only the exact wage
            // hires, and it is taken from coins.
            act(game, BusinessService.STAFF_HIRE, 0, Business.Role.PRICER.ordinal(), wage + 1, 0);
            assertEquals("stale", Game.feedback());
            int coins = p.coins;
            act(game, BusinessService.STAFF_HIRE, 0, Business.Role.PRICER.ordinal(), wage, 0);
            assertEquals("staff.hired", Game.feedback());
            assertEquals(coins - wage, p.coins);
            Ventures.Employee e = p.business.staff.get(0);
            act(game, BusinessService.STAFF_ASSIGN, e.id, Business.Role.PRICER.ordinal(), store.id, 0);
            assertEquals(0, e.slot);
            act(game, BusinessService.STAFF_STRATEGY, e.id, Business.Strategy.PREMIUM.ordinal(), 0, 0);
            // Offset 50 is over the PREMIUM ceiling and is clamped to maxOffset, 7 by the formula
            // test below.
            act(game, BusinessService.STAFF_OFFSET, e.id, 50, 0, 0);
            assertEquals(Business.maxOffset(Business.Strategy.PREMIUM), e.offset);
            act(game, BusinessService.STAFF_PAY, e.id, Business.Pay.GOOD.ordinal(), 0, 0);
            assertEquals("staff.pay", Game.feedback());
            act(game, BusinessService.STAFF_ASSIGN, e.id, Business.Role.STOCKER.ordinal(), store.id, 0);
            act(game, BusinessService.STAFF_MODE, e.id, 3, 0, 0);
            assertEquals("staff.mode", Game.feedback());
            act(game, BusinessService.STAFF_FIRE, e.id, 0, 0, 0);
            assertTrue(p.business.staff.isEmpty());

            int price = Business.License.TOOLS.price(MarketTrends.feeRate(0, seed));
            act(game, BusinessService.LICENSE, Business.License.TOOLS.ordinal(), price + 1, 0, 0);
            assertEquals("stale", Game.feedback());
            act(game, BusinessService.LICENSE, Business.License.TOOLS.ordinal(), price, 0, 0);
            assertEquals("license.bought", Game.feedback());
            assertTrue(Business.License.TOOLS.in(p.business.licenses));

            // tc is read after the supplier charge, so the difference holds only the level-0
            // window and decor costs.
            int tc = p.tc;
            act(game, BusinessService.WINDOW, store.id, 0, 0, 0);
            act(game, BusinessService.DECOR, store.id, 0, 0, 0);
            assertEquals("fitting.decor", Game.feedback());
            assertEquals(tc - Business.windowCost(0) - Business.decorCost(0), p.tc);
            assertEquals(1, store.window);
            // Store id 999 matches no store and is also reported as stale.
            act(game, BusinessService.WINDOW, 999, 0, 0, 0);
            assertEquals("stale", Game.feedback());
        }
    }

    /** Pricing bands, wages, pay, morale drive, bids, raids and night hours. */
    @Test
    void businessFormulas() {
        // PREMIUM at offset 6 stays inside the band as 1.15 × 1.06, offset 50 reaches the top of
        // 1.24, and FAIR at -50 reaches the floor of 0.87.
        assertEquals(1.15 * 1.06, Business.priceTarget(Business.Strategy.PREMIUM, 6), 1e-9);
        assertEquals(1.24, Business.priceTarget(Business.Strategy.PREMIUM, 50), 1e-9);
        assertEquals(0.87, Business.priceTarget(Business.Strategy.FAIR, -50), 1e-9);
        // The PREMIUM offsets run from -6 to 7, and FAIR clamps -40 up to -13.
        assertEquals(7, Business.maxOffset(Business.Strategy.PREMIUM));
        assertEquals(-6, Business.minOffset(Business.Strategy.PREMIUM));
        assertEquals(-13, Business.clampOffset(Business.Strategy.FAIR, -40));
        assertEquals(21, Business.Role.SELLER.wage(3, 1000, 1.0));      // 18 x 1.15 = 20.7
        // The lowest skill and personal values still give a wage of 1.
        assertEquals(1, Business.Role.PRICER.wage(1, 1, 1.0));
        assertEquals(13, Business.Pack.TRIO.wage(1.0));
        Ventures.Employee e = new Ventures.Employee();
        e.wage = 10;
        // TOP pay lifts a base wage of 10 to 16.
        assertEquals(16, Business.payWage(e, Business.Pay.TOP));
        // drive is bounded: -5 gives the floor 0.7 and 150 gives the cap 1.2.
        assertEquals(0.7, Business.drive(-5), 1e-9);
        assertEquals(1.2, Business.drive(150), 1e-9);
        // With nothing bid, the minimum is 1; otherwise it is 5 % above, so 100 gives 105 and 1000
        // gives 1050.
        assertEquals(1, Business.minBid(0, 0, false));
        assertEquals(105, Business.minBid(100, 50, true));
        assertEquals(1050, Business.minBid(1000, 50, true));
        assertEquals(60, Business.raidChance(50, 80, 0));
        assertEquals(2, Business.raidChance(0, 0, 9));
        assertEquals(1, Business.smuggled(1, 90));
        assertEquals(95, Business.negotiated(100, 5));
        assertEquals(230, Business.blackExchange(2, 1.15));
        // Night starts at 13000 inclusive and is over by 23000; from 23000 it is 1000 ticks to the
        // day's end plus 13000 more, 14000 in all, and untilDawn is 0 at 5000.
        assertTrue(Business.night(13000) && !Business.night(23000) && !Business.night(12999));
        assertEquals(14000, Business.untilNight(23000));
        assertEquals(0, Business.untilDawn(5000));
        assertEquals(40000, Business.windowCost(0));
        assertEquals(0, Business.decorCost(3));
        // A store with decor 2 and an empty list gives a willing bonus of 10 and a cut of 60 %.
        Store s = new Store();
        s.decor = 2;
        assertEquals(10, Business.willingBonus(s, java.util.List.of()));
        assertEquals(60, Business.cutPercent(s, java.util.List.of()));
        assertNotNull(Business.licenseFor(com.dralenor.economy.Category.MAGIC));
    }
}
