// Stand-in for Minecraft 1.20.1's net.minecraft.client.Options: hide-GUI flag and the registered key mappings.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    /** hideGui (F1). */
    public boolean f_92062_;
    /** Registered key mappings; the launcher hands this list to RegisterKeyMappingsEvent. */
    public final List<KeyMapping> keyMappings = new ArrayList<>();
}
