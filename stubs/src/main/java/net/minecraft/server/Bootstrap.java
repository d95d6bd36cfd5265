// Stand-in for Minecraft's net.minecraft.server.Bootstrap: loads the vanilla holder classes so their static initialisers register the vanilla entries.
package net.minecraft.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On the first call only, forces initialisation of each listed holder class in list order; a class
 * that cannot be found is logged at debug level and skipped.
 */
public final class Bootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(Bootstrap.class);
    private static volatile boolean isBootstrapped;

    /** In dependency order; classes that don't exist are skipped. */
    private static final String[] HOLDERS = {
            "net.minecraft.core.component.DataComponents",
            "net.minecraft.sounds.SoundEvents",
            "net.minecraft.world.level.material.Fluids",
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.level.block.entity.BlockEntityType",
            "net.minecraft.world.item.CreativeModeTabs",
            "net.minecraft.world.item.crafting.RecipeType",
            "net.minecraft.world.item.crafting.RecipeSerializer",
            "net.minecraft.world.inventory.MenuType",
            "net.minecraft.world.item.enchantment.Enchantments",
            "net.minecraft.world.damagesource.DamageTypes",
            "net.minecraft.world.effect.MobEffects",
            "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.entity.ai.village.poi.PoiTypes",
            "net.minecraft.world.entity.npc.VillagerProfession",
            "net.minecraft.world.entity.npc.VillagerTrades",
            "net.minecraft.stats.Stats",
    };

    private Bootstrap() {}

    public static void bootStrap() {
        if (isBootstrapped) return;
        isBootstrapped = true;
        ClassLoader loader = Bootstrap.class.getClassLoader();
        for (String name : HOLDERS) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                LOGGER.debug("Bootstrap: no {}", name);
            }
        }
    }
}
