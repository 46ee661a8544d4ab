// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceManager: the data files of every enabled pack.
package net.minecraft.server.packs.resources;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** Every data/NS/FOLDER/**.json as NS:PATH (without .json) -> file text; later packs override earlier ones. */
    Map<ResourceLocation, String> listJson(String folder);
}
