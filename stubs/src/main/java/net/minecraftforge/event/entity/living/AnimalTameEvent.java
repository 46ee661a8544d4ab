// Stand-in for Forge's net.minecraftforge.event.entity.living.AnimalTameEvent: a player tames an animal (cancellable).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class AnimalTameEvent extends LivingEvent {
    private final AgeableMob animal;
    private final Player tamer;

    /**
     * Takes any AgeableMob, where Forge's event takes an Animal.
     */
    public AnimalTameEvent(AgeableMob animal, Player tamer) {
        super(animal);
        this.animal = animal;
        this.tamer = tamer;
    }

    public AgeableMob getAnimal() {
        return animal;
    }

    public Player getTamer() {
        return tamer;
    }
}
