// Stand-in for Minecraft's net.minecraft.stats.Stats: the vanilla stat types and custom stat ids.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Stats {
    public static final StatType<Block> BLOCK_MINED = new StatType<>("mined");
    public static final StatType<Item> ITEM_CRAFTED = new StatType<>("crafted");
    public static final StatType<Item> ITEM_USED = new StatType<>("used");
    public static final StatType<Item> ITEM_BROKEN = new StatType<>("broken");
    public static final StatType<Item> ITEM_PICKED_UP = new StatType<>("picked_up");
    public static final StatType<Item> ITEM_DROPPED = new StatType<>("dropped");
    public static final StatType<EntityType<?>> ENTITY_KILLED = new StatType<>("killed");
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>("custom");

    public static final ResourceLocation LEAVE_GAME = custom("leave_game");
    public static final ResourceLocation PLAY_TIME = custom("play_time");
    public static final ResourceLocation TOTAL_WORLD_TIME = custom("total_world_time");
    public static final ResourceLocation WALK_ONE_CM = custom("walk_one_cm");
    public static final ResourceLocation CROUCH_ONE_CM = custom("crouch_one_cm");
    public static final ResourceLocation SPRINT_ONE_CM = custom("sprint_one_cm");
    public static final ResourceLocation WALK_ON_WATER_ONE_CM = custom("walk_on_water_one_cm");
    public static final ResourceLocation FALL_ONE_CM = custom("fall_one_cm");
    public static final ResourceLocation CLIMB_ONE_CM = custom("climb_one_cm");
    public static final ResourceLocation FLY_ONE_CM = custom("fly_one_cm");
    public static final ResourceLocation WALK_UNDER_WATER_ONE_CM = custom("walk_under_water_one_cm");
    public static final ResourceLocation MINECART_ONE_CM = custom("minecart_one_cm");
    public static final ResourceLocation BOAT_ONE_CM = custom("boat_one_cm");
    public static final ResourceLocation PIG_ONE_CM = custom("pig_one_cm");
    public static final ResourceLocation HORSE_ONE_CM = custom("horse_one_cm");
    public static final ResourceLocation AVIATE_ONE_CM = custom("aviate_one_cm");
    public static final ResourceLocation SWIM_ONE_CM = custom("swim_one_cm");
    public static final ResourceLocation STRIDER_ONE_CM = custom("strider_one_cm");
    public static final ResourceLocation JUMP = custom("jump");
    public static final ResourceLocation DEATHS = custom("deaths");
    public static final ResourceLocation MOB_KILLS = custom("mob_kills");
    public static final ResourceLocation PLAYER_KILLS = custom("player_kills");

    private Stats() {}

    /**
     * This stub only creates the Stat in CUSTOM; Minecraft's version also registers the id in the
     * built-in custom stat registry and gives the stat a formatter, neither of which happens here.
     */
    private static ResourceLocation custom(String id) {
        ResourceLocation rl = ResourceLocation.withDefaultNamespace(id);
        CUSTOM.get(rl);
        return rl;
    }
}
