// Stand-in for Forge's net.minecraftforge.server.ServerLifecycleHooks: reach to the running server.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /** The running server, or null when none runs. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Set by the server when it starts, cleared (null) when it stops. */
    public static void setCurrentServer(MinecraftServer server) {
        // Nothing here sets this; Forge sets it from its own start and stop hooks.
        currentServer = server;
    }
}
