// Stand-in for Forge's net.minecraftforge.network.NetworkHooks: opens a menu on the server and its screen on the player's client.
package net.minecraftforge.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.registries.ForgeRegistries;

public final class NetworkHooks {
    /** What the client does on an opening: build its menu (IForgeMenuType.create) and the screen (MenuScreens). */
    @FunctionalInterface
    public interface ScreenOpener {
        void open(MenuType<?> type, int containerId, Component title, FriendlyByteBuf extraData);
    }

    /** Set by the client; runs on the client main thread. */
    public static ScreenOpener clientScreenOpener;

    private NetworkHooks() {
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider) {
        openScreen(player, provider, buf -> { });
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        // Forge throws IllegalArgumentException when the length-prefixed extra data exceeds 32600
        // bytes, but this stub sends data of any size.
        if (player.m_9236_().f_46443_) return;
        if (player.f_36096_ != player.inventoryMenu) player.m_6915_();
        int containerId = player.nextContainerCounter();
        ByteBuf extra = Unpooled.buffer();
        extraDataWriter.accept(new FriendlyByteBuf(extra));
        AbstractContainerMenu menu = provider.m_7208_(containerId, player.m_150109_(), player);
        if (menu == null) return;

        ByteBuf raw = Unpooled.buffer();
        FriendlyByteBuf out = new FriendlyByteBuf(raw);
        out.m_130085_(ForgeRegistries.MENU_TYPES.getKey(menu.getType()));
        out.m_130130_(containerId);
        out.m_130083_(provider.m_5446_());
        out.m_130087_(ByteBufUtil.getBytes(extra));
        byte[] message = ByteBufUtil.getBytes(raw);
        PacketTransport.sendToClient(player, () -> openOnClient(message));

        // Forge also sets the player's containerMenu to this menu and posts
        // PlayerContainerEvent.Open, while this stub only calls initMenu.
        player.initMenu(menu);
    }

    private static void openOnClient(byte[] message) {
        FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(message));
        MenuType<?> type = ForgeRegistries.MENU_TYPES.getValue(in.m_130281_());
        int containerId = in.m_130242_();
        Component title = in.m_130238_();
        FriendlyByteBuf extra = new FriendlyByteBuf(Unpooled.wrappedBuffer(in.m_130052_()));
        if (type == null) throw new IllegalStateException("Unknown menu type in opening message");
        if (clientScreenOpener != null) clientScreenOpener.open(type, containerId, title, extra);
    }
}
