/*
 * Keeps two server-side rule tables for blocks, a set of switched-off ids and a map from id to
 * lock group, reads and writes them as JSON in the config folder, and enforces them on right-click
 * and placement. load fills the tables and then rebuilds a Block cache that isDisabled reads; sync
 * rebuilds that cache as well and sends copies of both tables to clients. The event handlers read
 * the id tables directly and never restrict creative players. A rejected placement is followed by
 * resync so the client drops the change it already predicted.
 */
package dev.velvevo.recipe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.velvevo.network.Payloads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Blöcke aus dem Spiel nehmen/sperren.
 *
 * Abgeschalteter Block: weder platzierbar noch per Rechtsklick bedienbar.
 * Gesperrter Block: nicht bedienbar, solange die Stufe nicht freigeschaltet
 * ist. Creative: kein Beschnitt.
 */
public final class BlockRules {

    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    /**
     * Shared writer for save: pretty printing keeps the file readable and editable by hand, and
     * with HTML escaping off, characters such as < or = are written as they are.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private BlockRules() {}

    /**
     * Ids switched off for good; insertion order is kept, so save writes them back in the order
     * they were read or added.
     */
    public static final Set<ResourceLocation> disabled = new LinkedHashSet<>();
    /**
     * Block id to lock group name, sorted by id, so the saved locked object is also ordered by id.
     */
    public static final Map<ResourceLocation, String> locked = new TreeMap<>();

    /**
     * Resolved anew on every call, giving config/velvevo/blocks.json under the game's config
     * directory.
     */
    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("velvevo").resolve("blocks.json");
    }

    /**
     * The order matters: the Block cache is built from the disabled ids, so the file must be read
     * first.
     */
    public static void load() {
        loadFile();
        rebuildCache();
    }

    private static void loadFile() {
        // Clearing first means a missing file leaves both tables empty instead of keeping earlier
        // rules.
        disabled.clear();
        locked.clear();
        if (!Files.exists(file())) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file())).getAsJsonObject();
            if (root.has("disabled")) {
                for (JsonElement e : root.getAsJsonArray("disabled")) {
                    // Entries that are not valid resource locations are skipped without a message.
                    ResourceLocation id = ResourceLocation.tryParse(e.getAsString());
                    if (id != null) disabled.add(id);
                }
            }
            if (root.has("locked")) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("locked").entrySet()) {
                    ResourceLocation id = ResourceLocation.tryParse(e.getKey());
                    if (id != null) locked.put(id, e.getValue().getAsString());
                }
            }
        } catch (Exception e) {
            // If parsing fails partway, entries read before the error stay in the tables; the
            // error is only logged.
            LOGGER.error("Velvevo: Konnte {} nicht lesen", file(), e);
        }
    }

    /**
     * Writes the shape that loadFile reads, {"disabled":[ids],"locked":{id:group}}, creating the
     * folder if needed; failures are logged, not thrown, and the Block cache is not touched here.
     */
    public static void save() {
        JsonObject root = new JsonObject();
        JsonArray d = new JsonArray();
        disabled.forEach(id -> d.add(id.toString()));
        root.add("disabled", d);
        JsonObject l = new JsonObject();
        locked.forEach((k, v) -> l.addProperty(k.toString(), v));
        root.add("locked", l);
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(root));
        } catch (Exception e) {
            LOGGER.error("Velvevo: Konnte {} nicht speichern", file(), e);
        }
    }

    /* ---------- Cache der abgeschalteten Blöcke ---------- */

    private static volatile Set<Block> disabledBlocks = Set.of();

    public static boolean isDisabled(Block block) {
        // Reads the current volatile snapshot; the empty check is a quick exit when no block is
        // switched off.
        return !disabledBlocks.isEmpty() && disabledBlocks.contains(block);
    }

    /**
     * Builds a fresh set and publishes it with one volatile write, so a reader on another thread
     * sees either the old set or the complete new one, never a half-filled set; ids with no
     * registered block are dropped.
     */
    private static void rebuildCache() {
        Set<Block> set = new java.util.HashSet<>();
        for (ResourceLocation id : disabled) {
            net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(id).ifPresent(set::add);
        }
        disabledBlocks = set;
    }

    /**
     * Lässt sich der Block per Rechtsklick ohne Item bedienen? Einige
     * Sonderfälle sind ausgeschlossen; sonst zählt ein überschriebenes
     * useWithoutItem im Klassenbaum oder eine Block-Entity, die Menü oder
     * Container ist (einmalig probe-instanziert). Ergebnis je Block gecacht.
     */
    private static final java.util.Map<Block, Boolean> INTERACTIVE = new java.util.concurrent.ConcurrentHashMap<>();

    public static boolean isInteractive(Block block) {
        // On a ConcurrentHashMap, computeIfAbsent runs the probe at most once per block and later
        // calls return the stored answer; nothing in this class clears the cache.
        return INTERACTIVE.computeIfAbsent(block, BlockRules::openedByClick);
    }

    private static boolean openedByClick(Block b) {
        // These block types react to clicks in their own way but always answer false here, so they
        // are never treated as interactive.
        if (b instanceof net.minecraft.world.level.block.FenceBlock
                || b instanceof net.minecraft.world.level.block.RedStoneWireBlock
                || b instanceof net.minecraft.world.level.block.piston.MovingPistonBlock
                || b instanceof net.minecraft.world.level.block.CaveVines
                || b instanceof net.minecraft.world.level.block.SweetBerryBushBlock
                || b instanceof net.minecraft.world.level.block.FlowerPotBlock
                || b instanceof net.minecraft.world.level.block.DragonEggBlock) return false;
        // Doors whose type cannot be opened by hand are rejected; hand-openable doors go on to the
        // override check.
        if (b instanceof net.minecraft.world.level.block.DoorBlock door && !door.type().canOpenByHand()) return false;
        // Compared by identity with the single registered iron trapdoor and rejected.
        if (b == net.minecraft.world.level.block.Blocks.IRON_TRAPDOOR) return false;
        if (overrides(b.getClass(), "useWithoutItem")) return true;
        // Fallback for blocks without their own click handler: a throwaway block entity is made at
        // the origin with the default state, and the block counts as interactive only if that
        // entity offers a menu or is a container; any throwable counts as not interactive.
        if (b instanceof net.minecraft.world.level.block.EntityBlock eb) {
            try {
                net.minecraft.world.level.block.entity.BlockEntity be =
                        eb.newBlockEntity(net.minecraft.core.BlockPos.ZERO, b.defaultBlockState());
                return be instanceof net.minecraft.world.MenuProvider || be instanceof net.minecraft.world.Container;
            } catch (Throwable t) {
                return false;
            }
        }
        return false;
    }

    private static boolean overrides(Class<?> cls, String name) {
        // Walks from the concrete class up to, but not including, Block and BlockBehaviour, so
        // only declarations below those bases count; methods are matched by name alone, so any
        // overload with that name is enough, and a parent class that declares it also makes the
        // answer true.
        for (Class<?> c = cls; c != null && c != net.minecraft.world.level.block.state.BlockBehaviour.class
                && c != net.minecraft.world.level.block.Block.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name)) return true;
            }
        }
        return false;
    }

    public static void sync(@Nullable net.minecraft.server.level.ServerPlayer target) {
        // The cache is rebuilt first so that server checks match what clients receive; the payload
        // gets copies so later edits don't change it, and a null target sends to all players.
        rebuildCache();
        Payloads.BlockStatus payload = new Payloads.BlockStatus(new HashSet<>(disabled), new HashMap<>(locked));
        if (target != null) PacketDistributor.sendToPlayer(target, payload);
        else PacketDistributor.sendToAllPlayers(payload);
    }

    /* ---------- Klick fail-closed ---------- */

    /** Warum der Block gerade unerreichbar ist (Creative ausgenommen). */
    @Nullable
    private static String blockedReason(net.minecraft.server.level.ServerPlayer player, Block block) {
        if (player.isCreative()) return null; // Creative: kein Beschnitt
        var id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block);
        // The translation key doubles as the marker for switched-off blocks; any other non-null
        // reason is the lock group name.
        if (disabled.contains(id)) return "velvevo.block.disabled";
        String lock = locked.get(id);
        // A locked id blocks only while RecipeOverrides reports the player has not unlocked that
        // group.
        return lock != null && !RecipeOverrides.isUnlocked(player, lock) ? lock : null;
    }

    public static void onRightClickBlock(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        // Only server players are checked, so the event passes untouched where the entity is not a
        // ServerPlayer.
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) return;
        Block block = event.getLevel().getBlockState(event.getPos()).getBlock();
        String reason = blockedReason(player, block);
        if (reason == null) return;
        // Cancelling stops the block from being used; the true flag shows the message above the
        // hotbar instead of in chat.
        event.setCanceled(true);
        if (reason.equals("velvevo.block.disabled")) {
            player.displayClientMessage(Component.translatable("velvevo.block.disabled"), true);
        } else {
            player.displayClientMessage(Component.translatable("velvevo.block.locked", RecipeOverrides.describe(reason)), true);
        }
    }

    /** Abgeschaltete Blöcke gar nicht erst verbauen. */
    public static void onPlace(net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) return;
        if (player.isCreative()) return;
        // Checks the id table, not the Block cache, so placement is refused even if the cache has
        // not been rebuilt since the last edit.
        var id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(event.getPlacedBlock().getBlock());
        if (disabled.contains(id)) {
            event.setCanceled(true);
            player.displayClientMessage(Component.translatable("velvevo.block.disabled"), true);
            // The client has already shown the placed block and the used item, so server state is
            // pushed back to undo that.
            resync(player, event.getPos());
        }
    }

    /** Inventar, offenes Menü und die umliegenden Blöcke neu an den Client senden. */
    public static void resync(net.minecraft.server.level.ServerPlayer player, net.minecraft.core.BlockPos pos) {
        // Sends the whole inventory so the item the client thinks was used shows up again.
        player.inventoryMenu.sendAllDataToRemote();
        // Only when another menu is open, so the inventory menu is not sent twice.
        if (player.containerMenu != player.inventoryMenu) {
            player.containerMenu.sendAllDataToRemote();
        }
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        // Covers the 3×3×3 cube centred on pos, 27 block updates; immutable is needed because
        // betweenClosed hands out one reused mutable position.
        for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.betweenClosed(
                pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket(level, p.immutable()));
        }
    }
}
