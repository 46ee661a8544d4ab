// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.StateDefinition: every state of a block (one per property combination).
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final ImmutableList<S> states;

    /**
     * Minecraft's StateDefinition is built through its Builder, which rejects bad property names
     * and properties with fewer than two values; this stub makes one state per value combination
     * of the list as given.
     */
    public StateDefinition(O owner, List<Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new HashMap<>());
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.m_6908_()) {
                    Map<Property<?>, Comparable<?>> copy = new HashMap<>(combo);
                    copy.put(property, value);
                    next.add(copy);
                }
            }
            combos = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> byValues = new LinkedHashMap<>();
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            byValues.put(combo, factory.apply(owner, combo));
        }
        for (S state : byValues.values()) {
            for (Property<?> property : properties) {
                Map<Comparable<?>, S> byValue = new HashMap<>();
                for (Comparable<?> value : property.m_6908_()) {
                    Map<Property<?>, Comparable<?>> other = new HashMap<>(state.getValues());
                    other.put(property, value);
                    byValue.put(value, byValues.get(other));
                }
                state.neighbours.put(property, byValue);
            }
        }
        this.states = ImmutableList.copyOf(byValues.values());
    }

    public ImmutableList<S> m_61056_() {
        return states;
    }

    public S m_61090_() {
        return states.get(0);
    }
}
