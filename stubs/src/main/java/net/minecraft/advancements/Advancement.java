// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.Advancement: an id, optional display and the criteria to complete.
package net.minecraft.advancements;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final DisplayInfo display;
    private final List<String> criteria;

    public Advancement(ResourceLocation id, DisplayInfo display, List<String> criteria) {
        this.id = id;
        this.display = display;
        this.criteria = List.copyOf(criteria);
    }

    public ResourceLocation getId() {
        return id;
    }

    public DisplayInfo m_138320_() {
        return display;
    }

    /**
     * Only criterion names; the game's getCriteria maps each name to its criterion.
     */
    public List<String> getCriteria() {
        return criteria;
    }

    @Override
    public String toString() {
        return "Advancement{" + id + "}";
    }
}
