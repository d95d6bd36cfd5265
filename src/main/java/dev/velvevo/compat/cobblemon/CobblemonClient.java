package dev.velvevo.compat.cobblemon;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Client-seitige Darstellung von Cobblemon-Spezies. {@link ModelWidget}-Instanzen
 * werden je Spezies und Größe gecacht und wiederverwendet.
 */
public final class CobblemonClient {
    private CobblemonClient() {}

    /** Boxgröße, auf die sich Skala und Versatz des Modells beziehen. */
    private static final float BASE_BOX = 66f;
    /**
     * Keyed as "id@size", e.g. "cobblemon:pikachu@64", because scale and offset are fixed when the
     * widget is built. Each size of a species gets its own widget.
     */
    private static final Map<String, ModelWidget> WIDGETS = new HashMap<>();
    /**
     * Species IDs whose rendering threw. Entries are only ever added, so a failed species stays
     * blocked until restart.
     */
    private static final Set<String> FAILED = new HashSet<>();

    private static @Nullable Species species(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? null : PokemonSpecies.getByIdentifier(rl);
    }

    /**
     * Rendert ein Pokemon der angegebenen Art in einer quadratischen Box.
     *
     * @return true, wenn das Modell gerendert wurde; sonst false. Arten, deren
     *         Darstellung fehlschlug, werden gemerkt und nicht erneut versucht.
     */
    public static boolean render(GuiGraphics g, String id, int x, int y, int size, float spin) {
        if (FAILED.contains(id)) return false;
        Species s = species(id);
        if (s == null) return false;
        String key = id + "@" + size;
        try {
            // Skala und vertikaler Versatz wachsen mit der Boxgröße
            ModelWidget w = WIDGETS.computeIfAbsent(key, k -> new ModelWidget(x, y, size, size,
                    new RenderablePokemon(s, Set.of(), ItemStack.EMPTY),
                    2f * size / BASE_BOX, 325F,
                    -10.0 * size / BASE_BOX,
                    false, false, 15));
            // A cached widget keeps the position it was built with, so x and y are reset on every
            // call.
            w.setX(x);
            w.setY(y);
            w.setRotationY(325F + spin);
            // Mausposition weit außerhalb, damit das Widget dem Cursor nicht folgt
            w.render(g, -1000, -1000, Minecraft.getInstance().getTimer()
                    .getGameTimeDeltaPartialTick(true));
            return true;
        } catch (Throwable t) {
            // One failure blocks every size of this species. Only the widget for the failing size
            // is dropped.
            FAILED.add(id);
            WIDGETS.remove(key);
            return false;
        }
    }

    /**
     * Erzeugt eine PokemonEntity der Art zur Modellanzeige; null bei unbekannter
     * Art oder Fehler.
     */
    public static @Nullable LivingEntity modelEntity(Level level, String id) {
        Species s = species(id);
        if (s == null) return null;
        // Any failure while building the entity yields null instead of propagating.
        try {
            Pokemon p = new Pokemon();
            p.setSpecies(s);
            PokemonEntity e = new PokemonEntity(level, p, CobblemonEntities.POKEMON);
            e.getEntityData().set(PokemonEntity.getSPECIES(), s.getResourceIdentifier().toString());
            return e;
        } catch (Throwable t) {
            return null;
        }
    }

}
