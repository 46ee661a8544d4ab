// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.PreparableReloadListener: something reloaded with the data packs.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Prepares and applies in one go (the stand-in reloads on the server thread). */
    void reload(ResourceManager manager);
}
