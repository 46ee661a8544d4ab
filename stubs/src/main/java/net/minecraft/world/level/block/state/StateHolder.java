// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.StateHolder: an owner plus property values; sibling states by value.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    Map<Property<?>, Map<Comparable<?>, S>> neighbours = new HashMap<>();

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Map.copyOf(values);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property.m_61708_() + " as it does not exist in " + owner);
        }
        return (T) value;
    }

    /**
     * Finds the sibling only through neighbours, which starts empty in this class, so it throws
     * until that table is filled.
     */
    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        S state = neighbours.getOrDefault(property, Map.of()).get(value);
        if (state == null) {
            throw new IllegalArgumentException("Cannot set property " + property.m_61708_() + " to " + value + " on " + owner);
        }
        return state;
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    /**
     * Prints the values in Map.toString braces, unlike vanilla's owner[name=value,...] form.
     */
    @Override
    public String toString() {
        return owner + (values.isEmpty() ? "" : values.toString());
    }
}
