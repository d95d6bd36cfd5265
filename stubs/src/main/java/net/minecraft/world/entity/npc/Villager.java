// Stand-in for Minecraft's net.minecraft.world.entity.npc.Villager: a villager mob with a profession.
package net.minecraft.world.entity.npc;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Villager extends PathfinderMob implements Npc {
    private VillagerData data = new VillagerData(VillagerProfession.NONE, 1);

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() { return data; }

    public void setVillagerData(VillagerData data) { this.data = data; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Writes profession and level as two flat keys; the game writes them, with the villager
        // type, inside one VillagerData compound.
        tag.putString("Profession", BuiltInRegistries.VILLAGER_PROFESSION.getKey(data.profession()).toString());
        tag.putInt("Level", data.level());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Profession"));
        VillagerProfession prof = id == null ? VillagerProfession.NONE : BuiltInRegistries.VILLAGER_PROFESSION.get(id);
        data = new VillagerData(prof, Math.max(1, tag.getInt("Level")));
    }
}
