/*
 * Edits one custom item or block definition on the client and sends it to the server as JSON. The
 * static factories build an ItemDef or BlockDef, and the constructor copies every field into
 * mutable state. Each frame, renderContent draws either the item or the block property column from
 * that state, and the lambdas handed to the steppers, toggles and dropdowns write straight back
 * into the fields. On save, buildItem or buildBlock reassembles a record, its codec encodes it,
 * and an EditContent payload carries it to the server together with the id it was loaded under.
 * The block flag picks which half of the state is used, and scroll and contentH are shared between
 * rendering and mouseScrolled.
 */
package dev.velvevo.client.content;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import dev.velvevo.client.screen.Fields;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Pickers;
import dev.velvevo.client.screen.SoundPickerScreen;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.content.ContentDefs;
import dev.velvevo.content.ContentDefs.ArmorStats;
import dev.velvevo.content.ContentDefs.BlockDef;
import dev.velvevo.content.ContentDefs.Drops;
import dev.velvevo.content.ContentDefs.ItemDef;
import dev.velvevo.content.ContentDefs.Physics;
import dev.velvevo.content.ContentDefs.ThrowStats;
import dev.velvevo.content.ContentDefs.ToolStats;
import dev.velvevo.content.ContentDefs.UseAction;
import dev.velvevo.content.CustomContent;
import dev.velvevo.network.Payloads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Editor for one custom item or block: name and id, textures, and every property as steppers,
 * toggles and dropdowns, with effect pickers that carry levels. Text fields are left only for
 * free-form things (names, tooltips, commands). Saving sends the whole definition to the server.
 *
 * <p>The same screen creates content: when built as "new", a switch at the top flips between
 * creating an item or a block; an id that was derived automatically follows the kind.
 */
public class ContentEditorScreen extends PanelScreen {
    // ─── step tables for the number steppers ────────────────────────────────────────────────
    private static final float[] HARDNESS = {-1f, 0f, 0.3f, 0.5f, 0.8f, 1.5f, 2f, 3f, 5f, 10f, 25f, 50f};
    /**
     * Resistance steps. The block stepper shows any value of one million or more as ∞, so the last
     * entry displays as ∞.
     */
    private static final float[] RESISTANCE = {0, 0.5f, 3f, 6f, 9f, 600f, 1200f, 3_600_000f};
    /**
     * Burn times walked by the fuel stepper. The row shows burnTime divided by 200, so 1600 reads
     * as 8, and 0 shows the no-fuel label instead of a number.
     */
    private static final int[] BURN = {0, 50, 100, 200, 300, 400, 800, 1600, 3200, 6400, 20_000};

    /**
     * Picks which definition is built, saved and drawn. True uses the block fields and the three
     * texture faces, false uses the item fields. After construction, only the kind switch in
     * renderContent changes it.
     */
    private boolean block;
    /** Whether this creates a new entry rather than editing an existing one. */
    private final boolean isNew;

    // ─── state (whole definition, edited in place) ──────────────────────────────────────────
    private String oldId, name, id, texture, top, bottom, tooltip;
    /** Once the user types the id themselves it stops following the name. */
    private boolean idEdited;
    /**
     * Raised while the name responder writes a derived id into idBox. If the id responder fires
     * for that write, it can then tell it apart from a hand edit and leave idEdited unset.
     */
    private boolean updatingId;
    /**
     * Item-wide values. Their allowed ranges are enforced only by the stepper lambdas that change
     * them, not here.
     */
    private int maxStack, food, burnTime;
    private float saturation;
    private String rarity;
    private boolean glint, alwaysEat, fireproof;
    /**
     * Block mining and look values. They are held for items too, but only buildBlock reads them.
     */
    private float hardness, resistance;
    private String tool, tier, sound;
    private boolean requiresTool, transparent, gravity;
    private int light;

    /**
     * Tool, armor, use and throw values are kept for every item type. Switching type therefore
     * hides them without losing them, and buildItem always writes all of them.
     */
    private String type, toolTier, toolRepair;
    private int durability, enchant, hitSeconds;
    private float damage, attackSpeed, miningSpeed;
    /**
     * Effect specs of the form id or id*level, such as "minecraft:speed*2". effectList reads and
     * rewrites this format; wearEffects, useEffects and tEffects follow the same format.
     */
    private final List<String> hitEffects = new ArrayList<>();
    private int defense, armorDur, armorEnch;
    private float toughness, knockback;
    private String look, armorTex1, armorTex2, armorRepair;
    private final List<String> wearEffects = new ArrayList<>();
    private final List<String> useEffects = new ArrayList<>();
    private int useSeconds;
    private float useCooldown;
    private boolean useConsume;
    private String useCommand, useSound;

    /**
     * Projectile values, shown only while the type is "throwable".
     */
    private float tDamage, tVelocity, tExplosion, tCooldown;
    private boolean tFire, tLightning, tDrop;
    private final List<String> tEffects = new ArrayList<>();
    private int tSeconds;

    /**
     * The shape decides whether the transparent and gravity toggles are offered. The physics
     * values are always saved.
     */
    private String shape;
    private float friction, speedF, jumpF, stepDamage;
    private boolean bounce, flammable, beaconBase;
    private int redstone;

    /**
     * The drop item is a registry id string, blank for none; the count and xp rows only show while
     * it is set.
     */
    private String dropItem;
    private int dropMin, dropMax, xpMin, xpMax;
    private boolean fortune, silkTouch;

    // ─── layout ─────────────────────────────────────────────────────────────────────────────
    private int scroll, contentH;
    /**
     * Assigned in init after the name box is created, so it is null before the first init. The
     * name responder checks for that before pushing a derived id.
     */
    private @Nullable Fields.Text idBox;

    /** Creates a fresh definition and opens the editor on it. The id is a free one based on
     *  the kind, so it does not collide with an existing one. */
    public static ContentEditorScreen create(Screen parent, boolean block) {
        // The base id follows the kind, so a first new block is "new_block" and a second one is
        // "new_block_2".
        String id = freeId(block ? "new_block" : "new_item");
        return block
                ? new ContentEditorScreen(parent, null, BlockDef.create(id), true)
                : new ContentEditorScreen(parent, ItemDef.create(id), null, true);
    }

    /**
     * Creates content pre-filled for a common role, so the user starts from something that
     * already behaves sensibly instead of a blank item: a food is edible and stackable, a sword
     * hurts, a throwable is stackable, and so on. They can still change anything; a preset is a
     * starting point, not a lock.
     *
     * @param preset {@code item}, {@code block}, {@code ore}, {@code plant}, {@code food},
     *               {@code weapon}, {@code tool}, {@code armor}, or {@code throwable}
     */
    public static ContentEditorScreen preset(Screen parent, String preset) {
        // Default sub-records shared by the item presets below, so each preset only spells out
        // what it changes.
        var noUse = dev.velvevo.content.ContentDefs.UseAction.NONE;
        var noThrow = dev.velvevo.content.ContentDefs.ThrowStats.DEFAULT;
        var baseArmor = dev.velvevo.content.ContentDefs.ArmorStats.DEFAULT;
        var baseTool = dev.velvevo.content.ContentDefs.ToolStats.DEFAULT;

        // Each branch passes isNew true, so every preset opens as a creation with the kind switch
        // and a derived id. Only the item/block part that matches the role is non-null.
        ContentEditorScreen screen = switch (preset) {
            case "block" -> new ContentEditorScreen(parent, null,
                    BlockDef.create(freeId("new_block")), true);
            // Ore: hardness and resistance 3, mined with a stone-tier pickaxe that is required,
            // stone sound, cube shape. Drops: blank item, count 1 to 1, xp 1 to 3, fortune and
            // silk touch on.
            case "ore" -> new ContentEditorScreen(parent, null,
                    new BlockDef(freeId("new_ore"), "New Ore", "minecraft:block/iron_ore",
                            "", "", 3f, 3f, "pickaxe", "stone", true, 0, "stone", false,
                            false, List.of(), "cube", Physics.DEFAULT,
                            new Drops("", 1, 1, 1, 3, true, true)), true);
            // Plant: breaks instantly, no tool, grass sound, transparent, "plant" shape, default
            // drops.
            case "plant" -> new ContentEditorScreen(parent, null,
                    new BlockDef(freeId("new_plant"), "New Plant", "minecraft:block/poppy",
                            "", "", 0f, 0f, "none", "wood", false, 0, "grass", true, false,
                            List.of(), "plant", Physics.DEFAULT, Drops.DEFAULT), true);
            // Food: stacks to 64, nutrition 6, saturation 0.8, type "basic", so the food card and
            // eat effects show.
            case "food" -> new ContentEditorScreen(parent,
                    new ItemDef(freeId("new_food"), "New Food", "minecraft:item/cooked_beef",
                            64, "common", false, List.of(), 6, 0.8f, false, 0, false, "basic",
                            baseTool, baseArmor, noUse, noThrow), null, true);
            // Weapon: single item of type "sword", but with ToolStats.DEFAULT. The sword base
            // damage that the type dropdown sets is not applied here.
            case "weapon" -> new ContentEditorScreen(parent,
                    new ItemDef(freeId("new_sword"), "New Sword", "minecraft:item/iron_sword",
                            1, "common", false, List.of(), 0, 0.6f, false, 0, false, "sword",
                            baseTool, baseArmor, noUse, noThrow), null, true);
            // Pickaxe with iron tier, durability 250, damage 4, attack speed 1.2, mining speed 6,
            // enchantability 14, no repair item and 5-second hit effects.
            case "tool" -> new ContentEditorScreen(parent,
                    new ItemDef(freeId("new_pickaxe"), "New Pickaxe", "minecraft:item/iron_pickaxe",
                            1, "common", false, List.of(), 0, 0.6f, false, 0, false, "pickaxe",
                            new ToolStats("iron", 250, 4f, 1.2f, 6f, 14, "",
                                    List.of(), 5), baseArmor, noUse, noThrow), null, true);
            // Chestplate with defense 6, no toughness or knockback resistance, durability factor
            // 15, enchantability 9, the "iron" look and no custom layers.
            case "armor" -> new ContentEditorScreen(parent,
                    new ItemDef(freeId("new_chestplate"), "New Chestplate",
                            "minecraft:item/iron_chestplate", 1, "common", false, List.of(),
                            0, 0.6f, false, 0, false, "chestplate", baseTool,
                            new ArmorStats(6, 0f, 0f, 15, 9, "iron", "", "", "", List.of()),
                            noUse, noThrow), null, true);
            // Throwable that stacks to 16 and keeps the default projectile stats.
            case "throwable" -> new ContentEditorScreen(parent,
                    new ItemDef(freeId("new_throwable"), "New Throwable",
                            "minecraft:item/snowball", 16, "common", false, List.of(), 0,
                            0.6f, false, 0, false, "throwable", baseTool, baseArmor, noUse,
                            noThrow), null, true);
            // "item" and any preset name not listed above both land here as a plain new item.
            default -> new ContentEditorScreen(parent, ItemDef.create(freeId("new_item")),
                    null, true);
        };
        return screen;
    }

    /** Opens the editor on an existing definition. */
    public static ContentEditorScreen edit(Screen parent, String id) {
        // Both lookups are passed on. When the id resolves to a block, the constructor treats the
        // entry as a block, even if an item lookup also returned something.
        ContentDefs defs = CustomContent.current();
        return new ContentEditorScreen(parent, defs.item(id), defs.block(id), false);
    }

    /** A free {@code base}, {@code base_2}, {@code base_3}, … id that does not yet exist. */
    private static String freeId(String base) {
        // Tries base, then base_2, base_3 and so on. If "new_item" and "new_item_2" exist, the
        // result is "new_item_3".
        String id = base;
        int i = 2;
        while (CustomContent.current().exists(id)) id = base + "_" + i++;
        return id;
    }

    /**
     * Copies a definition into the flat fields. The side that is missing comes from a blank
     * default, so every field holds a value whatever the kind.
     */
    private ContentEditorScreen(Screen parent, @Nullable ItemDef item, @Nullable BlockDef blockDef,
                                boolean isNew) {
        super(Component.translatable("velvevo.content.editor.title"), parent, 560, 2000);
        this.isNew = isNew;
        // Blank placeholders supply defaults for the kind not being edited, which lets the kind
        // switch start from sane values.
        ItemDef i = item != null ? item : ItemDef.create("");
        BlockDef b = blockDef != null ? blockDef : BlockDef.create("");
        // A block definition wins, so the editor opens in block mode whenever one is given.
        block = blockDef != null;
        // An empty oldId marks an entry the server has not stored yet. save sends it so the server
        // can tell a rename from a new entry.
        oldId = isNew ? "" : (block ? b.id() : i.id());
        name = block ? b.name() : i.name();
        id = block ? b.id() : i.id();
        // A new entry's id starts out derived and follows the name. An existing entry's id counts
        // as typed and never changes on its own.
        idEdited = !isNew;
        texture = block ? b.texture() : i.texture();
        // Top and bottom are always copied from the block side, so a fresh item holds the default
        // block's face values.
        top = b.top();
        bottom = b.bottom();
        // Stored lines are joined into one editable string; tooltipLines splits them back on save.
        tooltip = String.join("\n", block ? b.tooltip() : i.tooltip());
        maxStack = i.maxStack();
        rarity = i.rarity();
        glint = i.glint();
        food = i.food();
        saturation = i.saturation();
        alwaysEat = i.alwaysEat();
        burnTime = i.burnTime();
        fireproof = i.fireproof();
        hardness = b.hardness();
        resistance = b.resistance();
        tool = b.tool();
        tier = b.tier();
        requiresTool = b.requiresTool();
        light = b.light();
        sound = b.sound();
        transparent = b.transparent();
        gravity = b.gravity();
        type = i.type();
        ToolStats t = i.tool();
        toolTier = t.tier();
        durability = t.durability();
        damage = t.damage();
        attackSpeed = t.attackSpeed();
        miningSpeed = t.miningSpeed();
        enchant = t.enchantability();
        toolRepair = t.repair();
        // addAll fills the editor's own lists, so removing or re-levelling effects never writes
        // into the source record's list.
        hitEffects.addAll(t.hitEffects());
        hitSeconds = t.hitSeconds();
        ArmorStats a = i.armor();
        defense = a.defense();
        toughness = a.toughness();
        knockback = a.knockback();
        armorDur = a.durability();
        armorEnch = a.enchantability();
        look = a.look();
        armorTex1 = a.texture1();
        armorTex2 = a.texture2();
        armorRepair = a.repair();
        wearEffects.addAll(a.wearEffects());
        UseAction u = i.use();
        useEffects.addAll(u.effects());
        useSeconds = u.seconds();
        useCooldown = u.cooldown();
        useConsume = u.consume();
        useCommand = u.command();
        useSound = u.sound();
        var th = i.thrown();
        tDamage = th.damage();
        tVelocity = th.velocity();
        tExplosion = th.explosion();
        tFire = th.fire();
        tLightning = th.lightning();
        tDrop = th.drop();
        tEffects.addAll(th.effects());
        tSeconds = th.seconds();
        tCooldown = th.cooldown();
        shape = b.shape();
        var ph = b.physics();
        friction = ph.friction();
        speedF = ph.speed();
        jumpF = ph.jump();
        bounce = ph.bounce();
        stepDamage = ph.stepDamage();
        redstone = ph.redstone();
        flammable = ph.flammable();
        beaconBase = ph.beaconBase();
        var drops = b.drops();
        dropItem = drops.item();
        dropMin = drops.min();
        dropMax = drops.max();
        xpMin = drops.xpMin();
        xpMax = drops.xpMax();
        fortune = drops.fortune();
        silkTouch = drops.silkTouch();
    }

    /**
     * Trailing spaces are stripped and blank lines dropped, so "Sharp \n\nHot" becomes ["Sharp",
     * "Hot"].
     */
    private List<String> tooltipLines() {
        return Arrays.stream(tooltip.split("\n"))
                .map(String::stripTrailing).filter(s -> !s.isBlank()).toList();
    }

    /**
     * A blank name falls back to "Custom Item", and any other name is trimmed. List.copyOf
     * snapshots each effect list, so later edits in this screen cannot alter the built record.
     */
    private ItemDef buildItem() {
        return new ItemDef(id, name.isBlank() ? "Custom Item" : name.trim(), texture, maxStack,
                rarity, glint, tooltipLines(), food, saturation, alwaysEat, burnTime,
                fireproof, type,
                new ToolStats(toolTier, durability, damage, attackSpeed, miningSpeed,
                        enchant, toolRepair, List.copyOf(hitEffects), hitSeconds),
                new ArmorStats(defense, toughness, knockback, armorDur, armorEnch, look,
                        armorTex1, armorTex2, armorRepair, List.copyOf(wearEffects)),
                new UseAction(List.copyOf(useEffects), useSeconds, useCooldown, useConsume,
                        useCommand, useSound),
                new ThrowStats(tDamage, tVelocity, tExplosion, tFire, tLightning, tDrop,
                        List.copyOf(tEffects), tSeconds, tCooldown));
    }

    /**
     * Same name fallback as buildItem, with "Custom Block". The tooltip, physics and drops are
     * gathered from their flat fields.
     */
    private BlockDef buildBlock() {
        return new BlockDef(id, name.isBlank() ? "Custom Block" : name.trim(), texture, top,
                bottom, hardness, resistance, tool, tier, requiresTool, light, sound,
                transparent, gravity, tooltipLines(), shape,
                new Physics(friction, speedF, jumpF, bounce, stepDamage, redstone, flammable,
                        beaconBase),
                new Drops(dropItem, dropMin, dropMax, xpMin, xpMax, fortune, silkTouch));
    }

    // ─── layout ─────────────────────────────────────────────────────────────────────────────
    // Everything is positioned from the panel edges.

    private static final int LEFT_W = 150;

    /**
     * The header row sits 26 px below the panel top, the body starts at 58, and the bottom 34 px
     * are left for the footer.
     */
    private int top0() { return py + 26; }
    private int bodyY() { return py + 58; }
    private int bodyBottom() { return py + ph - 34; }
    private int rightX() { return px + 12 + LEFT_W + 14; }
    /**
     * The right column takes what remains after the 12 px margins, the 150 px left column, a 14 px
     * gap and 8 px for the scrollbar. At pw 560 that is 364 px.
     */
    private int rightW() { return pw - 24 - LEFT_W - 14 - 8; }

    /** The tooltip box starts below the texture panel, which is taller for blocks. */
    private int tooltipY() { return bodyY() + (block ? 128 : 96); }

    @Override
    protected void init() {
        // Only the name, id and tooltip text widgets live here. Everything else is drawn and
        // hit-tested each frame in renderContent, so it needs no rebuild when values change.
        super.init();
        int x = px + 12;
        // Name first; the id follows the name until the user edits the id by hand.
        Fields.Text nameBox = addRenderableWidget(
                new Fields.Text(font, x + 34, top0(), 170, 16, name, 48)
                        .hint(Component.translatable("velvevo.content.editor.name_hint")));
        // Every keystroke in the name updates name. Until the id has been typed by hand, the id
        // box is refilled with the id derived from the name.
        nameBox.setResponder(s -> {
            name = s;
            if (!idEdited && idBox != null) {
                updatingId = true;
                idBox.setValue(ContentDefs.idFrom(s));
                updatingId = false;
            }
        });
        // This x must match where renderContent draws the "ID" label and the "velvevo:" prefix, or
        // the box and the labels drift apart.
        int ix = x + 34 + 170 + 14 + font.width("ID") + 6 + font.width("velvevo:") + 2;
        // Placed at ix, with the same 130 px width that renderContent uses to put the rename
        // warning 4 px past its right edge.
        idBox = addRenderableWidget(new Fields.Text(font, ix, top0(), 130, 16, id, 48));
        // The filter rejects any text other than lowercase letters, digits and underscores, so the
        // stored id never holds other characters. An empty id still passes here and is caught in
        // save.
        idBox.setFilter(s -> s.matches("[a-z0-9_]*"));
        // Any write that did not come through the name responder marks the id as typed, and from
        // then on it no longer follows the name or the kind switch.
        idBox.setResponder(s -> {
            id = s;
            if (!updatingId) idEdited = true;
        });

        // The tooltip box is only added when it fits above the footer.
        int ty = tooltipY();
        // The box needs 11 px for its label and 40 px of height below tooltipY. On short panels it
        // is left out, and the tooltip keeps the text it already has.
        if (ty + 11 + 40 <= bodyBottom()) {
            Fields.Area area = new Fields.Area(font, x, ty + 11, 150, 40,
                    Component.translatable("velvevo.content.editor.tooltip_hint"), tooltip);
            area.setCharacterLimit(400);
            // The listener writes the raw text. Splitting and blank-line removal wait for
            // tooltipLines at save time.
            area.setValueListener(s -> tooltip = s);
            addRenderableWidget(area);
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        // Draws the fixed header, the left texture column, the scrollable property column and the
        // footer, in that order. The property column reports its height back through contentH.
        int x = px + 12;

        g.drawString(font, Component.translatable("velvevo.content.editor.name"), x, top0() + 4, Ui.TEXT_DIM, false);
        // Same horizontal sum as ix in init, minus the label widths, so the labels sit just left
        // of the id box.
        int lx = x + 34 + 170 + 14;
        g.drawString(font, "ID", lx, top0() + 4, Ui.TEXT_DIM, false);
        g.drawString(font, "velvevo:", lx + font.width("ID") + 6, top0() + 4, Ui.TEXT_MUTED, false);
        // An existing entry whose id was changed gets a warning icon with an explanation.
        if (!isNew && !id.equals(oldId)) {
            // The same offset as ix plus the box width and 4 px, which puts the warning icon just
            // right of the id box. Its hover test covers a 12 by 16 px area around it.
            int wx = lx + font.width("ID") + 6 + font.width("velvevo:") + 2 + 134;
            Icon.CLOCK.draw(g, wx, top0() + 4, 1, Ui.GOLD);
            if (mx >= wx - 2 && mx < wx + 10 && my >= top0() && my < top0() + 16)
                tooltip(Component.translatable("velvevo.content.editor.rename_tip"));
        }
        // Switching kind is only offered while creating.
        if (isNew) {
            // Two halves of a 140 px switch, right-aligned in the header.
            int sw = 140;
            int sx = px + pw - 12 - sw;
            // The switch is drawn only when it starts more than 190 px right of the ID label, so
            // it cannot cover the id box.
            if (sx > lx + 190) {
                for (int i = 0; i < 2; i++) {
                    boolean b = i == 1;
                    // Index 0 is the item half and index 1 the block half, each 69 px wide with a
                    // 2 px gap. The half matching the current kind is drawn in the primary style.
                    button(g, sx + i * (sw / 2 + 1), top0(), sw / 2 - 1, 16,
                            Component.translatable(b ? "velvevo.content.block"
                                    : "velvevo.content.item"), mx, my,
                            b == block ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL, () -> {
                                if (block != b) {
                                    block = b;
                                    // Reset the texture to a default of the new kind.
                                    texture = b ? "minecraft:block/stone" : "minecraft:item/paper";
                                    // A derived id follows the kind too; anything the user
                                    // typed is left alone.
                                    if (!idEdited) id = freeId(b ? "new_block" : "new_item");
                                    // rebuildWidgets reruns init, which rebuilds the name and id
                                    // boxes from the current fields and moves the tooltip area to
                                    // the new tooltipY. Block mode is 32 px taller.
                                    rebuildWidgets();
                                }
                            });
                }
            }
        }
        // Divider 22 px under the header row, spanning the panel's inner width.
        Ui.fill(g, x, top0() + 22, pw - 24, 1, Ui.FRAME_LO);

        renderTextures(g, mx, my);
        g.drawString(font, Component.translatable("velvevo.content.editor.tooltip"), x, tooltipY(), Ui.TEXT_DIM, false);

        // right column: scrollable property list
        int top = bodyY();
        int bottom = bodyBottom();
        int rx = rightX();
        int rw = rightW();
        int view = bottom - top;
        // Clamped against contentH from the previous frame. On the first frame contentH is 0, so
        // scroll starts at 0. A list that shrinks, for example after a type change, pulls the
        // offset back into range.
        scroll = Mth.clamp(scroll, 0, Math.max(0, contentH - view));

        g.enableScissor(rx, top, rx + rw + 8, bottom);
        // Hits are confined to the same vertical band as the scissor, so controls scrolled out of
        // view cannot be clicked.
        clipHits(top, bottom);
        // Outside the visible list the mouse is reported as off-screen, so nothing hovers there.
        boolean inside = my >= top && my < bottom;
        // Rows are drawn from the list top shifted up by the scroll offset. The render methods
        // return the y below their last row.
        int y0 = top - scroll;
        int y = block
                ? renderBlockProps(g, rx, y0, rw, inside ? mx : -1, inside ? my : -1)
                : renderItemProps(g, rx, y0, rw, inside ? mx : -1, inside ? my : -1);
        // Total list height for this frame. It drives the scroll clamp on the next frame and
        // decides whether the scrollbar shows.
        contentH = y - y0;
        clearClip();
        g.disableScissor();
        // The scrollbar only shows when the list overflows.
        if (contentH > view) {
            // The bar sits in the 8 px gutter right of the column. Its range is the overflow,
            // contentH minus view.
            Ui.scrollbar(g, rx + rw + 2, top, view, scroll, contentH - view, view, contentH);
        }

        // footer
        int by = py + ph - 24;
        Ui.fill(g, x, by - 6, pw - 24, 1, Ui.FRAME_LO);
        // The save button is 80 px wide at the footer's right, with Back 86 px to its left.
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"),
                mx, my, Ui.Style.SUCCESS, this::save);
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.back"),
                mx, my, Ui.Style.NEUTRAL, this::onClose);
        if (!isNew) {
            // Only a stored entry can be deleted, so the trash button is left off while creating.
            iconButton(g, px + pw - 12 - 166 - 24, by, 20, 16, Icon.TRASH, Component.empty(),
                    mx, my, Ui.Style.DANGER, 0xFFFFB3BA, this::delete);
            // This hover range matches the trash button's 20 px span, 190 to 170 px in from the
            // panel's right edge.
            if (mx >= px + pw - 12 - 190 && mx < px + pw - 12 - 170 && my >= by && my < by + 16)
                tooltip(Component.translatable("velvevo.content.delete"));
        }
        // The restart note only fills the footer while the status text is empty. It is cut to
        // leave room for the buttons.
        if (status.getString().isEmpty())
            g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.content.editor.restart_note").getString(), pw - 230),
                    x, by + 4, Ui.TEXT_MUTED, false);
    }

    // ─── texture picker ─────────────────────────────────────────────────────────────────────

    private void renderTextures(GuiGraphics g, int mx, int my) {
        // Items get one large slot with choose and paint buttons. Blocks get three face slots,
        // where an empty top or bottom stands for the side texture.
        int x = px + 12;
        int y = bodyY();
        Ui.header(g, font, Component.translatable("velvevo.content.editor.texture"), x, y, Ui.ACCENT);
        y += 13;
        if (!block) {
            // The slot, the choose button and the paint button all write the one item texture.
            textureSlot(g, x, y, 56, texture, mx, my, t -> texture = t, null);
            Component choose = Component.translatable("velvevo.content.editor.choose");
            iconButton(g, x + 62, y, 88, 16, Icon.SEARCH, choose, mx, my, Ui.Style.NEUTRAL,
                    Ui.ACCENT, () -> pick(t -> texture = t));
            iconButton(g, x + 62, y + 20, 88, 16, Icon.PENCIL,
                    Component.translatable("velvevo.content.editor.paint"), mx, my,
                    Ui.Style.NEUTRAL, Ui.GREEN, () -> paint(texture, t -> texture = t));
            g.drawString(font, Ui.ellipsize(font, texture, 88), x + 62, y + 42, Ui.TEXT_MUTED, false);
        } else {
            // Face 0 writes texture, face 1 top and face 2 bottom. Each slot is 44 px wide, 50 px
            // apart.
            String[] keys = {"side", "top", "bottom"};
            for (int i = 0; i < 3; i++) {
                int sx = x + i * 50;
                String key = keys[i];
                String tex = i == 0 ? texture : i == 1 ? top : bottom;
                Consumer<String> set = i == 0 ? t -> texture = t : i == 1 ? t -> top = t : t -> bottom = t;
                g.drawString(font, Component.translatable("velvevo.content.editor.face." + key), sx, y, Ui.TEXT_DIM, false);
                // A blank top or bottom previews the side texture. Only a set top or bottom gets a
                // clear button, which writes "" back to mean same as side. The side itself can
                // never be cleared.
                textureSlot(g, sx, y + 11, 44, tex.isBlank() ? texture : tex, mx, my, set,
                        i == 0 || tex.isBlank() ? null : () -> set.accept(""));
                if (i > 0 && tex.isBlank())
                    g.drawString(font, Component.translatable("velvevo.content.editor.same"),
                            sx + 2, y + 58, Ui.TEXT_MUTED, false);
            }
            // Skips past the face labels, the slots and the "same" notes before drawing the paint
            // button.
            y += 72;
            // Below the faces so the face labels render fully.
            iconButton(g, x, y, 150, 16, Icon.PENCIL,
                    Component.translatable("velvevo.content.editor.paint_side"), mx, my,
                    Ui.Style.NEUTRAL, Ui.GREEN, () -> paint(texture, t -> texture = t));
            g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.content.editor.face_hint")
                    .getString(), 150), x, y + 20, Ui.TEXT_MUTED, false);
        }
    }

    private void textureSlot(GuiGraphics g, int x, int y, int size, String tex, int mx, int my,
                             Consumer<String> set, @Nullable Runnable clear) {
        // Hover lightens the frame and shows the full texture id as a tooltip. The preview is
        // inset 4 px on every side.
        boolean hover = mx >= x && mx < x + size && my >= y && my < y + size;
        Ui.inset(g, x, y, size, size, hover ? 0xFF141B2C : Ui.DEEP);
        int s = size - 8;
        TexturePickerScreen.draw(g, tex, x + 4, y + 4, s);
        // Clicking anywhere on the slot opens the picker. The clear button, drawn afterwards, sits
        // on top of the slot's top-right corner.
        hit(x, y, size, size, () -> pick(set));
        if (hover) tooltip(Component.literal(tex));
        if (clear != null)
            iconButton(g, x + size - 12, y + 1, 11, 11, Icon.CROSS, Component.empty(), mx, my,
                    Ui.Style.DANGER, Ui.RED, clear);
    }

    private void pick(Consumer<String> set) {
        // The picker returns here and hands the chosen id to the setter, which writes the matching
        // texture field.
        minecraft.setScreen(new TexturePickerScreen(this, set));
    }

    /**
     * Opens the pixel editor on a texture, starting from the template. A custom texture keeps
     * its own name; anything else is saved under the entry's id.
     */
    private void paint(String template, Consumer<String> set) {
        // "velvevo:custom/foo" is saved back as "foo"; anything else, such as a vanilla texture, is
        // copied under this entry's id.
        String name = template.startsWith("velvevo:custom/")
                ? template.substring("velvevo:custom/".length()) : id;
        // When the pixel editor finishes, this editor is reopened first and then the resulting
        // texture id is stored.
        minecraft.setScreen(new PixelEditorScreen(this, template, name, t -> {
            minecraft.setScreen(this);
            set.accept(t);
        }));
    }

    // ─── item props ─────────────────────────────────────────────────────────────────────────

    private int renderItemProps(GuiGraphics g, int x, int y, int w, int mx, int my) {
        // Two columns of width half with an 8 px gap, capped at 150 px. At w 364, half is 150; at
        // w 200 it is 96.
        int half = Math.min(LEFT_W, (w - 8) / 2);
        boolean tool = ContentDefs.isTool(type);
        boolean armor = ContentDefs.isArmor(type);
        boolean thrown = "throwable".equals(type);

        // ── type ──
        Ui.header(g, font, Component.translatable("velvevo.content.editor.type"), x, y, Ui.GOLD);
        y += 14;
        // Changing the type keeps every stored stat. The sub-sections below appear or hide based
        // on isTool, isArmor and the "throwable" type.
        cycle(g, x, y, Math.min(w, 2 * half + 8),
                Component.translatable("velvevo.content.type." + type).copy().append(" ↻"),
                mx, my, ContentDefs.ITEM_TYPES, type, v -> {
                    // Only while the texture is still the placeholder paper does a new tool or
                    // armor type swap it, so picking "pickaxe" gives
                    // "minecraft:item/iron_pickaxe". Damage, attack speed and defense are
                    // overwritten with base values for the chosen type. Every other field keeps
                    // its value.
                    type = v;
                    // A placeholder paper texture is swapped for the iron icon of the new type.
                    if (ContentDefs.isTool(v) && "minecraft:item/paper".equals(texture))
                        texture = "minecraft:item/iron_" + (v.equals("sword") ? "sword" : v);
                    if (ContentDefs.isArmor(v) && "minecraft:item/paper".equals(texture))
                        texture = "minecraft:item/iron_" + v;
                    // A weapon or armor piece of the new kind starts with fitting base numbers.
                    if ("sword".equals(v)) { damage = 6f; attackSpeed = 1.6f; }
                    else if ("axe".equals(v)) { damage = 9f; attackSpeed = 0.9f; }
                    else if (ContentDefs.isTool(v)) {
                        // Pickaxe 4 damage at 1.2 speed, shovel 4.5 at 1.0, and any other tool
                        // type 1 at 3.
                        damage = "pickaxe".equals(v) ? 4f : "shovel".equals(v) ? 4.5f : 1f;
                        attackSpeed = "pickaxe".equals(v) ? 1.2f : "shovel".equals(v) ? 1.0f : 3f;
                    }
                    // Helmet and boots get 2 defense, chestplate 6, leggings 5. Other types leave
                    // defense unchanged.
                    if ("helmet".equals(v) || "boots".equals(v)) defense = 2;
                    else if ("chestplate".equals(v)) defense = 6;
                    else if ("leggings".equals(v)) defense = 5;
                });
        y += 20;
        // The hint height comes back from hint, so a long description pushes the rows below down
        // instead of overlapping them.
        y += hint(g, Component.translatable("velvevo.content.type." + type + ".desc"), x, y, w) + 6;
        // Tool, armor and throw sections render in that order, and each returns the y where the
        // next section starts.
        if (tool) y = renderToolProps(g, x, y, w, half, mx, my);
        if (armor) y = renderArmorProps(g, x, y, w, half, mx, my);
        if (thrown) y = renderThrowProps(g, x, y, w, half, mx, my);

        Ui.header(g, font, Component.translatable("velvevo.content.editor.general"), x, y, Ui.ACCENT);
        y += 14;
        // Tools and armor leave maxStack at whatever it held; it is still saved.
        if (tool || armor) {
            // Tools and armor get no max stack setting, only rarity.
            label(g, "velvevo.content.editor.rarity", true, x, y);
            y += 11;
            cycle(g, x, y, half, Component.translatable("velvevo.content.rarity." + rarity), mx, my, ContentDefs.RARITIES,
                    rarity, v -> rarity = v);
        } else {
            label(g, "velvevo.content.editor.max_stack", true, x, y);
            label(g, "velvevo.content.editor.rarity", true, x + half + 8, y);
            y += 11;
            // One per click, or 16 with shift, held between 1 and 99.
            stepper(g, x, y, half, Component.literal(String.valueOf(maxStack)), mx, my,
                    d -> maxStack = Mth.clamp(maxStack + d * (hasShiftDown() ? 16 : 1), 1, 99));
            cycle(g, x + half + 8, y, half, Component.translatable("velvevo.content.rarity." + rarity), mx, my, ContentDefs.RARITIES,
                    rarity, v -> rarity = v);
        }
        y += 22;
        toggle(g, x, y, glint, Component.translatable("velvevo.content.editor.glint"), mx, my, () -> glint = !glint);
        toggle(g, x + half + 8, y, fireproof, Component.translatable("velvevo.content.editor.fireproof").copy().append(" ↻"), mx, my, () -> fireproof = !fireproof);
        y += 22;

        // ── what pressing use does (not for throwables, armor, axes, shovels or hoes) ──
        boolean canUse = !thrown && !"axe".equals(type) && !"shovel".equals(type)
                && !"hoe".equals(type) && !armor;
        if (canUse) y = renderUseProps(g, x, y, w, half, mx, my);

        // ── food and fuel (basic items only) ──
        if ("basic".equals(type)) {
            Ui.header(g, font, Component.translatable("velvevo.content.editor.food"), x, y, Ui.GREEN);
            y += 14;
            // Whether it can be eaten; the effects on eating live on the use card above.
            toggle(g, x, y, food > 0,
                    Component.translatable("velvevo.content.editor.edible").copy().append(" ↻"),
                    mx, my, () -> food = food > 0 ? 0 : 4);
            y += 18;
            // The edible toggle swaps food between 0 and 4. Food 0 means not edible, and then the
            // nutrition, saturation and always-eat rows stay hidden.
            if (food > 0) {
                label(g, "velvevo.content.editor.nutrition", true, x, y);
                label(g, "velvevo.content.editor.saturation", true, x + half + 8, y);
                y += 11;
                // Nutrition moves by 1 between 1 and 40, and its label also gets half the value. 6
                // is passed as 6 and 3.0.
                stepper(g, x, y, half, Component.translatable("velvevo.content.editor.nutrition_value",
                                food, food / 2.0f), mx, my,
                        d -> food = Mth.clamp(food + d, 1, 40));
                // Rounding to one decimal after each step stops float drift: 0.8 plus 0.1 lands on
                // 0.9, not 0.90000004. The result stays between 0 and 5.
                stepper(g, x + half + 8, y, half, Component.literal(String.format(Locale.ROOT, "%.1f", saturation)),
                        mx, my, d -> saturation = Mth.clamp(Math.round((saturation + d * 0.1f) * 10) / 10f, 0f, 5f));
                y += 20;
                toggle(g, x, y, alwaysEat, Component.translatable("velvevo.content.editor.always_eat").copy().append(" ↻"),
                        mx, my, () -> alwaysEat = !alwaysEat);
                y += 18;
            }
            y += 4;

            Ui.header(g, font, Component.translatable("velvevo.content.editor.fuel"), x, y, Ui.GOLD);
            y += 14;
            // Steps through the BURN table. From 0 the plus button goes to 50, and an off-table
            // 150 snaps to 200 going up or 100 going down.
            stepper(g, x, y, half,
                    burnTime <= 0 ? Component.translatable("velvevo.content.editor.no_fuel")
                            : Component.translatable("velvevo.content.editor.fuel_value",
                            burnTime / 200f), mx, my,
                    d -> burnTime = step(BURN, burnTime, d));
            y += 22;
        }
        // The closing hint is always drawn, even when no food section was shown.
        y += hint(g, Component.translatable("velvevo.content.editor.item_hint"), x, y, w) + 4;
        return y;
    }

    /** Damage, durability, repair and per-hit effects of a tool or weapon. */
    private int renderToolProps(GuiGraphics g, int x, int y, int w, int half, int mx, int my) {
        // A sword is labelled as a weapon and gets no mining speed.
        boolean sword = "sword".equals(type);
        // A sword shows the weapon header and hides mining speed, but miningSpeed is kept and
        // saved.
        Ui.header(g, font, Component.translatable(sword ? "velvevo.content.editor.weapon"
                : "velvevo.content.editor.tool_stats"), x, y, Ui.RED);
        y += 14;
        label(g, "velvevo.content.editor.damage", true, x, y);
        label(g, "velvevo.content.editor.attack_speed", true, x + half + 8, y);
        // Damage moves by 0.5, or 5 with shift, between 0 and 1000. Its text gets the raw number
        // and half of it, so 7 passes 7 and 3.5.
        y += 11;
        // Damage is shown as the raw number together with hearts.
        stepper(g, x, y, half, Component.translatable("velvevo.content.editor.hearts",
                trim(damage), trim(damage / 2f)), mx, my,
                d -> damage = Mth.clamp(damage + d * (hasShiftDown() ? 5f : 0.5f), 0f, 1000f));
        // Attack speed moves by 0.1 and is rounded to one decimal, kept between 0.1 and 20.
        stepper(g, x + half + 8, y, half, Component.translatable("velvevo.content.editor.per_second",
                trim(attackSpeed)), mx, my,
                d -> attackSpeed = Mth.clamp(Math.round((attackSpeed + d * 0.1f) * 10) / 10f, 0.1f, 20f));
        y += 22;
        label(g, "velvevo.content.editor.durability", true, x, y);
        label(g, "velvevo.content.editor.tier_tool", true, x + half + 8, y);
        y += 11;
        // Durability moves by 50, or 500 with shift, between 1 and 100000.
        stepper(g, x, y, half, Component.literal(String.valueOf(durability)), mx, my,
                d -> durability = Mth.clamp(durability + d * (hasShiftDown() ? 500 : 50), 1, 100_000));
        // Only this tool tier lives here. The block's own tier is a separate field edited under
        // mining.
        cycle(g, x + half + 8, y, half, Component.translatable("velvevo.content.tier." + toolTier), mx, my, ContentDefs.TIERS,
                toolTier, v -> toolTier = v);
        y += 22;
        if (!sword) label(g, "velvevo.content.editor.mining_speed", true, x, y);
        label(g, "velvevo.content.editor.enchantability", true, x + half + 8, y);
        y += 11;
        // Mining speed moves by 1, or 5 with shift, between 1 and 100. Enchantability moves by 1
        // between 0 and 100.
        if (!sword) {
            stepper(g, x, y, half, Component.literal(trim(miningSpeed)), mx, my,
                    d -> miningSpeed = Mth.clamp(miningSpeed + d * (hasShiftDown() ? 5 : 1), 1f, 100f));
        }
        stepper(g, x + half + 8, y, half, Component.literal(String.valueOf(enchant)), mx, my,
                d -> enchant = Mth.clamp(enchant + d, 0, 100));
        y += 22;
        // itemSelect returns the y under its row. The extra 6 px separates it from the tier hint.
        y = itemSelect(g, x, y, w, "velvevo.content.editor.repair", toolRepair, mx, my, v -> toolRepair = v) + 6;
        y += hint(g, Component.translatable("velvevo.content.editor.tier_hint"), x, y, w) + 4;

        Ui.header(g, font, Component.translatable("velvevo.content.editor.on_hit"), x, y, Ui.PURPLE);
        y += 14;
        // Effects applied on hit share one duration, set by the seconds stepper under the list.
        y = effectList(g, x, y, Math.min(w, 2 * half + 8), hitEffects, mx, my);
        label(g, "velvevo.content.editor.effect_seconds", false, x, y);
        y += 11;
        // One second per click, or 10 with shift, between 1 and 3600.
        stepper(g, x, y, half, Component.translatable("velvevo.content.editor.seconds", hitSeconds), mx, my,
                d -> hitSeconds = Mth.clamp(hitSeconds + d * (hasShiftDown() ? 10 : 1), 1, 3600));
        // Leaves room below the seconds stepper before the general section.
        return y + 26;
    }

    /** Armor stats, look, layer textures for the custom look, repair and worn effects. */
    private int renderArmorProps(GuiGraphics g, int x, int y, int w, int half, int mx, int my) {
        Ui.header(g, font, Component.translatable("velvevo.content.editor.armor"), x, y, Ui.ACCENT);
        y += 14;
        label(g, "velvevo.content.editor.defense", true, x, y);
        label(g, "velvevo.content.editor.toughness", true, x + half + 8, y);
        // Defense moves by 1 between 0 and 100. Its label gets the points and half of them, so 5
        // passes 5 and 2.5.
        y += 11;
        // Defense is shown as armor points together with half of it.
        stepper(g, x, y, half, Component.translatable("velvevo.content.editor.armor_points",
                defense, trim(defense / 2f)), mx, my,
                d -> defense = Mth.clamp(defense + d, 0, 100));
        // Toughness moves by 0.5 between 0 and 100.
        stepper(g, x + half + 8, y, half, Component.literal(trim(toughness)), mx, my,
                d -> toughness = Mth.clamp(toughness + d * 0.5f, 0f, 100f));
        y += 22;
        label(g, "velvevo.content.editor.durability_factor", true, x, y);
        label(g, "velvevo.content.editor.knockback", true, x + half + 8, y);
        y += 11;
        // The durability factor moves by 1, or 10 with shift, between 1 and 1000.
        stepper(g, x, y, half, Component.literal(String.valueOf(armorDur)), mx, my,
                d -> armorDur = Mth.clamp(armorDur + d * (hasShiftDown() ? 10 : 1), 1, 1000));
        // Knockback resistance is a fraction from 0 to 1 shown as a percent, so 0.3 reads 30%. It
        // moves in tenths, rounded to one decimal.
        stepper(g, x + half + 8, y, half, Component.literal(Math.round(knockback * 100) + "%"), mx, my,
                d -> knockback = Mth.clamp(Math.round((knockback + d * 0.1f) * 10) / 10f, 0f, 1f));
        y += 22;
        label(g, "velvevo.content.editor.look", true, x, y);
        label(g, "velvevo.content.editor.enchantability", true, x + half + 8, y);
        y += 11;
        // The look value comes from ARMOR_LOOKS. Only "custom" brings up the layer texture slots
        // below.
        cycle(g, x, y, half, Component.translatable("velvevo.content.look." + look), mx, my,
                ContentDefs.ARMOR_LOOKS, look, v -> look = v);
        stepper(g, x + half + 8, y, half, Component.literal(String.valueOf(armorEnch)), mx, my,
                d -> armorEnch = Mth.clamp(armorEnch + d, 0, 100));
        y += 22;
        // Layer textures only apply to the custom look.
        if ("custom".equals(look)) {
            g.drawString(font, Component.translatable("velvevo.content.editor.armor_layer1"),
                    x, y, Ui.TEXT_DIM, false);
            g.drawString(font, Component.translatable("velvevo.content.editor.armor_layer2"),
                    x + half + 8, y, Ui.TEXT_DIM, false);
            y += 11;
            // Both layers go through the texture picker. Their values are kept and saved even when
            // another look is chosen.
            armorSlot(g, x, y, half, armorTex1, mx, my, v -> armorTex1 = v);
            armorSlot(g, x + half + 8, y, half, armorTex2, mx, my, v -> armorTex2 = v);
            y += 22;
            y += hint(g, Component.translatable("velvevo.content.editor.armor_custom_hint"), x, y, w) + 4;
        }
        // 8 px of space follows the repair row before the worn-effects header.
        y = itemSelect(g, x, y, w, "velvevo.content.editor.repair", armorRepair, mx, my, v -> armorRepair = v) + 8;
        Ui.header(g, font, Component.translatable("velvevo.content.editor.while_worn"), x, y, Ui.PURPLE);
        y += 14;
        y = effectList(g, x, y, Math.min(w, 2 * half + 8), wearEffects, mx, my);
        return y + 8;
    }

    /** One armor layer texture slot; clicking opens the texture picker. */
    private void armorSlot(GuiGraphics g, int x, int y, int w, String tex, int mx, int my,
                           Consumer<String> set) {
        // A 16 px row with a small preview, or the choose label when blank. Custom textures are
        // shown without their "velvevo:custom/" prefix.
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + 16;
        Ui.inset(g, x, y, w, 16, hover ? Ui.ROW_HOVER : Ui.DEEPER);
        if (!tex.isBlank()) TexturePickerScreen.draw(g, tex, x + 2, y + 2, 12);
        // The text is ellipsized to the row width minus the 18 px icon space, so long ids never
        // leave the slot.
        g.drawString(font, Ui.ellipsize(font, tex.isBlank()
                        ? Component.translatable("velvevo.content.editor.choose").getString()
                        : tex.replace("velvevo:custom/", ""), w - 22),
                x + 18, y + 4, tex.isBlank() ? Ui.TEXT_MUTED : Ui.TEXT, false);
        hit(x, y, w, 16, () -> pick(set));
    }

    /** What a thrown item does on its own. */
    private int renderThrowProps(GuiGraphics g, int x, int y, int w, int half, int mx, int my) {
        Ui.header(g, font, Component.translatable("velvevo.content.editor.throw"), x, y, Ui.RED);
        y += 14;
        label(g, "velvevo.content.editor.damage", false, x, y);
        label(g, "velvevo.content.editor.velocity", false, x + half + 8, y);
        y += 11;
        // Projectile damage steps like tool damage: 0.5, or 5 with shift, between 0 and 1000.
        stepper(g, x, y, half, Component.translatable("velvevo.content.editor.hearts",
                trim(tDamage), trim(tDamage / 2f)), mx, my,
                d -> tDamage = Mth.clamp(tDamage + d * (hasShiftDown() ? 5f : 0.5f), 0f, 1000f));
        // Velocity moves in quarters and is rounded to the nearest 0.25, between 0.25 and 5.
        stepper(g, x + half + 8, y, half, Component.literal(trim(tVelocity)), mx, my,
                d -> tVelocity = Mth.clamp(Math.round((tVelocity + d * 0.25f) * 4) / 4f, 0.25f, 5f));
        y += 22;
        label(g, "velvevo.content.editor.explosion", false, x, y);
        label(g, "velvevo.content.editor.cooldown", false, x + half + 8, y);
        y += 11;
        // Explosion strength moves by 0.5 between 0 and 8. Zero or less reads as none.
        stepper(g, x, y, half, tExplosion <= 0 ? Component.translatable("velvevo.content.editor.none")
                        : Component.literal(trim(tExplosion)), mx, my,
                d -> tExplosion = Mth.clamp(tExplosion + d * 0.5f, 0f, 8f));
        // The cooldown moves in quarter seconds between 0 and 60, rounded after each step.
        stepper(g, x + half + 8, y, half, Component.translatable("velvevo.content.editor.seconds",
                trim(tCooldown)), mx, my,
                d -> tCooldown = Mth.clamp(Math.round((tCooldown + d * 0.25f) * 4) / 4f, 0f, 60f));
        y += 22;
        toggle(g, x, y, tFire, Component.translatable("velvevo.content.editor.fire"), mx, my, () -> tFire = !tFire);
        toggle(g, x + half + 8, y, tLightning, Component.translatable("velvevo.content.editor.lightning"), mx, my, () -> tLightning = !tLightning);
        y += 18;
        toggle(g, x, y, tDrop, Component.translatable("velvevo.content.editor.drop_on_hit"), mx, my, () -> tDrop = !tDrop);
        y += 20;

        Ui.header(g, font, Component.translatable("velvevo.content.editor.on_hit"), x, y, Ui.PURPLE);
        y += 14;
        // Effects given to whatever the projectile hits, with one duration set below.
        y = effectList(g, x, y, Math.min(w, 2 * half + 8), tEffects, mx, my);
        label(g, "velvevo.content.editor.effect_seconds", false, x, y);
        y += 11;
        stepper(g, x, y, half, Component.translatable("velvevo.content.editor.seconds", tSeconds), mx, my,
                d -> tSeconds = Mth.clamp(tSeconds + d * (hasShiftDown() ? 10 : 1), 1, 3600));
        return y + 26;
    }

    // ─── use ────────────────────────────────────────────────────────────────────────────────

    /** What right-click (or eating) does. */
    private int renderUseProps(GuiGraphics g, int x, int y, int w, int half, int mx, int my) {
        // A basic item with nutrition counts as food. The card then becomes on-eat, and the
        // cooldown and consume controls are hidden but still saved.
        boolean eat = "basic".equals(type) && food > 0;
        Ui.header(g, font, Component.translatable(
                        eat ? "velvevo.content.editor.on_eat" : "velvevo.content.editor.on_use"),
                x, y, Ui.GREEN);
        y += 14;
        // Effects applied on use or on eating, sharing the seconds value below.
        y = effectList(g, x, y, Math.min(w, 2 * half + 8), useEffects, mx, my);
        label(g, "velvevo.content.editor.effect_seconds", false, x, y);
        if (!eat) label(g, "velvevo.content.editor.cooldown", false, x + half + 8, y);
        y += 11;
        // Duration moves by 1, or 10 with shift, between 1 and 3600 seconds.
        stepper(g, x, y, half, Component.translatable("velvevo.content.editor.seconds", useSeconds), mx, my,
                d -> useSeconds = Mth.clamp(useSeconds + d * (hasShiftDown() ? 10 : 1), 1, 3600));
        // The cooldown moves by half a second, or 5 with shift, rounded to halves between 0 and
        // 3600. From 1.5, a shift-click up gives 6.5.
        if (!eat) stepper(g, x + half + 8, y, half, Component.translatable("velvevo.content.editor.seconds",
                        trim(useCooldown)), mx, my,
                d -> useCooldown = Mth.clamp(Math.round((useCooldown + d * (hasShiftDown() ? 5f : 0.5f)) * 2) / 2f, 0f, 3600f));
        y += 22;
        // Eating already shrinks the stack, so the consume switch is only shown for use.
        if (!eat) {
            toggle(g, x, y, useConsume, Component.translatable("velvevo.content.editor.consume"), mx, my, () -> useConsume = !useConsume);
            y += 18;
        }

        // The command opens a text prompt; the sound opens a picker and can be cleared.
        int bw = Math.min(w, 2 * half + 8);
        // The command is stored without a slash but shown with one. A blank command shows the
        // no-command label.
        Component cmd = useCommand.isBlank() ? Component.translatable("velvevo.content.editor.no_command")
                : Component.literal("/" + useCommand);
        // The prompt strips one leading slash, so "/say hi" and "say hi" both store "say hi".
        iconButton(g, x, y, bw, 16, Icon.GEAR,
                Component.literal(Ui.ellipsize(font, cmd.getString(), bw - 24)), mx, my,
                Ui.Style.NEUTRAL, Ui.ACCENT, () -> minecraft.setScreen(new TextPromptScreen(this,
                        Component.translatable("velvevo.content.editor.command"),
                        Component.translatable("velvevo.content.editor.command_hint"), useCommand,
                        v -> useCommand = v.startsWith("/") ? v.substring(1) : v)));
        y += 20;
        // The picker writes the chosen sound id into useSound. The cross button beside it sets it
        // to "".
        iconButton(g, x, y, bw - 22, 16, Icon.SEARCH,
                Component.literal(Ui.ellipsize(font, SoundPickerScreen.label(useSound).getString(),
                        bw - 46)), mx, my, Ui.Style.NEUTRAL, Ui.ACCENT,
                () -> minecraft.setScreen(new SoundPickerScreen(
                        this, useSound, SoundPickerScreen.DEFAULT_SUGGESTIONS,
                        id -> useSound = id)));
        iconButton(g, x + bw - 20, y, 20, 16, Icon.CROSS, Component.empty(),
                mx, my, Ui.Style.NEUTRAL, Ui.TEXT_DIM, () -> useSound = "");
        y += 20;
        y += hint(g, Component.translatable(eat ? "velvevo.content.editor.on_eat_hint"
                : "velvevo.content.editor.on_use_hint"), x, y, w) + 6;
        return y;
    }

    // ─── block props ────────────────────────────────────────────────────────────────────────

    private int renderBlockProps(GuiGraphics g, int x, int y, int w, int mx, int my) {
        // Same two-column layout as items. The sections run shape, mining, drops, looks and
        // physics, each returning the y below it.
        int half = Math.min(LEFT_W, (w - 8) / 2);
        Ui.header(g, font, Component.translatable("velvevo.content.editor.shape"), x, y, Ui.GOLD);
        y += 14;
        // The description hint under the shape changes with the chosen shape, and its height is
        // measured each frame.
        cycle(g, x, y, Math.min(w, 2 * half + 8),
                Component.translatable("velvevo.content.shape." + shape).copy().append(" ↻"),
                mx, my, ContentDefs.SHAPES, shape, v -> shape = v);
        y += 20;
        y += hint(g, Component.translatable("velvevo.content.shape." + shape + ".desc"), x, y, w) + 6;

        Ui.header(g, font, Component.translatable("velvevo.content.editor.mining"), x, y, Ui.ACCENT);
        y += 14;
        label(g, "velvevo.content.editor.hardness", true, x, y);
        label(g, "velvevo.content.editor.resistance", true, x + half + 8, y);
        y += 11;
        // Steps through HARDNESS. -1 reads as unbreakable, and from 1.0 the buttons go to 1.5 or
        // 0.8.
        stepper(g, x, y, half, hardnessText(), mx, my, d -> hardness = step(HARDNESS, hardness, d));
        // Resistance steps through RESISTANCE. Anything of one million or more prints as ∞.
        stepper(g, x + half + 8, y, half, Component.literal(resistance >= 1_000_000f ? "∞" : trim(resistance)),
                mx, my, d -> resistance = step(RESISTANCE, resistance, d));
        y += 22;
        label(g, "velvevo.content.editor.tool", true, x, y);
        // With no tool, the tier label and dropdown and the requires-tool toggle are hidden. Their
        // values stay and are saved.
        if (!"none".equals(tool)) label(g, "velvevo.content.editor.tier", true, x + half + 8, y);
        y += 11;
        cycle(g, x, y, half, Component.translatable("velvevo.content.tool." + tool), mx, my, ContentDefs.TOOLS,
                tool, v -> tool = v);
        if (!"none".equals(tool)) cycle(g, x + half + 8, y, half, Component.translatable("velvevo.content.tier." + tier), mx, my,
                ContentDefs.TIERS, tier, v -> tier = v);
        y += 22;
        if (!"none".equals(tool)) {
            toggle(g, x, y, requiresTool, Component.translatable("velvevo.content.editor.requires_tool")
                    .copy().append(" ↻"), mx, my, () -> requiresTool = !requiresTool);
            y += 20;
        }

        Ui.header(g, font, Component.translatable("velvevo.content.editor.drops"), x, y, Ui.GREEN);
        y += 14;
        // A blank drop item hides the count and the fortune/silk-touch rows. The xp row is always
        // shown.
        y = itemSelect(g, x, y, w, "velvevo.content.editor.drop_item", dropItem, mx, my, v -> dropItem = v) + 4;
        if (!dropItem.isBlank()) {
            label(g, "velvevo.content.editor.drop_count", false, x, y);
            y += 11;
            // Plain clicks move dropMax and shift-clicks move dropMin, each between 0 and 64. The
            // row always prints low to high, so min 3 and max 1 still read "1 – 3".
            stepper(g, x, y, half, Component.literal(Math.min(dropMin, dropMax) + " – " + Math.max(dropMin, dropMax)), mx, my, d -> {
                // Shift edits the floor, plain edits the ceiling; the range is read off the row.
                if (hasShiftDown()) dropMin = Mth.clamp(dropMin + d, 0, 64);
                else dropMax = Mth.clamp(dropMax + d, 0, 64);
            });
            y += 20;
            toggle(g, x, y, fortune, Component.translatable("velvevo.content.editor.fortune"), mx, my, () -> fortune = !fortune);
            toggle(g, x + half + 8, y, silkTouch, Component.translatable("velvevo.content.editor.silk_touch"), mx, my, () -> silkTouch = !silkTouch);
            y += 18;
        }
        label(g, "velvevo.content.editor.xp", false, x, y);
        y += 11;
        // Xp reads as none while xpMax is 0 or less. Plain clicks change xpMax and shift-clicks
        // change xpMin, each between 0 and 1000.
        stepper(g, x, y, half, xpMax <= 0 ? Component.translatable("velvevo.content.editor.none")
                        : Component.literal(Math.min(xpMin, xpMax) + " – " + xpMax),
                mx, my, d -> {
                    if (hasShiftDown()) xpMin = Mth.clamp(xpMin + d, 0, 1000);
                    else xpMax = Mth.clamp(xpMax + d, 0, 1000);
                });
        y += 20;
        y += hint(g, Component.translatable("velvevo.content.editor.drops_hint"), x, y, w) + 6;

        Ui.header(g, font, Component.translatable("velvevo.content.editor.looks"), x, y, Ui.PURPLE);
        y += 14;
        label(g, "velvevo.content.editor.light", true, x, y);
        label(g, "velvevo.content.editor.sound", true, x + half + 8, y);
        y += 11;
        // Light level moves by 1 between 0 and 15.
        stepper(g, x, y, half, Component.literal(String.valueOf(light)), mx, my, d -> light = Mth.clamp(light + d, 0, 15));
        cycle(g, x + half + 8, y, half, Component.translatable("velvevo.content.sound." + sound), mx, my, ContentDefs.SOUNDS,
                sound, v -> sound = v);
        y += 22;
        // These are only offered for the cube shape.
        if ("cube".equals(shape)) {
            // Both toggles are hidden for other shapes, but their values are still written by
            // buildBlock.
            toggle(g, x, y, transparent, Component.translatable("velvevo.content.editor.transparent").copy().append(" ↻"), mx, my, () -> transparent = !transparent);
            toggle(g, x + half + 8, y, gravity, Component.translatable("velvevo.content.editor.gravity").copy().append(" ↻"), mx, my, () -> gravity = !gravity);
            y += 22;
        }

        Ui.header(g, font, Component.translatable("velvevo.content.editor.physics"), x, y, Ui.RED);
        y += 14;
        label(g, "velvevo.content.editor.friction", true, x, y);
        label(g, "velvevo.content.editor.speed", true, x + half + 8, y);
        y += 11;
        // Steps through FRICTION. The text names the band the value falls in rather than printing
        // the number.
        stepper(g, x, y, half, frictionText(), mx, my, d -> friction = step(FRICTION, friction, d));
        // Speed and jump factors are shown as percents, so 1.0 reads 100%. They move in tenths
        // between 0.1 and 3.
        stepper(g, x + half + 8, y, half, Component.literal(Math.round(speedF * 100) + "%"), mx, my,
                d -> speedF = Mth.clamp(Math.round((speedF + d * 0.1f) * 10) / 10f, 0.1f, 3f));
        y += 22;
        label(g, "velvevo.content.editor.jump", true, x, y);
        label(g, "velvevo.content.editor.step_damage", false, x + half + 8, y);
        y += 11;
        stepper(g, x, y, half, Component.literal(Math.round(jumpF * 100) + "%"), mx, my,
                d -> jumpF = Mth.clamp(Math.round((jumpF + d * 0.1f) * 10) / 10f, 0.1f, 3f));
        // Step damage moves by 0.5 between 0 and 100, and 0 reads as none.
        stepper(g, x + half + 8, y, half, stepDamage <= 0 ? Component.translatable("velvevo.content.editor.none")
                        : Component.literal(trim(stepDamage)), mx, my,
                d -> stepDamage = Mth.clamp(stepDamage + d * 0.5f, 0f, 100f));
        y += 22;
        label(g, "velvevo.content.editor.redstone", true, x, y);
        y += 11;
        // Redstone output moves by 1 between 0 and 15, and 0 reads as none.
        stepper(g, x, y, half, redstone <= 0 ? Component.translatable("velvevo.content.editor.none")
                        : Component.literal(String.valueOf(redstone)), mx, my,
                d -> redstone = Mth.clamp(redstone + d, 0, 15));
        y += 22;
        toggle(g, x, y, bounce, Component.translatable("velvevo.content.editor.bounce"), mx, my, () -> bounce = !bounce);
        toggle(g, x + half + 8, y, flammable, Component.translatable("velvevo.content.editor.flammable"), mx, my, () -> flammable = !flammable);
        y += 18;
        toggle(g, x, y, beaconBase, Component.translatable("velvevo.content.editor.beacon"), mx, my, () -> beaconBase = !beaconBase);
        y += 22;
        // The final hint height is added, then 4 px of padding before returning.
        y += hint(g, Component.translatable("velvevo.content.editor.block_hint"), x, y, w);
        return y + 4;
    }

    /** Friction step table; frictionText names the range a value falls in. */
    private static final float[] FRICTION = {0.4f, 0.5f, 0.6f, 0.8f, 0.9f, 0.98f, 0.989f};

    /**
     * 0.989 reads as blue ice, 0.98 as ice, 0.8 and 0.9 as slippery, 0.4 and 0.5 as grippy, and
     * exactly 0.6 as normal.
     */
    private Component frictionText() {
        String k = friction >= 0.985f ? "blue_ice" : friction >= 0.95f ? "ice"
                : friction > 0.6f ? "slippery" : friction < 0.6f ? "grippy" : "normal";
        return Component.translatable("velvevo.content.friction." + k);
    }

    // ─── reusable editors ───────────────────────────────────────────────────────────────────

    /** An item picker row: stack icon + name, click to choose, fully reversible. */
    private int itemSelect(GuiGraphics g, int x, int y, int w, String key, String value,
                           int mx, int my, Consumer<String> set) {
        // The row is at most 308 px wide. The right 22 px hold a clear button that writes "".
        label(g, key, false, x, y);
        y += 11;
        int bw = Math.min(w, 308);
        // A blank or unparsable value gives an empty stack, so the row falls back to the key's
        // ".none" label.
        ResourceLocation rl = value.isBlank() ? null : ResourceLocation.tryParse(value);
        ItemStack stack = rl == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(rl));
        boolean hover = mx >= x && mx < x + bw - 22 && my >= y && my < y + 18;
        Ui.inset(g, x, y, bw - 22, 18, hover ? Ui.ROW_HOVER : Ui.DEEPER);
        if (!stack.isEmpty()) g.renderItem(stack, x + 1, y + 1);
        g.drawString(font, Ui.ellipsize(font, stack.isEmpty() ? Component.translatable(key + ".none").getString()
                : stack.getHoverName().getString(), bw - 50), x + 20, y + 5,
                stack.isEmpty() ? Ui.TEXT_MUTED : Ui.TEXT, false);
        // Clicking the row opens the item picker. The chosen stack's registry key is stored as a
        // string such as "minecraft:diamond".
        hit(x, y, bw - 22, 18, () -> Pickers.items(this,
                s -> set.accept(BuiltInRegistries.ITEM.getKey(s.getItem()).toString())));
        iconButton(g, x + bw - 20, y + 1, 20, 16, Icon.CROSS, Component.empty(),
                mx, my, Ui.Style.NEUTRAL, Ui.TEXT_DIM, () -> set.accept(""));
        return y + 20;
    }

    /** Effect rows with levels, an add button, and a remove button each. Returns the y after. */
    private int effectList(GuiGraphics g, int x, int y, int w, List<String> list, int mx, int my) {
        // Each row reads one spec, draws its icon and name, and gives a level stepper and a remove
        // button that rewrite or shrink the same list.
        for (int i = 0; i < list.size(); i++) {
            final int idx = i;
            String spec = list.get(i);
            // Everything before '*' is the effect id. A spec without '*' is level 1.
            int star = spec.indexOf('*');
            String effId = (star < 0 ? spec : spec.substring(0, star)).trim();
            int level = 1;
            if (star >= 0) {
                // A missing or non-numeric level stays at 1, and levels below 1 are raised to 1.
                try { level = Math.max(1, Integer.parseInt(spec.substring(star + 1).trim())); }
                catch (NumberFormatException ignored) {}
            }
            final int lvl = level;
            ResourceLocation rl = ResourceLocation.tryParse(effId);
            Ui.fill(g, x, y, w, 18, Ui.ROW);
            // The icon is drawn only when the id parses as a resource location.
            if (rl != null) g.renderItem(Pickers.effectIcon(rl), x + 1, y + 1);
            // A registered effect shows its display name. An unknown or unparsable id shows the
            // raw spec text.
            Component name = rl == null ? Component.literal(spec)
                    : BuiltInRegistries.MOB_EFFECT.getOptional(rl).map(e -> e.getDisplayName())
                    .orElse(Component.literal(spec));
            g.drawString(font, Ui.ellipsize(font, name.getString(), w - 130), x + 20, y + 5, Ui.TEXT, false);
            // Levels run 1 to 10, and level 1 is written without a suffix. So "minecraft:speed*2"
            // goes to "minecraft:speed*3" or back to "minecraft:speed".
            stepper(g, x + w - 112, y + 1, 86,
                    Component.translatable("velvevo.event.editor.level", level), mx, my,
                    d -> list.set(idx, effId + (Mth.clamp(lvl + d, 1, 10) > 1
                            ? "*" + Mth.clamp(lvl + d, 1, 10) : "")));
            // Removes by the index captured for this row.
            iconButton(g, x + w - 22, y + 1, 20, 16, Icon.CROSS, Component.empty(),
                    mx, my, Ui.Style.DANGER, 0xFFFFB3BA, () -> list.remove(idx));
            y += 20;
        }
        iconButton(g, x, y, Math.min(w, 140), 16, Icon.PLUS,
                Component.translatable("velvevo.content.editor.add_effect"), mx, my, Ui.Style.NEUTRAL,
                Ui.GREEN, () -> Pickers.effects(this, rl -> {
                    // The picked id is added only when no existing spec starts with that id text,
                    // so an effect already in the list at any level is not added twice.
                    if (list.stream().noneMatch(e -> e.startsWith(rl.toString()))) list.add(rl.toString());
                }));
        return y + 22;
    }

    // ─── small widgets ──────────────────────────────────────────────────────────────────────

    /** Hardness as a number with a comparable example, or "unbreakable" below zero. */
    private Component hardnessText() {
        // Any negative hardness is unbreakable.
        if (hardness < 0f) return Component.translatable("velvevo.content.editor.unbreakable");
        // The first threshold that fits picks the comparison: 0.3 and 0.5 give dirt, 1.5 and 2
        // give stone, 10 and 25 give hard, 50 gives obsidian.
        String example = hardness == 0f ? "instant" : hardness <= 0.5f ? "dirt"
                : hardness <= 0.8f ? "sandstone" : hardness <= 2f ? "stone"
                : hardness <= 3f ? "ore" : hardness <= 5f ? "iron_block"
                : hardness <= 25f ? "hard" : "obsidian";
        return Component.literal(trim(hardness) + " (").append(Component.translatable("velvevo.content.hardness." + example)).append(")");
    }

    /**
     * Whole numbers print without a decimal, so 2.0 prints "2" and 2.5 prints "2.5".
     */
    private static String trim(float f) {
        return f == (int) f ? String.valueOf((int) f) : String.valueOf(f);
    }

    /** Next value in a step table in the given direction; off-table values snap onto the table. */
    private static float step(float[] steps, float current, int dir) {
        // idx ends on the last entry not above current, so for 1.0 in HARDNESS it lands on 0.8 at
        // index 4.
        int idx = 0;
        for (int i = 0; i < steps.length; i++) if (steps[i] <= current) idx = i;
        // A value between steps moves onto the next step that way: hardness 1.0 goes to 1.5 or to
        // 0.8. A value on the table moves one step either way: 2 goes to 3 or to 1.5.
        if (dir > 0 && steps[idx] < current) return steps[Math.min(idx + 1, steps.length - 1)];
        if (dir < 0 && steps[idx] < current) return steps[idx];
        // On-table values move one index and are clamped at both ends, so the last entry cannot
        // step past itself.
        return steps[Mth.clamp(idx + dir, 0, steps.length - 1)];
    }

    /**
     * The same algorithm over an int table, used for burn time.
     */
    private static int step(int[] steps, int current, int dir) {
        int idx = 0;
        for (int i = 0; i < steps.length; i++) if (steps[i] <= current) idx = i;
        if (dir > 0 && steps[idx] < current) return steps[Math.min(idx + 1, steps.length - 1)];
        if (dir < 0 && steps[idx] < current) return steps[idx];
        return steps[Mth.clamp(idx + dir, 0, steps.length - 1)];
    }

    /**
     * A property label, marked with a gold ↻ when changing it needs a restart.
     *
     * @param restart true when this field only takes effect after a restart
     */
    private void label(GuiGraphics g, String key, boolean restart, int x, int y) {
        // The restart mark is a gold " ↻" appended after the translated label. The label itself
        // stays in the dim colour.
        Component c = Component.translatable(key);
        if (restart) c = c.copy().append(Component.literal(" ↻")
                .withStyle(s -> s.withColor(Ui.GOLD)));
        g.drawString(font, c, x, y, Ui.TEXT_DIM, false);
    }

    /** Wraps a hint to the column width and returns its height, so it never runs off the edge. */
    private int hint(GuiGraphics g, Component text, int x, int y, int w) {
        // Lines wrap at the column width, but never under 40 px.
        var lines = font.split(text, Math.max(40, w));
        for (int i = 0; i < lines.size(); i++)
            g.drawString(font, lines.get(i), x, y + i * 10, Ui.TEXT_MUTED, false);
        // 10 px per line plus 2, so a three-line hint returns 32.
        return lines.size() * 10 + 2;
    }

    /** [-] value [+] row; clicks report direction, +shift handled by caller via hasShiftDown(). */
    private void stepper(GuiGraphics g, int x, int y, int w, Component value, int mx, int my,
                         Consumer<Integer> step) {
        // The minus and plus buttons pass -1 and 1. The caller's lambda scales and clamps the
        // step.
        button(g, x, y, 16, 16, Component.literal("-"), mx, my, Ui.Style.NEUTRAL, () -> step.accept(-1));
        Ui.inset(g, x + 17, y, w - 34, 16, Ui.DEEPER);
        String v = Ui.ellipsize(font, value.getString(), w - 38);
        // The value is centred in the middle box, which is w minus 34 px wide. The text is cut 4
        // px narrower so it keeps a margin.
        g.drawString(font, v, x + 17 + (w - 34 - font.width(v)) / 2, y + 4, Ui.TEXT, false);
        button(g, x + w - 16, y, 16, 16, Component.literal("+"), mx, my, Ui.Style.NEUTRAL, () -> step.accept(1));
    }

    /**
     * Translation prefix for one of the known value lists; a list not covered here falls back to
     * showing the raw values.
     */
    private static String prefixOf(List<String> values) {
        // Lists are matched by identity, so only these exact ContentDefs lists get translated
        // labels. A copy of one of them falls back to raw values.
        if (values == ContentDefs.ITEM_TYPES) return "velvevo.content.type.";
        if (values == ContentDefs.RARITIES) return "velvevo.content.rarity.";
        if (values == ContentDefs.TIERS) return "velvevo.content.tier.";
        if (values == ContentDefs.ARMOR_LOOKS) return "velvevo.content.look.";
        if (values == ContentDefs.SHAPES) return "velvevo.content.shape.";
        if (values == ContentDefs.TOOLS) return "velvevo.content.tool.";
        if (values == ContentDefs.SOUNDS) return "velvevo.content.sound.";
        return "";
    }

    /** Labeled value from a translated list; the raw value is the stored string. */
    private void cycle(GuiGraphics g, int x, int y, int w, Component text, int mx, int my,
                       List<String> values, String current, Consumer<String> set) {
        // The dropdown entries are built from the same list that supplies the stored values, so
        // index i maps straight back to values.get(i).
        String prefix = prefixOf(values);
        List<Component> labels = values.stream().<Component>map(v -> prefix.isEmpty() ? Component.literal(v)
                : Component.translatable(prefix + v)).toList();
        // The selected index is the position of the current value in the list.
        dropdown(g, x, y, w, 16, text, labels, values.indexOf(current), mx, my,
                i -> set.accept(values.get(i)));
    }

    private void save() {
        // The id must match ContentDefs.ID and must not be reserved. Otherwise the error is shown
        // and nothing is sent.
        if (!ContentDefs.ID.matcher(id).matches() || CustomContent.RESERVED.contains(id)) {
            error(Component.translatable("velvevo.content.bad_id", id));
            return;
        }
        // Keeping the loaded id is allowed. A new or changed id must not exist yet, which stops a
        // rename from overwriting another entry.
        if (!id.equals(oldId) && CustomContent.current().exists(id)) {
            error(Component.translatable("velvevo.content.id_taken", id));
            return;
        }
        // Only the current kind is encoded. getOrThrow throws if the codec rejects the built
        // record.
        JsonElement json = block
                ? BlockDef.CODEC.encodeStart(JsonOps.INSTANCE, buildBlock()).getOrThrow()
                : ItemDef.CODEC.encodeStart(JsonOps.INSTANCE, buildItem()).getOrThrow();
        // The payload carries the kind, the JSON text and the id the entry was loaded or last
        // saved under. For a never-saved entry that id is "".
        PacketDistributor.sendToServer(
                new Payloads.EditContent(block ? Payloads.EditContent.BLOCK : Payloads.EditContent.ITEM, json.toString(), oldId));
        // Later saves count as edits of the id just sent, so saving twice does not trip the
        // id-taken check.
        oldId = id;
        info(Component.translatable("velvevo.content.editor.saved"));
    }

    /** Deleting always asks for confirmation first. */
    private void delete() {
        // Captures the stored id before leaving the screen. A rename not yet saved does not change
        // what gets deleted.
        String target = oldId;
        minecraft.setScreen(new ConfirmScreen(yes -> {
            if (yes) {
                // Delete requests carry the id where the JSON usually goes. On confirmation the
                // editor closes to its parent; otherwise it reopens itself.
                PacketDistributor.sendToServer(new Payloads.EditContent(Payloads.EditContent.DELETE, target, ""));
                minecraft.setScreen(parent);
            } else minecraft.setScreen(this);
        }, Component.translatable("velvevo.content.delete_confirm"), Component.literal(name + " (velvevo:" + target + ")")));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Let an open dropdown have the wheel first; otherwise a scroll over the list whose
        // popup is showing would page the editor and leave the popup floating in mid-air.
        if (dropdownOpen()) return super.mouseScrolled(mx, my, sx, sy);
        // Only wheel events over the right column scroll the list. Elsewhere they go to the
        // panel's default handling.
        if (mx >= rightX()) {
            // Each notch moves 14 px, and scrolling up lowers the offset. Only the lower bound is
            // enforced here; the upper bound is clamped on the next render.
            scroll = Math.max(0, scroll - (int) Math.signum(sy) * 14);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }
}
