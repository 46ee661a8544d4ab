// Stand-in for Forge's net.minecraftforge.fml.ModLoadingContext: the mod being constructed and the configs it registers.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

public final class ModLoadingContext {
    private static final ModLoadingContext CONTEXT = new ModLoadingContext();
    private static final List<ModConfig> CONFIGS = new ArrayList<>();

    private String activeModId = "minecraft";
    private IEventBus activeModBus;

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() {
        return CONTEXT;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        CONFIGS.add(new ModConfig(type, spec, activeModId));
    }

    public String getActiveNamespace() {
        return activeModId;
    }

    public IEventBus getActiveModBus() {
        return activeModBus;
    }

    void setActive(String modId, IEventBus modBus) {
        this.activeModId = modId;
        this.activeModBus = modBus;
    }

    /** Every config registered so far, in order; the launcher loads them. */
    public static List<ModConfig> getConfigs() {
        return CONFIGS;
    }
}
