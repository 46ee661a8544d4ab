// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.Tag: base of every NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte getId();

    Tag m_6426_();

    void write(DataOutput out) throws IOException;
}
