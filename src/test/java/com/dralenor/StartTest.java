/*
 * Starts a full Game to check that the mod is wired into the host: registries, creative tab,
 * server config, network channel, key binding and HUD overlays, then commands and their operator
 * checks, the HUD reacting to coin and task events, and saved data surviving a restart. HUD queues
 * are read from private static fields through the read helper.
 */
package com.dralenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralenor.client.ClientSetup;
import com.dralenor.client.ClientState;
import com.dralenor.client.CoinHud;
import com.dralenor.client.TaskBanner;
import com.dralenor.content.ModContent;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.net.Network;
import com.dralenor.task.Board;
import com.dralenor.task.Skill;
import com.dralenor.task.Task;
import com.dralenor.task.TaskType;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

class StartTest {
    /** Registries, creative tab, config defaults, channel, key U, overlays, screen factory. */
    @Test
    void hostLoadsTheMod() {
        try (Game game = new Game()) {
            ResourceLocation desk = new ResourceLocation("progressing:trading_desk");
            ResourceLocation trader = new ResourceLocation("progressing:online_trader");
            assertTrue(ForgeRegistries.BLOCKS.containsKey(desk) && ForgeRegistries.ITEMS.containsKey(desk));
            assertTrue(ForgeRegistries.POI_TYPES.containsKey(trader) && ForgeRegistries.VILLAGER_PROFESSIONS.containsKey(trader));
            assertTrue(ForgeRegistries.MENU_TYPES.containsKey(new ResourceLocation("progressing:progress")));
            assertTrue(ModLoader.buildCreativeTab(CreativeModeTabs.f_256791_).stream()
                    .anyMatch(stack -> stack.m_41720_() == ModContent.TRADING_DESK_ITEM.get()));
            // Starting the game writes the server config into the world folder; the next two lines
            // pin its defaults.
            assertTrue(Files.isRegularFile(game.world.resolve("serverconfig/progressing-server.toml")));
            assertEquals(30, Config.ORDER_FEE.get());
            assertEquals(100, Config.DAILY_SWEEP_BONUS.get());
            assertEquals("15", Network.CHANNEL.getVersion());
            // Client and server of the same build must accept each other's channel version.
            assertTrue(Network.CHANNEL.acceptsOwnVersion());
            assertTrue(Minecraft.m_91087_().f_91066_.keyMappings.contains(ClientSetup.OPEN_KEY));
            assertTrue(ClientSetup.OPEN_KEY.m_90832_(85, 0)); // GLFW_KEY_U
            assertSame(CoinHud.INSTANCE, ForgeGui.OVERLAYS.get(new ResourceLocation("progressing:coins")));
            assertSame(TaskBanner.INSTANCE, ForgeGui.OVERLAYS.get(new ResourceLocation("progressing:task_banner")));
            // The "key u" input goes through the registered mapping and must open the progress
            // screen.
            assertTrue(game.run("key u").contains("[screen] ProgressScreen Progressing"));
        }
    }

    /** Balance for everyone; coins get|add|set and reroll need op level 2. */
    @Test
    void commandsCheckOperatorLevel() {
        try (Game game = new Game()) {
            // Dev, the default player, has the operator level, so set succeeds.
            game.run("/progressing coins set @s 250");
            assertEquals(250, game.progress().coins);
            assertTrue(game.run("/progressing coins get Dev").stream().anyMatch(l -> l.contains("250")));
            // List.copyOf keeps the old tasks, so the comparison sees a change whether the board
            // is edited in place or replaced.
            List<Task> daily = List.copyOf(game.progress().board(Board.DAILY));
            game.run("/progressing reroll tasks");
            assertFalse(daily.equals(game.progress().board(Board.DAILY)));
            // Bob has no operator level: balance still answers him, while the add, set and reroll
            // commands that follow are all rejected.
            game.run("join Bob", "as Bob");
            assertTrue(game.run("/progressing balance").contains("[chat] Bob: You have 0 coins"));
            game.run("/progressing coins add @s 100", "/progressing coins set Dev 1", "/progressing reroll all");
            assertEquals(0, game.progress().coins);
            game.run("as Dev");
            // Dev's balance is still 250, not the 1 that Bob tried to set.
            assertEquals(250, game.progress().coins);
        }
    }

    /** The coin panel pops +N/-N on every change; a finished task queues the banner. */
    @Test
    void hudShowsCoinChangesAndFinishedTasks() throws Exception {
        try (Game game = new Game()) {
            // Each change queues its own popup, including the loss as delta=-200.
            game.run("/progressing coins add @s 500", "/progressing coins add @s -200");
            assertEquals(300, ClientState.coins);
            String popups = read(CoinHud.class, "POPUPS").toString();
            assertTrue(popups.contains("delta=500") && popups.contains("delta=-200"), popups);
            // Replaces the first simple task with a kill task for one zombie paying 7, so a single
            // kill finishes it.
            game.progress().board(Board.SIMPLE).set(0, new Task(TaskType.KILL, new ResourceLocation("minecraft:zombie"),
                    null, Skill.COMBAT, 1, 7, 1));
            game.run("kill zombie");
            // The finished task may still be waiting in QUEUE or already showing as current, so
            // both are searched.
            String banner = read(TaskBanner.class, "QUEUE") + " " + read(TaskBanner.class, "current");
            assertTrue(banner.contains("payout=7, board=SIMPLE"), banner);
            assertEquals(300 + 7 + 20, ClientState.coins); // the kill also earned the Monster Hunter advancement
        }
    }

    /** The mod's saved data (here a player's coins, tasks, skills, bosses) is the same after quit and start. */
    @Test
    void savedDataSurvivesQuitAndStart() {
        try (Game game = new Game()) {
            // Changes coins, task progress and boss kills, then ticks so that everything is in
            // place before the first save.
            game.run("/progressing coins add @s 1234", "kill zombie", "kill ender_dragon", "key u", "tick 20");
            game.progress().skillXp[Skill.MINING.ordinal()] = 321;
            game.progress().board(Board.HARD).get(3).progress = 2;
            CompoundTag before = game.progress().save();
            game.restart();
            CompoundTag after = game.progress().save();
            // 10 is the NBT compound tag type; history is compared by entry count only.
            assertEquals(before.m_128437_("history", 10).size(), after.m_128437_("history", 10).size());
            before.remove("history"); // its lines' JSON is rewritten in an equivalent form
            after.remove("history");
            assertEquals(before, after);
            assertEquals(321, game.progress().skillXp[Skill.MINING.ordinal()]);
        }
    }

    /**
     * Works for private fields too; field.get(null) only succeeds for static fields.
     */
    private static Object read(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
