// Stand-in for Minecraft 1.20.1's net.minecraft.world.food.FoodData: hunger, saturation, exhaustion, regeneration and starving.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5f;
    private float exhaustionLevel;
    private int tickTimer;

    public int m_38702_() {
        return foodLevel;
    }

    public void setFoodLevel(int level) {
        foodLevel = Math.max(0, Math.min(20, level));
    }

    public void m_38707_(int nutrition, float saturationModifier) {
        foodLevel = Math.min(nutrition + foodLevel, 20);
        saturationLevel = Math.min(saturationLevel + nutrition * saturationModifier * 2f, foodLevel);
    }

    public void eat(FoodProperties food) {
        m_38707_(food.m_38744_(), food.m_38745_());
    }

    public boolean needsFood() {
        return foodLevel < 20;
    }

    public void addExhaustion(float amount) {
        exhaustionLevel = Math.min(exhaustionLevel + amount, 40f);
    }

    public void tick(Player player) {
        if (exhaustionLevel > 4f) {
            exhaustionLevel -= 4f;
            if (saturationLevel > 0f) saturationLevel = Math.max(saturationLevel - 1f, 0f);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        boolean regen = player.m_9236_().m_46469_().m_46207_(GameRules.RULE_NATURALREGENERATION);
        boolean hurt = player.m_21223_() > 0 && player.m_21223_() < player.m_21233_();
        if (regen && saturationLevel > 0f && hurt && foodLevel >= 20) {
            if (++tickTimer >= 10) {
                float used = Math.min(saturationLevel, 6f);
                player.m_5634_(used / 6f);
                addExhaustion(used);
                tickTimer = 0;
            }
        } else if (regen && foodLevel >= 18 && hurt) {
            if (++tickTimer >= 80) {
                player.m_5634_(1f);
                addExhaustion(6f);
                tickTimer = 0;
            }
        } else if (foodLevel <= 0) {
            if (++tickTimer >= 80) {
                // Difficulty is ignored here. Minecraft hurts a starving player only above 10
                // health on easy or peaceful, above 1 on normal, and at any health on hard.
                if (player.m_21223_() > 1f) player.m_6469_(player.m_269291_().starve(), 1f);
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }

    public void addAdditionalSaveData(CompoundTag tag) {
        tag.m_128405_("foodLevel", foodLevel);
        tag.m_128405_("foodTickTimer", tickTimer);
        tag.m_128347_("foodSaturationLevel", saturationLevel);
        tag.m_128347_("foodExhaustionLevel", exhaustionLevel);
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        if (!tag.m_128441_("foodLevel")) return;
        foodLevel = tag.m_128451_("foodLevel");
        tickTimer = tag.m_128451_("foodTickTimer");
        saturationLevel = (float) tag.m_128459_("foodSaturationLevel");
        exhaustionLevel = (float) tag.m_128459_("foodExhaustionLevel");
    }
}
