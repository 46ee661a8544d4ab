// Stand-in for Minecraft 1.20.1's numeric NBT tags (ByteTag, ShortTag, IntTag, LongTag, FloatTag, DoubleTag) in one class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class NumericTag implements Tag {
    public static final byte BYTE = 1, SHORT = 2, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6;
    private final byte id;
    private final Number value;

    public NumericTag(byte id, Number value) {
        if (id < BYTE || id > DOUBLE) throw new IllegalArgumentException("not a numeric tag type: " + id);
        this.id = id;
        this.value = switch (id) {
            case BYTE -> value.byteValue();
            case SHORT -> value.shortValue();
            case INT -> value.intValue();
            case LONG -> value.longValue();
            case FLOAT -> value.floatValue();
            default -> value.doubleValue();
        };
    }

    public Number value() {
        return value;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public NumericTag m_6426_() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case BYTE -> out.writeByte(value.byteValue());
            case SHORT -> out.writeShort(value.shortValue());
            case INT -> out.writeInt(value.intValue());
            case LONG -> out.writeLong(value.longValue());
            case FLOAT -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override
    public boolean equals(Object o) {
        // Number.equals compares float and double bits, so NaN equals NaN and 0.0 differs from
        // -0.0; Minecraft's FloatTag and DoubleTag compare with ==.
        return o instanceof NumericTag t && t.id == id && t.value.equals(value);
    }

    @Override
    public int hashCode() {
        return id * 31 + value.hashCode();
    }

    @Override
    public String toString() {
        return switch (id) {
            case BYTE -> value + "b";
            case SHORT -> value + "s";
            case INT -> value.toString();
            case LONG -> value + "L";
            case FLOAT -> value + "f";
            default -> value + "d";
        };
    }
}
