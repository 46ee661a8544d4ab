// Stand-in for Forge's net.minecraftforge.fml.config.ModConfig: a mod's config spec bound to a type and a .toml file.
package net.minecraftforge.fml.config;

import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public Type getType() {
        return type;
    }

    public String getFileName() {
        return modId + "-" + type.extension() + ".toml";
    }

    /** Reads the file from the folder (server configs: the world's serverconfig/), writing it with defaults when absent. */
    public void load(Path folder) {
        spec.load(folder.resolve(getFileName()));
    }
}
