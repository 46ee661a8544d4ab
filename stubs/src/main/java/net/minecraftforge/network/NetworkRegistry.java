// Stand-in for Forge's net.minecraftforge.network.NetworkRegistry: creates named channels and checks their versions on login.
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        if (CHANNELS.containsKey(name)) throw new IllegalArgumentException("Network channel " + name + " registered twice");
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
        CHANNELS.put(name, channel);
        return channel;
    }

    /** Login handshake of the in-process client: each side must accept the other's version of every channel. */
    public static void checkVersions() {
        for (SimpleChannel channel : CHANNELS.values()) {
            if (!channel.acceptsOwnVersion()) {
                throw new IllegalStateException("Network channel " + channel.getName() + " refuses version " + channel.getVersion());
            }
        }
    }
}
