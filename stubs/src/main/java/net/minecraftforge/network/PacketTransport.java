// Stand-in plumbing (no Forge counterpart): the in-process link between the client and the integrated server that encoded messages travel over.
package net.minecraftforge.network;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public final class PacketTransport {
    /** Runs a received client→server message's handling on the server main thread; arguments: sending player, task. */
    public static BiConsumer<ServerPlayer, Runnable> toServer;
    /** Runs a server→client message's handling on the main thread of the client connected as that player;
     *  players without a client (nobody at their end) are simply not served. */
    public static BiConsumer<ServerPlayer, Runnable> toClient;
    /** The server-side player of the local client's connection (null when not connected). */
    public static Supplier<ServerPlayer> localPlayer = () -> null;

    private PacketTransport() {
    }

    public static void sendToServer(Consumer<ServerPlayer> handling) {
        ServerPlayer sender = localPlayer.get();
        if (toServer == null || sender == null) throw new IllegalStateException("The client is not connected to a server");
        toServer.accept(sender, () -> handling.accept(sender));
    }

    public static void sendToClient(ServerPlayer receiver, Runnable task) {
        if (toClient != null) toClient.accept(receiver, task);
    }
}
