package dev.velvevo.quest;

import dev.velvevo.network.Payloads;
import dev.velvevo.registry.ModComponents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Spinner-crate opening: opening a crate
 *
 * <ol>
 *   <li>rolls the actual prize from the bundle named on the crate (see
 *       {@link ModComponents.TreasureRef}),</li>
 *   <li>fills a reel of {@link #REEL_LENGTH} entries with decoy rolls plus
 *       the real prize at {@link #WIN_INDEX},</li>
 *   <li>gives the real prize straight to the player, and</li>
 *   <li>sends the reel + winner index to the opener's client to animate.</li>
 * </ol>
 *
 * If the crate names no treasure, or the named treasure has no entries to roll
 * from, opening fizzles with a message instead of consuming the crate.
 */
public final class CrateOpening {

    /**
     * WIN_INDEX must stay below REEL_LENGTH, or the prize never lands on the reel.
     */
    public static final int REEL_LENGTH = 50;
    public static final int WIN_INDEX = 44;

    private CrateOpening() {}

    public static void open(ServerPlayer player, ItemStack crate) {
        // A crate without the TREASURE component gives a null ref, which ends in the "empty"
        // message below.
        ModComponents.TreasureRef ref = crate.get(ModComponents.TREASURE.get());
        // Live book first, falling back to the draft.
        Treasure treasure = ref == null ? null : QuestEngine.book().treasure(ref.id());
        if (treasure == null && ref != null) {
            treasure = QuestEngine.draft().treasure(ref.id());
        }
        // Checked before shrink(), so a crate that cannot roll is never consumed.
        if (treasure == null || treasure.entries().isEmpty()) {
            player.displayClientMessage(Component.translatable("velvevo.crate.empty"), true);
            return;
        }
        Treasure.Entry won = treasure.rollEntry(player.getRandom());
        // Returns without a message, and the crate is still not consumed.
        if (won == null) return; // nothing could be rolled

        // Consumed before the prize is given, so a single crate yields exactly one prize.
        crate.shrink(1); // only consume it once we know the roll can actually happen

        List<ItemStack> reel = new ArrayList<>(REEL_LENGTH);
        List<Float> chances = new ArrayList<>(REEL_LENGTH);
        for (int i = 0; i < REEL_LENGTH; i++) {
            // reel and chances are parallel: index i of chances is the percent of the entry at
            // reel index i. Only WIN_INDEX holds the real prize; every other slot is an
            // independent roll.
            Treasure.Entry e = (i == WIN_INDEX) ? won : treasure.rollEntry(player.getRandom());
            // Copied so that reel stacks never share state with the treasure's own stacks.
            reel.add(e.item().copy());
            chances.add((float) treasure.percent(e));
        }

        // The reel only animates on the client; the actual prize is given here.
        ItemHandlerHelper.giveItemToPlayer(player, won.item().copy());
        // A null player means everyone in range hears the sound, including the opener.
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.CHEST_OPEN, SoundSource.PLAYERS, 0.8f, 1.2f);

        PacketDistributor.sendToPlayer(player,
                new Payloads.OpenCrate(treasure.name(), reel, chances, WIN_INDEX), new CustomPacketPayload[0]);
    }
}
