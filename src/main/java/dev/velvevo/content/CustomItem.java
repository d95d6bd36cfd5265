/*
 * Serves as the single item class for non-gear definitions, reading its definition by id on every
 * callback and deferring to vanilla when none exists. Its static helpers name, glint, tooltip and
 * runUse are shared with the gear classes. use() spawns a ThrownContent for throwables, runs the
 * use action for non-food items, and otherwise defers to vanilla, which starts eating for food. A
 * food item's use action runs in finishUsingItem, once eating completes.
 */
package dev.velvevo.content;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A custom data-driven item. Its definition supplies the display name, lore,
 * glint and use-actions.
 *
 * <p>This single class is the behaviour for every non-gear item:
 * a plain item, a fuel ({@code burn-time}), a {@code food}, an active
 * ability ({@code use}), or a {@code throwable}.
 */
public class CustomItem extends Item {

    final String id;

    public CustomItem(Item.Properties props, String id) {
        super(props);
        this.id = id;
    }

    @Nullable
    static ContentDefs.ItemDef def(String id) {
        // Returns null when the current content has no item with this id, and every caller checks
        // for that.
        return CustomContent.current().item(id);
    }

    // ---- shared identity / lore ----

    static Component name(String id, Component fallback) {
        ContentDefs.ItemDef d = def(id);
        return (d == null || d.name().isBlank()) ? fallback : Component.literal(d.name());
    }

    static boolean glint(String id) {
        ContentDefs.ItemDef d = def(id);
        return d != null && d.glint();
    }

    static void tooltip(String id, java.util.List<Component> tip) {
        ContentDefs.ItemDef d = def(id);
        if (d == null) return;
        d.tooltip().forEach(line -> tip.add(CustomContent.tooltipLine(line)));
    }

    /** Run the active ability; returns true if this item has one. */
    static boolean runUse(String id, Level level, Player player, ItemStack stack, Item self) {
        ContentDefs.ItemDef d = def(id);
        // Returns true even on the client, so both sides report success while only the server
        // applies effects.
        if (d == null || !d.use().active()) return false;
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            ContentDefs.UseAction u = d.use();
            ContentEffects.apply(sp, u.effects(), u.seconds() * 20);
            ContentEffects.command(sp, u.command());
            ContentEffects.sound(sp, u.sound());
            // Creative players (instabuild) keep the stack.
            if (u.consume() && !sp.getAbilities().instabuild) stack.shrink(1);
            // The cooldown is given in seconds and rounded to ticks, so 1.5 gives 30 ticks.
            if (u.cooldown() > 0) sp.getCooldowns().addCooldown(self, Math.round(u.cooldown() * 20));
        }
        return true;
    }

    // ---- item callbacks ----

    @Override
    public Component getName(ItemStack stack) {
        return name(id, super.getName(stack));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return glint(id) || super.isFoil(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, java.util.List<Component> tip,
            TooltipFlag flag) {
        tooltip(id, tip);
    }

    @Override
    public int getBurnTime(ItemStack stack, @Nullable RecipeType<?> recipe) {
        ContentDefs.ItemDef d = def(id);
        // A burn time of zero or less defers to vanilla, so the item is not fuel unless vanilla
        // says otherwise.
        return (d != null && d.burnTime() > 0) ? d.burnTime() : super.getBurnTime(stack, recipe);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        ContentDefs.ItemDef d = def(id);
        if (d != null && "throwable".equals(d.type())) {
            ContentDefs.ThrowStats t = d.thrown();
            // Plays on both sides with no excluded player; the pitch ranges from 0.4/1.2 ≈ 0.33 up
            // to 0.4/0.8 = 0.5.
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.SNOWBALL_THROW, SoundSource.PLAYERS, 0.5f,
                    0.4f / (level.getRandom().nextFloat() * 0.4f + 0.8f));
            if (!level.isClientSide) {
                ThrownContent proj = new ThrownContent(level, player);
                // The projectile carries a one-item copy, so ThrownContent can look up its stats
                // by this item's registry id.
                proj.setItem(stack.copyWithCount(1));
                proj.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0f, t.velocity(), 1.0f);
                level.addFreshEntity(proj);
                if (t.cooldown() > 0) player.getCooldowns().addCooldown(this, Math.round(t.cooldown() * 20));
            }
            // Runs on both sides so the client's held stack matches the server's.
            if (!player.getAbilities().instabuild) stack.shrink(1);
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        // Food items skip runUse here so eating can start; their use action waits for
        // finishUsingItem.
        if (d != null && d.food() <= 0 && runUse(id, level, player, stack, this)) {
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        return super.use(level, player, hand);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        ContentDefs.ItemDef d = def(id);
        // Only a server player eating a food with an active use action triggers it.
        if (d != null && d.food() > 0 && entity instanceof ServerPlayer sp && d.use().active()) {
            ContentEffects.apply(sp, d.use().effects(), d.use().seconds() * 20);
            ContentEffects.command(sp, d.use().command());
            ContentEffects.sound(sp, d.use().sound());
        }
        // The vanilla call still handles the eating itself.
        return super.finishUsingItem(stack, level, entity);
    }
}
