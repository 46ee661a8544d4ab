package com.dralenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralenor.client.ui.ProgressScreen;
import com.dralenor.menu.ProgressMenu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class ScreenTest {
    // GUI coordinates of the 392x232 screen centred in the 427x240 window: left 17, top 4.
    private static final String RECYCLE_TAB = "click 302 14", PROFILE_TAB = "click 40 14";
    private static final String HOTBAR_0 = "click 34 202", RECYCLE_SLOT_0 = "click 282 95";

    /** U opens the screen, tabs mirror the view, Esc and U close it and give back grid items. */
    @Test
    void keyOpensTabsMirrorAndClosingGivesItemsBack() {
        try (Game game = new Game()) {
            game.run("give dirt 5", "key u");
            assertTrue(Minecraft.m_91087_().f_91080_ instanceof ProgressScreen);
            ProgressMenu menu = (ProgressMenu) game.player().f_36096_;
            game.run(RECYCLE_TAB);
            assertEquals(ProgressMenu.VIEW_RECYCLE, menu.view);
            // The first click picks up all 5 dirt, the second drops them into the grid.
            game.run(HOTBAR_0, RECYCLE_SLOT_0);
            assertEquals(5, menu.recycle.m_8020_(0).m_41613_());
            assertTrue(game.player().m_150109_().m_8020_(0).m_41619_());
            // Leaving the Recycle tab hands the grid back.
            game.run(PROFILE_TAB);
            assertEquals(ProgressMenu.VIEW_NONE, menu.view);
            assertEquals(Items.get("dirt"), game.player().m_150109_().m_8020_(0).m_41720_());
            // Esc closes with items in the grid: they come back.
            game.run(RECYCLE_TAB, HOTBAR_0, RECYCLE_SLOT_0, "key escape");
            assertNull(Minecraft.m_91087_().f_91080_);
            assertFalse(game.player().f_36096_ instanceof ProgressMenu);
            assertTrue(game.run("inventory").contains("[inventory] Dev: 0=5 minecraft:dirt"));
            // U closes it as well.
            game.run("key u", "key u");
            assertNull(Minecraft.m_91087_().f_91080_);
            assertFalse(game.player().f_36096_ instanceof ProgressMenu);
        }
    }

    /** In a chance:* dimension U shows the red sealed line and opens nothing; the server ignores OpenUi. */
    @Test
    void sealedDimensionKeepsTheScreenShut() throws Exception {
        try (Game game = new Game()) {
            Path dimension = game.world.resolve("datapacks/sealed/data/chance/dimension/void.json");
            Files.createDirectories(dimension.getParent());
            Files.writeString(dimension, "{\"type\":\"minecraft:overworld\"}");
            // The restart is what loads the new datapack dimension.
            game.restart();
            game.run("dimension chance:void");
            List<String> shown = game.run("key u");
            assertTrue(shown.contains("[actionbar] This crate is sealed"), shown.toString());
            assertNull(Minecraft.m_91087_().f_91080_);
            // The server ignores the mod's packets from there as well.
            game.send(new com.dralenor.net.Packets.OpenUi());
            assertFalse(game.player().f_36096_ instanceof ProgressMenu);
        }
    }
}
