// Stand-in host: the console verbs standing in for a player's keyboard, mouse and hands.
package standin;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

final class Verbs {

    private Verbs() {
    }

    /** Runs one verb line as the console's player; false when the verb is unknown. */
    static boolean run(Host host, String line) {
        return run(host, host.player, line);
    }

    private static boolean run(Host host, ServerPlayer actor, String line) {
        if (line.startsWith("/")) {
            host.server.getCommands().performPrefixedCommand(actor.createCommandSourceStack(), line);
            return true;
        }
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "tick" -> host.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "give" -> give(actor, item(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1);
            case "use" -> use(host, actor);
            case "place" -> place(actor, pos(a, 1), a[4]);
            case "break" -> actor.gameMode.destroyBlock(pos(a, 1));
            case "block" -> Host.out().println("[block] " + pos(a, 1).toShortString() + " "
                    + BuiltInRegistries.BLOCK.getKey(actor.level().getBlockState(pos(a, 1)).getBlock()));
            case "useblock" -> sneaking(actor, a.length > 4 && a[4].equals("sneak"), () -> actor.gameMode.useItemOn(actor,
                    actor.level(), actor.getMainHandItem(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(pos(a, 1).getCenter(), Direction.UP, pos(a, 1), false)));
            case "useentity" -> sneaking(actor, a.length > 2 && a[2].equals("sneak"),
                    () -> actor.interactOn(entity(actor, Integer.parseInt(a[1])), InteractionHand.MAIN_HAND));
            case "kill" -> kill(actor, a[1]);
            case "tp" -> tp(host, actor, a);
            case "walk" -> walk(host, actor, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "craft" -> Crafting.craft(actor, id(a[1]));
            case "slot" -> slot(actor, a.length > 1 ? Integer.parseInt(a[1]) : -1, a.length > 2 ? a[2] : "");
            case "login" -> host.login(a[1]);
            case "as" -> {
                String rest = line.substring(line.indexOf(a[1]) + a[1].length()).strip();
                if (!run(host, host.playerNamed(a[1]), rest)) return false;
            }
            case "entities" -> listEntities(actor);
            case "hotbar" -> hotbar(actor, Integer.parseInt(a[1]));
            case "look" -> look(actor, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "esc" -> {
                // A menu without a screen of its own (the furnace's) closes as its screen would.
                if (host.client == null || actor != host.player || host.client.mc.screen == null) actor.closeContainer();
                else return host.client.verb(a, line);
            }
            case "pokemon" -> CompatVerbs.pokemon(actor, a);
            case "curio" -> CompatVerbs.curio(actor, a[1]);
            default -> {
                if (host.client == null || actor != host.player) return false;
                return host.client.verb(a, line);
            }
        }
        return true;
    }

    static ResourceLocation id(String s) {
        return s.contains(":") ? ResourceLocation.parse(s) : ResourceLocation.withDefaultNamespace(s);
    }

    private static Item item(String s) {
        ResourceLocation id = id(s);
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("Unknown item " + id);
        return BuiltInRegistries.ITEM.get(id);
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    /** Like /give; the stack lands in the hand when the hand's hotbar slot receives it. */
    private static void give(ServerPlayer p, Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        Inventory inv = p.getInventory();
        int slot = inv.getSlotWithRemainingSpace(stack);
        if (slot < 0) slot = inv.getFreeSlot();
        if (!inv.add(stack.copy())) throw new IllegalStateException("Inventory full");
        if (Inventory.isHotbarSlot(slot)) inv.selected = slot;
        Host.out().println("[give] " + count + " " + BuiltInRegistries.ITEM.getKey(item) + " to " + p.getGameProfile().getName());
    }

    /** Right-click in the air with the held item: the client's use first, then the server's. */
    private static void use(Host host, ServerPlayer p) {
        if (host.client != null && p == host.player) host.client.useItem();
        p.gameMode.useItem(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    /** Places a block as the player would: its item in hand, used on the (air) spot itself. */
    private static void place(ServerPlayer p, BlockPos pos, String blockId) {
        ResourceLocation id = id(blockId);
        if (!BuiltInRegistries.BLOCK.containsKey(id)) throw new IllegalArgumentException("Unknown block " + id);
        Block block = BuiltInRegistries.BLOCK.get(id);
        if (!(block.asItem() instanceof BlockItem)) throw new IllegalArgumentException(id + " has no block item");
        ItemStack held = p.getMainHandItem();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(block.asItem()));
        try {
            p.gameMode.useItemOn(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        } finally {
            p.setItemInHand(InteractionHand.MAIN_HAND, held);
        }
    }

    /** Runs the action with the shift key held if asked (a sneaking player's right-click), released afterwards. */
    private static void sneaking(ServerPlayer p, boolean sneak, Runnable action) {
        p.setShiftKeyDown(sneak);
        try {
            action.run();
        } finally {
            p.setShiftKeyDown(false);
        }
    }

    private static Entity entity(ServerPlayer p, int id) {
        Entity e = p.level().getEntity(id);
        if (e == null) throw new IllegalArgumentException("No entity " + id);
        return e;
    }

    /** The player kills the nearest entity of that type within 32 blocks (blows as attacks); one is spawned beside the player if none is. */
    private static void kill(ServerPlayer p, String typeId) {
        ResourceLocation id = id(typeId);
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) throw new IllegalArgumentException("Unknown entity type " + id);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        Level level = p.level();
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(32),
                e -> e.getType() == type && e.isAlive() && e != p);
        LivingEntity target = near.stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(p))).orElse(null);
        if (target == null) {
            Entity spawned = type.create(level);
            if (!(spawned instanceof LivingEntity living)) throw new IllegalArgumentException(id + " is not a living entity");
            spawned.moveTo(p.getX() + 2, p.getY(), p.getZ(), 0, 0);
            level.addFreshEntity(spawned);
            target = living;
        }
        for (int i = 0; i < 100 && target.isAlive(); i++) {
            // Each blow is an attack by the player's hand: AttackEntityEvent first (cancel = no blow).
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(p, target)).isCanceled()) break;
            target.hurt(p.damageSources().playerAttack(p), Math.max(1f, target.getMaxHealth()));
        }
        Host.out().println("[kill] " + id + (target.isAlive() ? " survived" : " killed"));
    }

    private static void tp(Host host, ServerPlayer p, String[] a) {
        ServerLevel level = p.serverLevel();
        if (a.length > 4) {
            level = host.server.getLevel(ResourceKey.create(Registries.DIMENSION, id(a[4])));
            if (level == null) throw new IllegalArgumentException("Unknown dimension " + a[4]);
        }
        boolean moved = p.teleportTo(level, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                p.getYRot(), p.getXRot());
        Host.out().println("[tp] " + p.getGameProfile().getName() + (moved ? " at " : " stays at ")
                + p.level().dimension().location() + " " + p.blockPosition().toShortString());
    }

    /** The player walks to x y z at walking speed, a step a tick; each step counts as the game counts a move. */
    private static void walk(Host host, ServerPlayer p, double x, double y, double z) {
        final double perTick = 0.2159; // 4.317 blocks a second
        Vec3 from = p.position();
        Vec3 d = new Vec3(x, y, z).subtract(from);
        int steps = (int) Math.ceil(d.length() / perTick);
        for (int i = 1; i <= steps; i++) {
            Vec3 at = p.position(), next = from.add(d.scale((double) i / steps));
            p.moveTo(next.x, next.y, next.z, p.getYRot(), p.getXRot());
            p.checkMovementStatistics(next.x - at.x, next.y - at.y, next.z - at.z);
            host.tick(1);
        }
        Host.out().println("[walk] " + p.getGameProfile().getName() + " at " + p.blockPosition().toShortString());
    }

    /**
     * A click on slot n of the open menu (the inventory's own when none is open): picks up or puts
     * down the carried stack (with "right" half of it, or one), or with "shift" moves the slot's stack
     * across; the menu's filled slots are printed (only printed for n = -1).
     */
    private static void slot(ServerPlayer p, int n, String how) {
        AbstractContainerMenu menu = p.containerMenu;
        if (n < -1 || n >= menu.slots.size()) throw new IllegalArgumentException("No slot " + n + " (0-" + (menu.slots.size() - 1) + ")");
        if (n >= 0) menu.clicked(n, how.equals("right") ? 1 : 0, how.equals("shift") ? ClickType.QUICK_MOVE : ClickType.PICKUP, p);
        StringBuilder out = new StringBuilder("[slot] ").append(menu.getClass().getSimpleName());
        for (Slot s : menu.slots) {
            if (s.hasItem()) out.append(" ").append(s.index).append(":").append(s.getItem().getCount()).append(" ").append(Host.itemId(s.getItem()));
        }
        if (!menu.getCarried().isEmpty()) out.append(" carried:").append(menu.getCarried().getCount()).append(" ").append(Host.itemId(menu.getCarried()));
        Host.out().println(out);
    }

    /** The hand moves to hotbar slot n (0-8), as the number keys or the mouse wheel do; what it holds is printed. */
    private static void hotbar(ServerPlayer p, int n) {
        if (!Inventory.isHotbarSlot(n)) throw new IllegalArgumentException("No hotbar slot " + n + " (0-8)");
        p.getInventory().selected = n;
        ItemStack held = p.getMainHandItem();
        Host.out().println("[hotbar] " + n + ": " + (held.isEmpty() ? "empty" : held.getCount() + " " + Host.itemId(held)));
    }

    /** The player turns to face the point x y z (the eyes aim at it), as moving the mouse would. */
    private static void look(ServerPlayer p, double x, double y, double z) {
        Vec3 d = new Vec3(x, y, z).subtract(p.getEyePosition());
        p.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        p.setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
        Host.out().println("[look] " + p.getGameProfile().getName() + " faces " + x + " " + y + " " + z);
    }

    /** Lists the entities near the player with their ids, for useentity. */
    private static void listEntities(ServerPlayer p) {
        for (Entity e : p.level().getEntitiesOfClass(Entity.class, new AABB(p.blockPosition()).inflate(64), e -> e != p)) {
            Host.out().println("[entity] " + e.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " \""
                    + e.getName().getString() + "\" at " + e.blockPosition().toShortString());
        }
    }
}
