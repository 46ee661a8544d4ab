/*
 * Checks that saved data survives a save and a load. A live player's progress, with a field of
 * each kind set, and the server's shared World must each write back an identical tag. A Task tag
 * with a bad type or skill byte must load as null.
 */
package com.dralenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dralenor.data.PlayerProgress;
import com.dralenor.data.World;
import com.dralenor.server.WorldService;
import com.dralenor.task.Board;
import com.dralenor.task.Skill;
import com.dralenor.task.Task;
import com.dralenor.task.TaskType;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class SaveTest {
    /** PlayerProgress and the shared World keep every field through save and load. */
    @Test
    void savedDataRoundTrips() {
        try (Game game = new Game()) {
            game.run("tick 10");
            PlayerProgress p = game.progress();
            p.coins = 4321;
            p.tc = 250;
            p.skillXp[Skill.ARCANA.ordinal()] = 77;
            Task task = p.board(Board.SIMPLE).get(2);
            task.progress = 1;
            task.statBase = 99;
            p.board(Board.HARD).get(0).done = true;
            p.bossKills.put("minecraft:wither", 2);
            p.perks.add("combat_1");
            p.questsDone.add("first_steps");
            p.storageOwned[4] = true;
            p.storage[4] = new ItemStack(Items.get("diamond"), 3);
            CompoundTag saved = p.save();
            PlayerProgress loaded = PlayerProgress.load(saved);
            // Comparing the loaded copy's tag with the first tag checks every saved field at once.
            // The storage count is also read straight from the loaded object.
            assertEquals(saved, loaded.save());
            assertEquals(3, loaded.storage[4].m_41613_());

            World world = WorldService.world(game.session.server());
            CompoundTag shared = world.save();
            assertEquals(shared, World.load(shared).save());
        }
    }

    /** A saved task with an unknown type or skill is dropped on load instead of breaking the board. */
    @Test
    void brokenTaskEntriesAreDropped() {
        // Type 99 is outside the known types and skill -1 is outside the skills, and each makes
        // load return null. Type is set back to 0 first, so only the skill is wrong on the second
        // load.
        CompoundTag tag = new Task(TaskType.KILL, new ResourceLocation("minecraft:zombie"), null, Skill.COMBAT, 3, 10, 1).save();
        tag.m_128344_("type", (byte) 99);
        assertNull(Task.load(tag));
        tag.m_128344_("type", (byte) 0);
        tag.m_128344_("skill", (byte) -1);
        assertNull(Task.load(tag));
    }
}
