// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvents: the sounds the mod plays (ids in content/misc.json "sound_events").
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only the sounds listed here, each looked up in or added to the sound registry when the
 * class loads, where vanilla registers every game sound.
 */
public final class SoundEvents {
    public static final SoundEvent f_11871_ = get("entity.experience_orb.pickup");
    public static final SoundEvent f_12019_ = get("entity.item.pickup");
    public static final SoundEvent f_12275_ = get("entity.player.levelup");
    public static final SoundEvent f_12496_ = get("ui.toast.challenge_complete");
    public static final SoundEvent f_12507_ = get("entity.villager.no");
    public static final SoundEvent f_12508_ = get("entity.villager.trade");
    public static final SoundEvent f_12509_ = get("entity.villager.yes");
    public static final SoundEvent f_12504_ = get("entity.villager.celebrate");
    public static final SoundEvent f_12565_ = get("entity.villager.work_cartographer");
    public static final SoundEvent f_12471_ = get("block.smithing_table.use");
    public static final SoundEvent f_11671_ = get("block.anvil.use");
    public static final SoundEvent f_12513_ = get("item.totem.use");
    public static final SoundEvent f_12313_ = get("entity.player.attack.crit");
    public static final SoundEvent f_11668_ = get("block.amethyst_block.chime");
    public static final SoundEvent f_11699_ = get("block.anvil.land");
    public static final SoundEvent f_11713_ = get("block.book.page_turn");
    public static final SoundEvent f_11724_ = get("block.barrel.open");
    public static final SoundEvent f_11739_ = get("block.beacon.activate");
    public static final SoundEvent f_11748_ = get("block.chain.place");
    public static final SoundEvent f_11752_ = get("entity.chicken.egg");
    public static final SoundEvent f_11839_ = get("item.crop.plant");
    public static final SoundEvent f_11887_ = get("block.enchantment_table.use");
    public static final SoundEvent f_11888_ = get("block.chest.open");
    public static final SoundEvent f_11998_ = get("block.grindstone.use");
    public static final SoundEvent f_12571_ = get("entity.villager.work_librarian");
    public static final SoundEvent f_144050_ = get("block.amethyst_cluster.break");
    public static final SoundEvent f_144243_ = get("block.amethyst_block.resonate");
    public static final Holder.Reference<SoundEvent> f_12211_ = BuiltInRegistries.SOUND_EVENT.holder(get("block.note_block.chime"));
    public static final Holder.Reference<SoundEvent> f_12215_ = BuiltInRegistries.SOUND_EVENT.holder(get("block.note_block.bell"));
    public static final Holder.Reference<SoundEvent> f_12490_ = BuiltInRegistries.SOUND_EVENT.holder(get("ui.button.click"));

    private SoundEvents() {
    }

    private static SoundEvent get(String id) {
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getValue(new ResourceLocation(id));
        return sound != null ? sound : BuiltInRegistries.SOUND_EVENT.register(new ResourceLocation(id), new SoundEvent(new ResourceLocation(id)));
    }
}
