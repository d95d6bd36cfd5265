package dev.velvevo.client.lookat;

import dev.velvevo.client.ClientFeatures;
import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientSettings;
import dev.velvevo.client.HudLayout;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.network.Payloads;
import dev.velvevo.npc.NpcEntity;
import dev.velvevo.quest.MobIcon;
import dev.velvevo.quest.npc.NpcDef;
import dev.velvevo.territory.Claims;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The look-at info card: a panel for whatever the crosshair targets, showing the
 * block/entity name and its mod, a heart row for living entities, a mining progress
 * bar while the block is being broken, and territory info for the chunk.
 */
public final class LookAtHud {

    private LookAtHud() {
    }

    private static final int REFRESH_TICKS = 20;
    private static final int ROW = 12;

    // Content row kinds.
    private static final int TEXT = 0;
    private static final int HEARTS = 1;
    private static final int ARMOR = 2; // a = armor points (render as armor icons)
    private static final int TOOL = 3;  // item = tool icon or barrier; a = status
    private static final int BAR = 4;   // a thin bar (mining progress)
    private static final int TERR = 5;  // a merged territory row: text + owner colour + a = build, b = containers

    // Vanilla heart sprites.
    private static final ResourceLocation HEART_BG = ResourceLocation.withDefaultNamespace("hud/heart/container");
    private static final ResourceLocation HEART_FULL = ResourceLocation.withDefaultNamespace("hud/heart/full");
    private static final ResourceLocation HEART_HALF = ResourceLocation.withDefaultNamespace("hud/heart/half");

    // Vanilla armor icons (armor bar).
    private static final ResourceLocation ARMOR_FULL = ResourceLocation.withDefaultNamespace("hud/armor_full");
    private static final ResourceLocation ARMOR_HALF = ResourceLocation.withDefaultNamespace("hud/armor_half");

    /**
     * @param fraction -1 = no bar; else 0..1 filled with {@code barColor} (mining progress)
     * @param a,b      multi-use numbers (see the kind); {@code icon} an item (empty = none)
     */
    private record Line(Component text, int color, double fraction, int barColor,
                        ItemStack icon, int kind, float a, float b) {
        /**
         * A plain text row with no bar icon, kind TEXT.
         */
        Line(Component text, int color, double fraction, int barColor) {
            this(text, color, fraction, barColor, ItemStack.EMPTY, TEXT, 0f, 0f);
        }

        static Line hearts(float health, float max) {
            return new Line(Component.empty(), 0, -1, 0, ItemStack.EMPTY, HEARTS, health, max);
        }

        static Line armor(int armor) {
            return new Line(Component.empty(), 0, -1, 0, ItemStack.EMPTY, ARMOR, armor, 0);
        }

        static Line tool(ItemStack item, int status) {
            return new Line(Component.empty(), 0, -1, 0, item, TOOL, status, 0);
        }

        /** A merged territory row. */
        static Line territory(String text, int color, int build, int containers) {
            return new Line(Component.literal(text), color, -1, 0, ItemStack.EMPTY, TERR, build, containers);
        }

        static Line bar(double fraction, int color) {
            return new Line(Component.empty(), 0, fraction, color, ItemStack.EMPTY, BAR, 0, 0);
        }

        /** How many hearts to draw — above 40 max health each heart stands for a tenth of it. */
        int heartCount() {
            float hp = b;
            // Up to 40 max health each heart is 2 points, as in vanilla. Above 40 the per-heart
            // value grows with max health, so max 100 gives 10 points per heart and 10 hearts. Max
            // 30 gives 15 hearts.
            float perHeart = hp > 40 ? hp / 10f : 2f;
            return (int) Math.ceil(hp / perHeart);
        }

        /** heart rows (10 per row) — more hearts wrap instead of clipping; see {@link #height()}. */
        int heartRows() {
            // Rounds up and never goes below one row, so 15 hearts give (15+9)/10 = 2 rows.
            return Math.max(1, (heartCount() + 9) / 10);
        }

        /** Row height per kind. */
        int height() {
            return switch (kind) {
                // Two rows of hearts take 2*10+2 = 22px.
                case HEARTS -> heartRows() * 10 + 2; // +2px padding below the hearts
                case ARMOR -> 12;
                case TOOL -> 16;
                case BAR -> 6;
                // A text row with a bar gets 3px more, which is room for the 2px bar drawn at y +
                // 10.
                default -> 12 + (fraction >= 0 ? 3 : 0);
            };
        }

        /** Width of what the row itself needs (centred inside the padded panel). */
        int contentWidth(Font font) {
            return switch (kind) {
                // only the (wrapped) row width matters: it's centred per row in render.
                case HEARTS -> (Math.min(10, heartCount()) - 1) * 8 + 9;
                // One icon per 2 armor points, rounded up and capped at 10, so 7 armor gives 4
                // icons and 3*8+9 = 33px.
                case ARMOR -> (Math.min(10, (int) Math.ceil(a / 2f)) - 1) * 8 + 9;
                case TOOL, BAR -> 0; // pinned outside the body rows
                // The extra 32px for the build and container markers only counts when a >= 0. Own
                // territory passes -1 and gets no markers.
                case TERR -> font.width(text) + 13 + (a >= 0 ? 32 : 0); // flag + text [+ build and container markers]
                default -> font.width(text) + (icon.isEmpty() ? 0 : 13);
            };
        }

        int width(Font font) {
            return contentWidth(font) + 16;
        }
    }

    /** Territory data with the time it arrived. */
    private record Cached(CompoundTag data, long at) {
    }

    /** Territory per chunk — must OUTLIVE the {@link #TERRITORY_FRESH} window so {@link #addServerLines} can fall back to it while a reply is in flight. */
    private static final Map<String, Cached> territory = new HashMap<>();
    /** Re-request a chunk's territory once its entry is older than this. */
    private static final long TERRITORY_FRESH = 8_000;
    /** Entries older than this are neither shown nor kept. */
    private static final long KEEP = 30_000;
    /**
     * Both count client ticks, not milliseconds. minePos is null whenever the attack key is not
     * held on a block.
     */
    private static long lastRequest, ticks;
    @Nullable
    private static BlockPos minePos;
    private static float mineProgress;

    /**
     * Clears all cached territory entries.
     */
    public static void reset() {
        territory.clear();
    }

    private static String terrKey(Minecraft mc, long chunk) {
        // The dimension is part of the key so equal chunk coordinates in different dimensions
        // don't share an entry.
        return mc.level.dimension().location() + "|" + chunk;
    }

    private static boolean fresh(@Nullable Cached c, long window) {
        return c != null && System.currentTimeMillis() - c.at() <= window;
    }

    /**
     * The crosshair target when it's an entity; otherwise a fluid block along the line of
     * sight if it is at least as close as the regular hit, since fluids are not picked by default.
     */
    private static HitResult target(Minecraft mc) {
        HitResult hit = mc.hitResult;
        // && binds tighter than ||, so this returns early on a missing player or level, or on an
        // entity hit. An aimed entity always wins over fluid.
        if (mc.player == null || mc.level == null || hit != null && hit.getType() == HitResult.Type.ENTITY) {
            return hit;
        }
        // The third argument makes the ray stop at fluids, which the regular crosshair hit passes
        // through.
        HitResult fluid = mc.player.pick(mc.player.blockInteractionRange(), 1.0F, true);
        // Used only if the block really holds fluid and is no farther than the regular hit, or
        // there is no regular hit. Otherwise a solid block in front would lose to water behind it.
        if (fluid instanceof BlockHitResult f
            && fluid.getType() == HitResult.Type.BLOCK
            && !mc.level.getFluidState(f.getBlockPos()).isEmpty()
            && (hit == null || hit.getType() == HitResult.Type.MISS
                || fluid.distanceTo(mc.player) <= hit.distanceTo(mc.player))) {
            return fluid;
        }
        return hit;
    }

    /** Accumulate break progress on the same block while attacking; a new block or letting go resets it. */
    private static void trackMining(Minecraft mc) {
        if (mc.player != null && mc.level != null && mc.gameMode != null
            && mc.gameMode.isDestroying() && mc.options.keyAttack.isDown()
            && mc.hitResult instanceof BlockHitResult b && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = b.getBlockPos();
            // A different block restarts the count from zero.
            if (!pos.equals(minePos)) {
                minePos = pos;
                mineProgress = 0f;
            }
            // Each tick adds that tick's share of breaking. The total reaches 1.0 when the block
            // should break.
            mineProgress += mc.level.getBlockState(pos).getDestroyProgress(mc.player, mc.level, pos);
        } else {
            minePos = null;
            mineProgress = 0f;
        }
    }

    /**
     * Drive the panel: track mining progress every tick and ask the server for the
     * territory of the targeted chunk when the cached entry is stale.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ticks++;
        // Runs before the visibility checks so minePos and mineProgress stay current even while
        // the card is hidden.
        trackMining(mc);
        if (!ClientSettings.lookAtShown || !ClientFeatures.on("look_at")
            || mc.player == null || mc.level == null || mc.screen != null) {
            return;
        }
        // expire old territory entries every ~10 seconds to keep the map from growing forever
        if (ticks % 200 == 0) {
            long now = System.currentTimeMillis();
            territory.values().removeIf(c -> now - c.at() > KEEP);
        }

        HitResult hit = target(mc);
        Payloads.LookRequest request;
        long chunk;
        if (hit instanceof BlockHitResult b && hit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = b.getBlockPos();
            // Kind 0 is a block request carrying the position. Kind 1 below is an entity request
            // carrying the entity id, with BlockPos.ZERO as filler.
            request = new Payloads.LookRequest(0, pos, 0);
            // Block coordinates shifted right by 4 give the 16-block chunk coordinates, matching
            // how entity hits compute theirs.
            chunk = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
        } else if (hit instanceof EntityHitResult e) {
            request = new Payloads.LookRequest(1, BlockPos.ZERO, e.getEntity().getId());
            chunk = e.getEntity().chunkPosition().toLong();
        } else {
            return; // nothing aimed at
        }

        // Only ask when the chunk isn't already fresh, and never more than once every 2 ticks.
        boolean needTerritory = !fresh(territory.get(terrKey(mc, chunk)), TERRITORY_FRESH);
        // ticks and lastRequest count client ticks, so this is at most one request every 2 ticks
        // while the entry is older than TERRITORY_FRESH.
        if (needTerritory && ticks - lastRequest >= 2) {
            lastRequest = ticks;
            PacketDistributor.sendToServer(request);
        }
    }

    public static void onData(Payloads.LookData p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        Cached entry = new Cached(p.data(), System.currentTimeMillis());
        if (p.data().contains("Chunk")) {
            // Stored under the chunk the server echoes, not the one aimed at now. A reply for a
            // chunk the player has already looked away from still lands in the right slot. Replies
            // without "Chunk" are dropped.
            territory.put(terrKey(mc, p.data().getLong("Chunk")), entry);
        }
    }

    public static void render(GuiGraphics g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        // F1 / hidden GUI: everything goes.
        if (!ClientSettings.lookAtShown || !ClientFeatures.on("look_at") || mc.options.hideGui || mc.player == null
            || mc.level == null || mc.screen != null || mc.getDebugOverlay().showDebugScreen()) {
            return;
        }

        HitResult hit = target(mc);
        ItemStack icon = ItemStack.EMPTY;
        List<Line> lines = new ArrayList<>();
        Component title;
        String ns;

        if (hit instanceof BlockHitResult b && hit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = b.getBlockPos();
            BlockState state = mc.level.getBlockState(pos);
            if (state.isAir()) {
                return;
            }
            icon = state.getCloneItemStack(b, mc.level, pos, mc.player);
            if (icon.isEmpty()) {
                // Blocks whose pick result is empty fall back to their own block item.
                icon = new ItemStack(state.getBlock()); // gates / other non-pick blocks
            }
            // fluids too — a water block's clone is EMPTY, so fall back to its bucket.
            if (icon.isEmpty() && !state.getFluidState().isEmpty()) {
                // A fluid block has no item of its own, so its bucket stands in as the icon.
                icon = new ItemStack(state.getFluidState().getType().getBucket());
            }
            // Liquid blocks use the block name. Other blocks prefer the item's hover name and fall
            // back to the block name when no item exists.
            title = state.getBlock() instanceof LiquidBlock
                ? state.getBlock().getName() // "Water", not "Flowing Water"
                // no item form: fall back to the block name
                : (icon.isEmpty() ? state.getBlock().getName() : icon.getHoverName());
            ns = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace();
            blockLines(lines, mc, state, pos);
        } else if (hit instanceof EntityHitResult er) {
            Entity e = er.getEntity();
            title = e.getDisplayName(); // player + custom (named) names automatically
            ns = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getNamespace();
            if (e instanceof Player) {
                icon = new ItemStack(Items.PLAYER_HEAD);
            } else if (e instanceof ItemEntity ie) {
                icon = ie.getItem();
                title = ie.getItem().getHoverName();
            } else {
                icon = MobIcon.of(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()));
            }
            entityLines(lines, e);
        } else {
            return;
        }
        addServerLines(lines, mc, hit);

        Font font = mc.font;
        String sub = modName(ns);
        float scale = ClientSettings.lookAtScale / 100f;
        // Split out the pinned rows: the first tool row goes top-right, the mining bar
        // along the bottom edge.
        Line tool = null, mining = null;
        List<Line> body = new ArrayList<>(); // the variable-height rest
        // Only the first TOOL row is pinned. Any later TOOL rows stay in the body. When several
        // BAR rows exist, the last one wins.
        for (Line l : lines) {
            if (l.kind() == TOOL && tool == null) {
                tool = l;
            } else if (l.kind() == BAR) {
                mining = l;
            } else {
                body.add(l);
            }
        }
        // A 17px icon box plus a 9px gap, 26px in all.
        int toolW = tool == null ? 0 : 17 + 9; // box + gap

        // panel geometry: icon + name + mod in the header, a 1px divider, then the body rows.
        final int textLeft = 29; // text starts right of the header icon
        int textW = Math.max(font.width(title), font.width(sub));
        // The header needs 29px of icon column, the wider of title and mod name, 10px of margin
        // and the tool slot. A 60px title with no tool gives 99.
        int w = textLeft + textW + 10 + toolW;
        for (Line l : body) {
            w = Math.max(w, l.width(font));
        }
        // Width is clamped to 96..260. Longer title or mod text is ellipsized to the space left.
        w = Math.max(96, Math.min(260, w));

        final int head = 28; // header height
        // A 28px header. With one hearts row of 22px the panel is 28 + 3 + 22 + 2 = 55px tall. The
        // mining bar adds no height because it is drawn over the bottom 3px.
        int h = head;
        if (!body.isEmpty()) {
            h += 3; // a little air above the first body line
            for (Line l : body) {
                h += l.height();
            }
            h += 2;
        }

        // position per the configured HUD layout
        int[] at = HudLayout.place(g, ClientSettings.lookAtPos, w, h, scale);

        g.pose().pushPose();
        g.pose().translate(at[0], at[1], 0);
        // Scaling after the translate makes the panel grow from its top-left corner at the placed
        // position.
        g.pose().scale(scale, scale, 1);
        // Opacity is a percentage mapped to alpha, so 50 gives 127.
        g.fill(0, 0, w, h, Ui.withAlpha(0, ClientSettings.lookAtOpacity * 255 / 100)); // body (configurable opacity)
        g.fill(0, 0, 1, h, Ui.PURPLE); // purple left stripe

        // header: block/entity icon + name + mod, all left-aligned
        if (!icon.isEmpty()) {
            final float ICON = 16f;
            Ui.item(g, icon, 15f, head / 2f, ICON); // vertically centred in the header
        }
        if (tool != null) {
            Ui.item(g, tool.icon(), w - 17, 12, 16);
            // Status 1 draws a check, 0 a cross, and -1 (the barrier) no mark. The ±0.5 thresholds
            // tolerate the float storage.
            if (tool.a() > 0.5f) {
                Icon.CHECK.draw(g, w - 13, 14, 1, Ui.GREEN);
            } else if (tool.a() >= -0.5f) { // status -1 shows no mark
                Icon.CROSS.draw(g, w - 13, 14, 1, Ui.RED);
            }
        }
        // 6px of right margin, plus the tool slot when a tool is pinned.
        int avail = w - textLeft - 6 - toolW; // keep clear of the tool icon when present
        g.drawString(font, Ui.ellipsize(font, title.getString(), avail), textLeft, 5, Ui.TEXT, false);
        g.drawString(font, Component.literal(Ui.ellipsize(font, sub, avail))
                .withStyle(s -> s.withItalic(true).withColor(Ui.PURPLE & 0xFFFFFF)),
            textLeft, 16, Ui.PURPLE, false);

        // divider under the header, then the body rows (hearts / bars / text)
        if (!body.isEmpty()) {
            g.fill(4, head, w - 4, head + 1, 0x30FFFFFF); // faint header divider (only with body rows)
        }
        // Body rows start below the 1px divider and the 3px of air counted in the height.
        int y = head + 4;
        for (Line l : body) {
            int x0 = (w - l.contentWidth(font)) / 2;
            switch (l.kind()) {
                case HEARTS -> drawHearts(g, l, x0, y + 1);
                case ARMOR -> { // icons at natural 1:1 size, centred
                    for (int i = 0, n = Math.min(10, (int) Math.ceil(l.a() / 2f)); i < n; i++) {
                        // An icon is full when armor reaches its 2-point step, so 7 armor draws
                        // three full icons and a half one.
                        g.blitSprite(l.a() >= 2 * (i + 1) ? ARMOR_FULL : ARMOR_HALF,
                            x0 + i * 8, y + 1, 9, 9);
                    }
                }
                case TERR -> { // flag + territory text, centred
                    Icon.FLAG.draw(g, x0, y + 2, 1, l.color());
                    g.drawString(font, l.text().getString(), x0 + 13, y + 1, l.color(), false);
                    // build and container markers; hidden (a = -1) in own territory
                    if (l.a() >= 0) {
                        int px = x0 + 13 + font.width(l.text()) + 6;
                        Icon.HAMMER.draw(g, px, y + 2, 1,
                            l.a() > 0.5f ? Ui.GREEN : Ui.RED);
                        Ui.item(g, new ItemStack(Items.CHEST), px + 20, y + 5, 10);
                        Ui.fill(g, px + 15, y + 11, 10, 1, l.b() > 0.5f ? Ui.GREEN : Ui.RED);
                    }
                }
                default -> { // TEXT (+ optional icon + thin bar)
                    int tx = x0;
                    if (!l.icon().isEmpty()) {
                        Ui.item(g, l.icon(), x0 + 5, y + 4, 11);
                        tx = x0 + 13;
                    }
                    g.drawString(font, l.text().getString(), tx, y, l.color(), false);
                    if (l.fraction() >= 0) {
                        Ui.progressBar(g, 7, y + 12 - 2,
                            w - 14, 2, Math.max(0, Math.min(1, l.fraction())), l.barColor());
                    }
                }
            }
            y += l.height();
        }
        // bottom-edge mining progress
        if (mining != null) {
            Ui.progressBar(g, 1, h - 3, w - 1, 3, Math.max(0, Math.min(1, mining.fraction())),
                mining.barColor());
        }
        g.pose().popPose();
    }

    /**
     * Draw the health row: a container per heart of max health, filled full or half by
     * current health. Above 40 max health each heart stands for a tenth of it; rows wrap at 10.
     */
    private static void drawHearts(GuiGraphics g, Line line, int x, int y) {
        float hp = line.b(); // max health
        float perHeart = hp > 40 ? hp / 10f : 2f;
        for (int i = 0; i < line.heartCount(); i++) {
            int px = x + (i % 10) * 8, py = y + (i / 10) * 10;
            g.blitSprite(HEART_BG, px, py, 9, 9);
            // Fraction of this heart covered by current health: at 7 health and 2 per heart, heart
            // 2 gives (7-4)/2 = 1.5 and is full, heart 3 gives 0.5 and is half, heart 4 gives -0.5
            // and stays an empty container.
            float f = (line.a() - i * perHeart) / perHeart;
            // A heart at 0.75 or more draws full, 0.25 up to 0.75 draws half, and below 0.25 draws
            // only the container.
            if (f >= 0.75f) {
                g.blitSprite(HEART_FULL, px, py, 9, 9);
            } else if (f >= 0.25f) {
                g.blitSprite(HEART_HALF, px, py, 9, 9);
            }
        }
    }

    private static String modName(String ns) {
        if (ns.equals("minecraft")) {
            return "Minecraft";
        }
        // A namespace with no mod container is shown as the raw namespace.
        return ModList.get().getModContainerById(ns).map(c -> c.getModInfo().getDisplayName()).orElse(ns);
    }

    /** Block rows: a barrier for unbreakable blocks, otherwise the mining bar while breaking it. */
    private static void blockLines(List<Line> lines, Minecraft mc, BlockState state, BlockPos pos) {
        float hardness = state.getDestroySpeed(mc.level, pos);
        // A negative destroy speed marks an unbreakable block.
        if (hardness < 0) {
            lines.add(Line.tool(new ItemStack(Items.BARRIER), -1)); // unbreakable: barrier pinned top-right
            return;
        }
        // No bar in creative, where blocks break at once. The bar needs the block being mined,
        // some progress so far, and a block this player can actually break.
        if (!mc.player.isCreative() && pos.equals(minePos)
            && mineProgress > 0 && state.getDestroyProgress(mc.player, mc.level, pos) > 0) {
            // Clamped to 1 because the accumulated progress can overshoot on the last tick.
            lines.add(Line.bar(Math.min(1.0, mineProgress), Ui.PURPLE)); // foot of the card
        }
    }

    private static void entityLines(List<Line> lines, Entity e) {
        // Hearts for living entities; NPCs only when their definition exists and is mortal.
        if (e instanceof LivingEntity le) {
            if (e instanceof NpcEntity npc) {
                NpcDef def = ClientQuestData.book.npc(npc.npcId());
                // NPCs show hearts only when their definition is known and marked mortal.
                if (def == null || !def.behavior().mortal()) {
                    return;
                }
            }
            // Max health is clamped to at least 1, so at least one heart container is drawn.
            lines.add(Line.hearts(le.getHealth(), Math.max(1, le.getMaxHealth())));
        }
    }

    /** Territory data — server-authoritative, arrives async; the server echoes the aimed chunk. */
    private static void addServerLines(List<Line> lines, Minecraft mc, HitResult hit) {
        CompoundTag terr = null;
        if (hit instanceof BlockHitResult b) {
            BlockPos pos = b.getBlockPos();
            var c = territory.get(terrKey(mc, ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4)));
            // Checked against KEEP, not TERRITORY_FRESH. An entry that is due for a refresh keeps
            // showing until the reply replaces it.
            if (c != null && fresh(c, KEEP)) {
                terr = c.data();
            }
        } else if (hit instanceof EntityHitResult e) {
            var c = territory.get(terrKey(mc, e.getEntity().chunkPosition().toLong()));
            if (c != null && fresh(c, KEEP)) {
                terr = c.data();
            }
        }
        if (terr != null) {
            addTerritory(lines, terr);
        }
    }

    /** One coloured owner row; build and container markers only outside your own territory. */
    private static void addTerritory(List<Line> lines, CompoundTag d) {
        // A tag without "Owner" adds no row.
        if (d.contains("Owner")) {
            int rel = d.getInt("Relation");
            int mask = d.getInt("Allowed");
            // Relation 0 is your own territory (green), 1 is accent, and anything else is red.
            int color = rel == 0 ? Ui.GREEN : rel == 1 ? Ui.ACCENT : Ui.RED;
            // The build marker needs both the BREAK and PLACE bits.
            boolean build = (mask & Claims.Action.BREAK.bit()) != 0 // building needs both breaking
                && (mask & Claims.Action.PLACE.bit()) != 0; // and placing
            boolean containers = (mask & Claims.Action.CONTAINERS.bit()) != 0;
            String owner = d.getString("Owner")
                + (d.getString("Group").isEmpty() ? "" : " · " + d.getString("Group"));
            lines.add(Line.territory(owner, color,
                rel == 0 ? -1 : build ? 1 : 0, containers ? 1 : 0));
        }
    }
}
