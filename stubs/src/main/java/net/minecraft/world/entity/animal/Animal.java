// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal: a passive mob (also used for vanilla passive mobs without their own class).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Animal extends PathfinderMob {
    public Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }
}
