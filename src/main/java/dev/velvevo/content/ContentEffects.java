/*
 * Turns definition strings into in-game actions: effect specs are parsed and applied to entities,
 * ';'-separated command lists are run as a player, and sound ids are played at a player. Entries
 * that are unparseable or unregistered are skipped without error.
 */
package dev.velvevo.content;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** Shared parsing/application of effect, command and sound fields. */
public final class ContentEffects {
    private ContentEffects() {}

    /**
     * The amplifier is zero-based, one less than the written level.
     */
    public record Effect(Holder<MobEffect> holder, int amplifier) {}

    /** Parses "id" or "id*level" (level 1 = amplifier 0) into an effect; null when unknown. */
    @Nullable
    public static Effect parse(String spec) {
        // With limit 2, any further '*' stays in the level part, which then fails to parse. For
        // example, "minecraft:speed*3" gives id minecraft:speed and level 3, which is amplifier 2.
        String[] parts = spec.trim().split("\\*", 2);
        ResourceLocation id = ResourceLocation.tryParse(parts[0].trim());
        if (id == null) return null;
        int level = 1;
        if (parts.length > 1)
            try { level = Math.max(1, Integer.parseInt(parts[1].trim())); } catch (NumberFormatException ignored) {}
        int amp = level - 1;
        // Returns null when the id is not a registered effect.
        return BuiltInRegistries.MOB_EFFECT.getHolder(id).map(h -> new Effect(h, amp)).orElse(null);
    }

    public static void apply(LivingEntity target, List<String> specs, int ticks) {
        // Effects default to non-ambient with visible particles.
        apply(target, specs, ticks, false);
    }

    /** When ambient is set, the effect is ambient and its particles are hidden. */
    public static void apply(LivingEntity target, List<String> specs, int ticks, boolean ambient) {
        for (String s : specs) {
            Effect e = parse(s);
            // The particles flag is the inverse of ambient, and the icon flag is always true.
            if (e != null) target.addEffect(new MobEffectInstance(e.holder(), ticks, e.amplifier(), ambient, !ambient, true));
        }
    }

    /** Runs ';'-separated commands as the player at permission 2, suppressing output. */
    public static void command(ServerPlayer player, String all) {
        if (all.isBlank()) return;
        // Permission level 2 applies whatever the player's own level is.
        CommandSourceStack source = player.createCommandSourceStack().withPermission(2).withSuppressedOutput();
        // The split does no escaping, so a ';' inside a single command also cuts it in two.
        for (String raw : all.split(";")) {
            String cmd = raw.trim();
            if (cmd.startsWith("/")) cmd = cmd.substring(1);
            if (!cmd.isBlank())
                player.server.getCommands().performPrefixedCommand(
                        source, cmd.replace("{player}", player.getGameProfile().getName()));
        }
    }

    public static void sound(Player player, String id) {
        if (id.isBlank()) return;
        var rl = ResourceLocation.tryParse(id);
        // Only an id that parses and resolves to a registered sound is played.
        SoundEvent s = rl == null ? null : BuiltInRegistries.SOUND_EVENT.get(rl);
        if (s != null)
            player.level().playSound(null, player.blockPosition(), s, SoundSource.PLAYERS, 1f, 1f);
    }
}
