package dev.velvevo.mixin;

import dev.velvevo.quest.QuestEngine;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Every stat a player is awarded goes to the quests (item-use and travel tasks). */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin {

    @Inject(method = "awardStat", at = @At("TAIL"))
    private void velvevo$onStat(Stat<?> stat, int amount, CallbackInfo ci) {
        QuestEngine.onStat((ServerPlayer) (Object) this, stat, amount);
    }
}
