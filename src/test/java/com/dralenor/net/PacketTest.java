/*
 * Round-trips Sync, TaskDone and Rates packets through a FriendlyByteBuf, writing each one and
 * reading it back, and checks that the fields come out as they went in. The Sync data comes from a
 * live Game, so its boards, shop and trader are filled.
 */
package com.dralenor.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dralenor.Game;
import com.dralenor.data.PlayerProgress;
import com.dralenor.data.World;
import com.dralenor.server.WorldService;
import com.dralenor.task.Board;
import com.dralenor.task.Skill;
import com.dralenor.task.Task;
import com.dralenor.task.TaskType;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class PacketTest {
    /** The sync of profile, tasks, shop and trader, a finished task and the rates come out as they went in. */
    @Test
    void complexPacketsRoundTrip() {
        try (Game game = new Game()) {
            game.run("tick 10");
            PlayerProgress p = game.progress();
            p.coins = 777;
            // Coins and the progress of one Daily task are changed so their values can be checked
            // in the read-back.
            p.board(Board.DAILY).get(4).progress = 3;
            // The flags are OR'ed bits that choose which sections the Sync writes and reads.
            int flags = Packets.Sync.PROFILE | Packets.Sync.TASKS | Packets.Sync.SHOP | Packets.Sync.TRADER;
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            new Packets.Sync(flags, p, game.session.server()).forPlayer(game.player().m_20148_()).write(buf);
            Packets.Sync sync = Packets.Sync.read(buf);
            // No bytes left over means read consumed exactly what write produced.
            assertEquals(0, buf.readableBytes());
            assertEquals(777, sync.coins);
            for (Board board : Board.VALUES) {
                // Tasks are compared by key, board by board, in order.
                assertEquals(p.board(board).stream().map(Task::key).toList(), sync.boards.get(board).stream().map(Task::key).toList());
            }
            assertEquals(3, sync.boards.get(Board.DAILY).get(4).progress);
            World world = WorldService.world(game.session.server());
            // Shop and trader offers are compared by price only.
            assertEquals(world.shop.stream().map(o -> o.unitPrice).toList(), sync.shop.stream().map(o -> o.unitPrice).toList());
            assertEquals(world.trader.stream().map(o -> o.price).toList(), sync.trader.stream().map(o -> o.price).toList());

            Task task = new Task(TaskType.BREW, new ResourceLocation("minecraft:long_swiftness"), new ResourceLocation("minecraft:potion"), Skill.ARCANA, 4, 60, 1);
            task.progress = 4;
            task.done = true;
            buf = new FriendlyByteBuf(Unpooled.buffer());
            new Packets.TaskDone(task, 66, Board.HARD).write(buf);
            Packets.TaskDone done = Packets.TaskDone.read(buf);
            // The icon stored under "icon" in the task's saved tag must equal the icon read back
            // from the packet.
            assertEquals(task.save().m_128461_("icon"), done.task().icon.toString());
            assertEquals(task.key(), done.task().key());
            assertEquals(60, done.task().reward);
            // The payout of 66 travels separately from the task's reward of 60.
            assertEquals(66, done.payout());
            assertEquals(Board.HARD, done.board());

            buf = new FriendlyByteBuf(Unpooled.buffer());
            new Packets.Rates(new int[]{1, 2}, new int[]{105, 55}, new byte[]{-3, 15}, 1.25f, 1.1f).write(buf);
            Packets.Rates rates = Packets.Rates.read(buf);
            assertArrayEquals(new int[]{105, 55}, rates.cents());
            // A negative trend byte checks that signs survive the buffer.
            assertArrayEquals(new byte[]{-3, 15}, rates.trends());
            assertEquals(1.1f, rates.sellFactor());
        }
    }
}
