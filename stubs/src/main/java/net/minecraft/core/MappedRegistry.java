// Stand-in for Minecraft 1.20.1's net.minecraft.core.MappedRegistry: the one registry class behind BuiltInRegistries and ForgeRegistries.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.tags.ITag;
import net.minecraftforge.registries.tags.ITagManager;

public class MappedRegistry<T> implements Registry<T>, IForgeRegistry<T>, ITagManager<T> {
    private final ResourceKey<Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final List<T> byRaw = new ArrayList<>();
    private final Map<T, Integer> rawIds = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();
    private final Map<ResourceLocation, List<String>> tagSources = new LinkedHashMap<>();
    private final Map<ResourceLocation, Set<T>> tagCache = new HashMap<>();

    public MappedRegistry(String name, String defaultId) {
        this.key = ResourceKey.createRegistryKey(new ResourceLocation(name));
        this.defaultId = defaultId == null ? null : new ResourceLocation(defaultId);
    }

    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        // There is no frozen check here, so registration works at any time, whereas the real
        // registry throws once it is frozen.
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.m_135782_());
        }
        byId.put(id, value);
        byValue.put(value, id);
        rawIds.put(value, byRaw.size());
        byRaw.add(value);
        tagCache.clear();
        return value;
    }

    public Holder.Reference<T> holder(T value) {
        return holders.computeIfAbsent(value, v -> new Holder.Reference<>(this, v));
    }

    /** Adds tag entries ("ns:id" or "#ns:tag"). */
    public synchronized void addTag(ResourceLocation tag, Collection<String> entries) {
        tagSources.computeIfAbsent(tag, t -> new ArrayList<>()).addAll(entries);
        tagCache.clear();
    }

    public synchronized Set<T> tagMembers(ResourceLocation tag) {
        Set<T> cached = tagCache.get(tag);
        if (cached != null) {
            return cached;
        }
        Set<T> members = Collections.newSetFromMap(new IdentityHashMap<>());
        tagCache.put(tag, members);
        for (String entry : tagSources.getOrDefault(tag, List.of())) {
            if (entry.startsWith("#")) {
                members.addAll(tagMembers(new ResourceLocation(entry.substring(1))));
            } else {
                T value = byId.get(new ResourceLocation(entry));
                // Unknown ids are skipped silently in this stub, while the real tag loader logs
                // the tag as missing references and leaves it out.
                if (value != null) {
                    members.add(value);
                }
            }
        }
        return members;
    }

    public boolean isIn(T value, TagKey<T> tag) {
        return tag != null && tagMembers(tag.location()).contains(value);
    }

    public int m_7447_(T value) {
        Integer id = rawIds.get(value);
        return id == null ? -1 : id;
    }

    public T m_7745_(ResourceLocation id) {
        T value = id == null ? null : byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    public boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public T m_7942_(int rawId) {
        // Out-of-range ids give null even when a default id is set, unlike the real defaulted
        // registry, which returns its default value.
        return rawId >= 0 && rawId < byRaw.size() ? byRaw.get(rawId) : null;
    }

    public ResourceLocation m_7981_(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null || defaultId == null ? id : defaultId;
    }

    public ResourceKey<Registry<T>> key() {
        return key;
    }

    public T getValue(ResourceLocation id) {
        return m_7745_(id);
    }

    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public Collection<T> getValues() {
        return Collections.unmodifiableCollection(byId.values());
    }

    public Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    public ITagManager<T> tags() {
        return this;
    }

    public ITag<T> getTag(TagKey<T> tag) {
        Set<T> members = new LinkedHashSet<>(tagMembers(tag.location()));
        return new ITag<>() {
            public TagKey<T> getKey() {
                return tag;
            }

            public Iterator<T> iterator() {
                return members.iterator();
            }

            public boolean contains(T value) {
                return members.contains(value);
            }

            public boolean isEmpty() {
                return members.isEmpty();
            }
        };
    }

    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }

    public int size() {
        return byRaw.size();
    }
}
