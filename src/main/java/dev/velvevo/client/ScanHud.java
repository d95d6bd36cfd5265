package dev.velvevo.client;

import dev.velvevo.client.screen.Ui;
import dev.velvevo.network.Payloads;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.ScanEngine;
import dev.velvevo.quest.task.ScanTask;
import dev.velvevo.quest.task.Task;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Scan tasks on the client: while the spyglass or a scanner is in use, the target under the
 * crosshair (up to {@link ScanEngine#RANGE} blocks) is aimed at for the scan time of the open scan
 * tasks it fits and then reported to the server with a {@link Payloads.ScanRequest}; the server's
 * {@link Payloads.ScanResult} is shown for a few seconds.
 */
public final class ScanHud {

    private ScanHud() {
    }

    /** Scan time in seconds for a target that fits no open scan task (the task default). */
    private static final int DEFAULT_SECONDS = 2;
    private static final long RESULT_MS = 3000L;

    /** The aimed target, as "e<id>" or "b<pos>", and how long it has been aimed at. */
    private static String aimed = "";
    private static int aimTicks;
    /** Ticks of steady aim the aimed target needs. */
    private static int needTicks = 20 * DEFAULT_SECONDS;
    /** The target last reported; it is not reported again until the aim moves away. */
    private static String reported = "";
    private static Payloads.ScanResult result;
    private static long resultAt;

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !ScanEngine.isScanning(mc.player)) {
            aimed = reported = "";
            aimTicks = 0;
            return;
        }
        Vec3 eye = mc.player.getEyePosition();
        Vec3 end = eye.add(mc.player.getViewVector(1f).scale(ScanEngine.RANGE));
        HitResult block = mc.player.pick(ScanEngine.RANGE, 1f, false);
        double reach = block.getType() == HitResult.Type.MISS ? ScanEngine.RANGE : block.getLocation().distanceTo(eye);
        // The nearest entity whose box the view ray crosses before any block.
        Entity target = null;
        for (Entity e : mc.level.getEntities(mc.player, mc.player.getBoundingBox().inflate(ScanEngine.RANGE))) {
            var hit = e.getBoundingBox().inflate(0.3).clip(eye, end);
            if (hit.isPresent() && hit.get().distanceTo(eye) < reach) {
                reach = hit.get().distanceTo(eye);
                target = e;
            }
        }
        String key = target != null ? "e" + target.getId()
                : block instanceof BlockHitResult bh && bh.getType() == HitResult.Type.BLOCK ? "b" + bh.getBlockPos().asLong() : "";
        if (!key.equals(aimed)) {
            aimed = key;
            aimTicks = 0;
            reported = "";
            if (!key.isEmpty()) needTicks = 20 * scanSeconds(target,
                    target == null ? mc.level.getBlockState(((BlockHitResult) block).getBlockPos()) : null);
            return;
        }
        if (key.isEmpty() || key.equals(reported) || ++aimTicks < needTicks) return;
        reported = key;
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(target != null
                ? new Payloads.ScanRequest(true, target.getId(), 0L)
                : new Payloads.ScanRequest(false, 0, ((BlockHitResult) block).getBlockPos().asLong()));
    }

    /** The shortest scan time of the open scan tasks the target fits. */
    private static int scanSeconds(Entity entity, BlockState state) {
        int seconds = 0;
        for (Quest q : ClientQuestData.book.allQuests()) {
            if (ClientQuestData.progress.isCompleted(q.id())) continue;
            for (Task t : q.tasks()) {
                if (t instanceof ScanTask st && ScanEngine.matches(st, entity, state))
                    seconds = seconds == 0 ? st.seconds() : Math.min(seconds, st.seconds());
            }
        }
        return seconds == 0 ? DEFAULT_SECONDS : seconds;
    }

    public static void onResult(Payloads.ScanResult p) {
        result = p;
        resultAt = System.currentTimeMillis();
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) return;
        int cx = g.guiWidth() / 2, y = g.guiHeight() / 2 + 12;
        if (!aimed.isEmpty() && !aimed.equals(reported) && aimTicks > 0) {
            Ui.progressBar(g, cx - 20, y, 40, 2, (double) aimTicks / needTicks, Ui.ACCENT);
        }
        if (result != null && System.currentTimeMillis() - resultAt < RESULT_MS) {
            Component text = Component.translatable("velvevo.scan." + result.result(), result.name());
            g.drawCenteredString(mc.font, text, cx, y + 6, "ok".equals(result.result()) ? Ui.GREEN : Ui.GOLD);
        }
    }
}
