// Stand-in for Forge's net.minecraftforge.common.extensions.IForgeEntity: Forge's additions to Entity.
package net.minecraftforge.common.extensions;

import net.minecraft.nbt.CompoundTag;

public interface IForgeEntity {
    /** Data kept with the entity and saved with it (as "ForgeData"). */
    CompoundTag getPersistentData();
}
