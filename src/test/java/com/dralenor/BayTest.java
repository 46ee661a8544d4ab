package com.dralenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralenor.data.PlayerProgress;
import com.dralenor.net.Packets;
import com.dralenor.server.BayService;

import org.junit.jupiter.api.Test;

class BayTest {
    static void act(Game game, int action, int a, String text) {
        game.send(new Packets.BayAction(action, a, 0, 0, 0, text));
    }

    /** J33: the account costs 1000 coins, checks name and nick, and the avatar can change. */
    @Test
    void accountIsCreatedAndAvatarChanges() {
        try (Game game = new Game()) {
            game.run("/progressing coins set @s 999", "key u");
            act(game, BayService.ACCOUNT_CREATE, 3, "Dev Trading\ndev_1");
            assertEquals("too_poor", Game.feedback());
            game.run("/progressing coins set @s 1500");
            act(game, BayService.ACCOUNT_CREATE, 3, "Dev Trading\ndev 1");
            assertEquals("bay.name", Game.feedback());
            act(game, BayService.ACCOUNT_CREATE, 3, " Dev Trading \ndev_1");
            assertEquals("bay.account", Game.feedback());
            PlayerProgress p = game.progress();
            assertEquals(500, p.coins);
            assertEquals("Dev Trading", p.bay.name);
            act(game, BayService.ACCOUNT_AVATAR, 7, "");
            assertEquals(7, p.bay.avatar);
        }
    }

    @Test
    void nameRules() {
        assertTrue(BayService.validName("a.b-c_d 9", true));
        assertFalse(BayService.validName("a b", false));
        assertFalse(BayService.validName("ab", true));
        assertTrue(BayService.validName("abcdefghijklmnop", false));
        assertFalse(BayService.validName("abcdefghijklmnopq", false));
        assertFalse(BayService.validName("bad!", true));
    }
}
