// Stand-in for Forge 47's net.minecraftforge.registries.DeferredRegister: entries a mod declares, registered when the host runs registerAll().
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public final class DeferredRegister<T> {
    private static final List<DeferredRegister<?>> ATTACHED = new ArrayList<>();
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<ResourceLocation, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean done;

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        ResourceLocation id = new ResourceLocation(modid, name);
        // Forge throws IllegalArgumentException on a duplicate name, while here the later supplier
        // replaces the earlier one.
        entries.put(id, supplier);
        return new RegistryObject<>(id, registry);
    }

    /**
     * The bus is ignored, unlike Forge, which listens for RegisterEvent on it. Entries register
     * only when registerAll runs.
     */
    public void register(IEventBus bus) {
        synchronized (ATTACHED) {
            ATTACHED.add(this);
        }
    }

    /** Runs every attached DeferredRegister, blocks first and items second as Forge orders them. */
    public static void registerAll() {
        List<DeferredRegister<?>> pending;
        synchronized (ATTACHED) {
            pending = new ArrayList<>(ATTACHED);
        }
        pending.sort(Comparator.comparingInt(d -> d.registry == BuiltInRegistries.BLOCK ? 0 : d.registry == BuiltInRegistries.f_257033_ ? 1 : 2));
        pending.forEach(DeferredRegister::registerEntries);
    }

    private void registerEntries() {
        if (done) {
            return;
        }
        done = true;
        MappedRegistry<T> target = (MappedRegistry<T>) registry;
        entries.forEach((id, supplier) -> target.register(id, supplier.get()));
    }
}
