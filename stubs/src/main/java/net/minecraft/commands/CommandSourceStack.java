// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandSourceStack: who runs a command (a player or the console) and where replies go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    private CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public static CommandSourceStack ofPlayer(ServerPlayer player, int permissionLevel) {
        return new CommandSourceStack(player.f_8924_, player, permissionLevel);
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public Vec3 position() {
        return player != null ? player.m_20182_() : Vec3.ZERO;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** Feedback to the source; a player sees it in chat, the console prints it. Not echoed to other operators. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }

    private void send(Component message) {
        // Console replies are printed to standard output with a "[Server] " prefix in this stub,
        // while the real class hands them to the server, which logs them.
        if (player != null) player.m_213846_(message);
        else System.out.println("[Server] " + message.getString());
    }
}
