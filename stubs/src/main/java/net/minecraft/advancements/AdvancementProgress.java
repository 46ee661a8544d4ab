// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.AdvancementProgress: which criteria of an advancement a player has met.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdvancementProgress {
    private final Map<String, Long> done = new LinkedHashMap<>();
    private final Advancement advancement;

    public AdvancementProgress(Advancement advancement) {
        this.advancement = advancement;
    }

    /** Every criterion met (an advancement without criteria is done once any criterion is granted). */
    public boolean m_8193_() {
        if (advancement.getCriteria().isEmpty()) return !done.isEmpty();
        return done.keySet().containsAll(advancement.getCriteria());
    }

    public boolean grantProgress(String criterion) {
        return done.putIfAbsent(criterion, System.currentTimeMillis()) == null;
    }

    public Map<String, Long> completed() {
        return done;
    }
}
