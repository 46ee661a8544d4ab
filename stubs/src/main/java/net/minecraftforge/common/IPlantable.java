// Stand-in for Forge 47's net.minecraftforge.common.IPlantable: blocks that are planted (crops, saplings, cane, cactus...).
package net.minecraftforge.common;

public interface IPlantable {
}
