// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel: indexed messages, encoded to bytes and decoded on the other side.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.PacketTransport;

/**
 * Messages go to PacketTransport as byte arrays wrapped in callbacks, not over a Forge network
 * connection, so this stub's send and receive paths stand in for the real channel codec.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepts;
    private final Predicate<String> serverAccepts;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        this.name = name;
        this.version = version;
        this.clientAccepts = clientAccepts;
        this.serverAccepts = serverAccepts;
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getVersion() {
        return version.get();
    }

    /**
     * Client and server share this process, so each predicate only ever tests this channel's own
     * version. In Forge, each side's predicate tests the version the remote side reports, which
     * can also be a marker string for an absent channel.
     */
    public boolean acceptsOwnVersion() {
        return clientAccepts.test(version.get()) && serverAccepts.test(version.get());
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    public void sendToServer(Object message) {
        byte[] bytes = encode(message, NetworkDirection.PLAY_TO_SERVER);
        PacketTransport.sendToServer(sender -> receive(bytes, NetworkDirection.PLAY_TO_SERVER, sender));
    }

    public void send(PacketDistributor.PacketTarget target, Object message) {
        byte[] bytes = encode(message, NetworkDirection.PLAY_TO_CLIENT);
        for (ServerPlayer player : target.getPlayers()) {
            PacketTransport.sendToClient(player, () -> receive(bytes, NetworkDirection.PLAY_TO_CLIENT, null));
        }
    }

    private byte[] encode(Object message, NetworkDirection direction) {
        Message<?> registered = byType.get(message.getClass());
        if (registered == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        if (registered.direction != null && registered.direction != direction) {
            throw new IllegalStateException("Message " + message.getClass().getName() + " may not be sent " + direction);
        }
        ByteBuf raw = Unpooled.buffer();
        raw.writeByte(registered.index);
        registered.write(message, new FriendlyByteBuf(raw));
        return ByteBufUtil.getBytes(raw);
    }

    /** Decodes a received message and handles it; runs on the receiving side's main thread. */
    private void receive(byte[] bytes, NetworkDirection direction, ServerPlayer sender) {
        ByteBuf raw = Unpooled.wrappedBuffer(bytes);
        int index = raw.readUnsignedByte();
        Message<?> registered = byIndex.get(index);
        if (registered == null) throw new IllegalStateException("Unknown message index " + index + " on " + name);
        if (registered.direction != null && registered.direction != direction) {
            throw new IllegalStateException("Message index " + index + " received " + direction);
        }
        registered.handle(new FriendlyByteBuf(raw), raw, new NetworkEvent.Context(sender));
    }

    private static final class Message<M> {
        final Class<M> type;
        final int index;
        final NetworkDirection direction;
        BiConsumer<M, FriendlyByteBuf> encoder;
        Function<FriendlyByteBuf, M> decoder;
        BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        Message(Class<M> type, int index, NetworkDirection direction) {
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        void write(Object message, FriendlyByteBuf buf) {
            if (encoder != null) encoder.accept(type.cast(message), buf);
        }

        void handle(FriendlyByteBuf buf, ByteBuf raw, NetworkEvent.Context context) {
            M message = decoder.apply(buf);
            if (raw.isReadable()) {
                throw new IllegalStateException("Message " + type.getName() + " left " + raw.readableBytes() + " bytes unread");
            }
            consumer.accept(message, () -> context);
        }
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Message<M> message;

        MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.message = new Message<>(type, index, direction);
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            message.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            message.decoder = decoder;
            return this;
        }

        /** The handler runs on the receiving main thread. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            // Forge also calls setPacketHandled(true) on the context after queueing the work. This
            // stub does not, and its context runs the work at once instead of scheduling it.
            message.consumer = (msg, ctx) -> ctx.get().enqueueWork(() -> handler.accept(msg, ctx));
            return this;
        }

        public void add() {
            if (message.decoder == null || message.consumer == null) {
                throw new IllegalStateException("Message " + message.type.getName() + " needs a decoder and a consumer");
            }
            if (message.index < 0 || message.index > 255) throw new IllegalArgumentException("Message index out of range: " + message.index);
            if (channel.byIndex.containsKey(message.index) || channel.byType.containsKey(message.type)) {
                throw new IllegalStateException("Message " + message.type.getName() + " / index " + message.index + " registered twice");
            }
            channel.byIndex.put(message.index, message);
            channel.byType.put(message.type, message);
        }
    }
}
