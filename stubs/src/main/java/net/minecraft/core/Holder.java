// Stand-in for Minecraft 1.20.1's net.minecraft.core.Holder: a registered value with its key and tags.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();

    boolean m_203565_(ResourceKey<T> key);

    boolean m_203656_(TagKey<T> tag);

    final class Reference<T> implements Holder<T> {
        private final MappedRegistry<T> registry;
        private final T value;

        public Reference(MappedRegistry<T> registry, T value) {
            this.registry = registry;
            this.value = value;
        }

        public T m_203334_() {
            return value;
        }

        public ResourceKey<T> key() {
            return ResourceKey.m_135785_(registry.key(), registry.m_7981_(value));
        }

        public boolean m_203565_(ResourceKey<T> key) {
            return key != null && key.equals(key());
        }

        public boolean m_203656_(TagKey<T> tag) {
            return registry.isIn(value, tag);
        }

        @Override
        public String toString() {
            // Shows only the registry id; vanilla prints the key and the value, as
            // Reference{key=value}.
            return "Reference{" + registry.m_7981_(value) + "}";
        }
    }
}
