/*
 * Lets the user add or edit one quest task or reward in a modal panel. The constructor loads an
 * existing task or reward, or per-kind defaults, into a small set of shared fields: item, tag,
 * target, count, text, text2, flag and the block list. init() builds text widgets whose responders
 * write straight back into those fields. renderContent() redraws the pickers, toggles, previews
 * and hints for the kind every frame from the same fields. finish() parses the fields into a new
 * record, keeping the original id when editing, then either shows an error or returns to the
 * parent screen and passes the record to onDone.
 */
package dev.velvevo.client.screen;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientText;
import dev.velvevo.compat.Compat;
import dev.velvevo.energy.EnergyFormat;
import dev.velvevo.port.PortFormat;
import dev.velvevo.quest.EventDef;
import dev.velvevo.quest.Ids;
import dev.velvevo.quest.Treasure;
import dev.velvevo.quest.npc.NpcDef;
import dev.velvevo.quest.reward.ChemicalReward;
import dev.velvevo.quest.reward.CobblemonReward;
import dev.velvevo.quest.reward.CommandReward;
import dev.velvevo.quest.reward.CraftLimitReward;
import dev.velvevo.quest.reward.EffectReward;
import dev.velvevo.quest.reward.EnergyReward;
import dev.velvevo.quest.reward.EventReward;
import dev.velvevo.quest.reward.FluidReward;
import dev.velvevo.quest.reward.ItemReward;
import dev.velvevo.quest.reward.Reward;
import dev.velvevo.quest.reward.StageReward;
import dev.velvevo.quest.reward.StressReward;
import dev.velvevo.quest.reward.TerritoryReward;
import dev.velvevo.quest.reward.TokenReward;
import dev.velvevo.quest.reward.TreasureReward;
import dev.velvevo.quest.reward.XpReward;
import dev.velvevo.quest.task.AdvancementTask;
import dev.velvevo.quest.task.BiomeTask;
import dev.velvevo.quest.task.CheckmarkTask;
import dev.velvevo.quest.task.ChemicalTask;
import dev.velvevo.quest.task.CraftTask;
import dev.velvevo.quest.task.DayTimeTask;
import dev.velvevo.quest.task.DimensionTask;
import dev.velvevo.quest.task.EffectTask;
import dev.velvevo.quest.task.EnergyTask;
import dev.velvevo.quest.task.FluidTask;
import dev.velvevo.quest.task.GameDayTask;
import dev.velvevo.quest.task.ItemConditions;
import dev.velvevo.quest.task.ItemTask;
import dev.velvevo.quest.task.KillTask;
import dev.velvevo.quest.task.MineTask;
import dev.velvevo.quest.task.PlaceTask;
import dev.velvevo.quest.task.PokemonTask;
import dev.velvevo.quest.task.ScanTask;
import dev.velvevo.quest.task.SoundTask;
import dev.velvevo.quest.task.StageTask;
import dev.velvevo.quest.task.StressTask;
import dev.velvevo.quest.task.StructureTask;
import dev.velvevo.quest.task.TalkTask;
import dev.velvevo.quest.task.Task;
import dev.velvevo.quest.task.TravelTask;
import dev.velvevo.quest.task.UseItemTask;
import dev.velvevo.quest.task.XpLevelTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/** Modal to add or edit one task or reward. */
public class EntryDialog extends PanelScreen {
    /**
     * Each constant selects one dialog layout and the record type that finish() builds. The
     * boolean separates task kinds from reward kinds, and isTask() exposes it.
     */
    public enum Kind {
        TASK_ITEM(true), TASK_CRAFT(true), TASK_KILL(true), TASK_MINE(true),
        TASK_PLACE(true), TASK_TRAVEL(true), TASK_USE_ITEM(true), TASK_SCAN(true),
        TASK_STRUCTURE(true), TASK_BIOME(true), TASK_DIMENSION(true),
        TASK_ADVANCEMENT(true), TASK_XP(true), TASK_GAME_DAY(true), TASK_DAY_TIME(true), TASK_STAGE(true), TASK_TALK(true),
        TASK_CHECKMARK(true), TASK_POKEMON(true), TASK_ENERGY(true), TASK_STRESS(true),
        TASK_FLUID(true), TASK_CHEMICAL(true), TASK_EFFECT(true), TASK_SOUND(true),
        REWARD_ITEM(false), REWARD_TREASURE(false), REWARD_XP(false),
        REWARD_COMMAND(false), REWARD_STAGE(false), REWARD_COBBLEMON(false),
        REWARD_ENERGY(false), REWARD_EVENT(false), REWARD_TERRITORY(false),
        REWARD_STRESS(false), REWARD_FLUID(false), REWARD_CHEMICAL(false), REWARD_EFFECT(false), REWARD_TOKEN(false);

        /** Task kinds always show, in this order. */
        public static final Kind[] TASKS = {
            TASK_ITEM, TASK_CRAFT, TASK_KILL, TASK_MINE, TASK_PLACE, TASK_TRAVEL, TASK_USE_ITEM,
            TASK_SCAN, TASK_STRUCTURE, TASK_BIOME, TASK_DIMENSION, TASK_ADVANCEMENT,
            TASK_XP, TASK_GAME_DAY, TASK_DAY_TIME, TASK_STAGE, TASK_TALK, TASK_ENERGY, TASK_FLUID, TASK_EFFECT, TASK_SOUND
        };
        /** Reward kinds always show, in this order. */
        public static final Kind[] REWARDS = {
            REWARD_ITEM, REWARD_TREASURE, REWARD_XP, REWARD_COMMAND, REWARD_STAGE,
            REWARD_ENERGY, REWARD_FLUID, REWARD_EFFECT, REWARD_TOKEN, REWARD_EVENT, REWARD_TERRITORY
        };
        private final boolean task;

        Kind(boolean task) {
            this.task = task;
        }

        public boolean isTask() {
            return task;
        }

        /**
         * Starts from the fixed REWARDS order and appends gated kinds after it, in the order of
         * the Compat.cobblemon(), Compat.create() and Compat.mekanism() checks. A new list is
         * built on every call, so it reflects the current Compat results and callers may modify
         * it.
         */
        public static List<Kind> rewardKinds() {
            // Arrays.asList returns a fixed-size list that would reject the add calls below, so it
            // is wrapped in a new ArrayList.
            List<Kind> out = new ArrayList<>(Arrays.asList(REWARDS));
            if (Compat.cobblemon()) out.add(REWARD_COBBLEMON);
            if (Compat.create()) out.add(REWARD_STRESS);
            if (Compat.mekanism()) out.add(REWARD_CHEMICAL);
            return out;
        }

        /**
         * Builds the task list the same way as rewardKinds(). TASK_CHECKMARK is in neither TASKS
         * nor the gated additions, so it is never offered here, although finish() can still build
         * one.
         */
        public static List<Kind> taskKinds() {
            List<Kind> out = new ArrayList<>(Arrays.asList(TASKS));
            if (Compat.cobblemon()) out.add(TASK_POKEMON);
            if (Compat.create()) out.add(TASK_STRESS);
            if (Compat.mekanism()) out.add(TASK_CHEMICAL);
            return out;
        }

        /** Only {@link CheckmarkTask} has no kind; it maps to null. */
        @Nullable
        public static Kind of(Task task) {
            // The pattern switch has no default branch, so it only compiles because Task is sealed
            // and every permitted subtype has a case here. A new task type must be added here
            // before the code builds. A null task reaches no case and throws NullPointerException.
            return switch (task) {
            case ItemTask t -> TASK_ITEM;
            case CraftTask t -> TASK_CRAFT;
            case KillTask t -> TASK_KILL;
            case MineTask t -> TASK_MINE;
            case PlaceTask t -> TASK_PLACE;
            case SoundTask t -> TASK_SOUND;
            case StructureTask t -> TASK_STRUCTURE;
            case BiomeTask t -> TASK_BIOME;
            case AdvancementTask t -> TASK_ADVANCEMENT;
            case DimensionTask t -> TASK_DIMENSION;
            case XpLevelTask t -> TASK_XP;
            case StageTask t -> TASK_STAGE;
            case TalkTask t -> TASK_TALK;
            case GameDayTask t -> TASK_GAME_DAY;
            case DayTimeTask t -> TASK_DAY_TIME;
            case PokemonTask t -> TASK_POKEMON;
            case EnergyTask t -> TASK_ENERGY;
            case TravelTask t -> TASK_TRAVEL;
            case UseItemTask t -> TASK_USE_ITEM;
            case ScanTask t -> TASK_SCAN;
            case StressTask t -> TASK_STRESS;
            case FluidTask t -> TASK_FLUID;
            case EffectTask t -> TASK_EFFECT;
            case ChemicalTask t -> TASK_CHEMICAL;
            case CheckmarkTask t -> null;
            };
        }

        public static Kind of(Reward reward) {
            // Craft-limit rewards have no dialog and map to null. A null reward throws
            // NullPointerException.
            return switch (reward) {
            case ItemReward r -> REWARD_ITEM;
            case TreasureReward r -> REWARD_TREASURE;
            case XpReward r -> REWARD_XP;
            case TokenReward r -> REWARD_TOKEN;
            case CommandReward r -> REWARD_COMMAND;
            case StageReward r -> REWARD_STAGE;
            case CobblemonReward r -> REWARD_COBBLEMON;
            case EnergyReward r -> REWARD_ENERGY;
            case EventReward r -> REWARD_EVENT;
            case TerritoryReward r -> REWARD_TERRITORY;
            case StressReward r -> REWARD_STRESS;
            case FluidReward r -> REWARD_FLUID;
            case EffectReward r -> REWARD_EFFECT;
            case ChemicalReward r -> REWARD_CHEMICAL;
            case CraftLimitReward r -> null;
            };
        }
    }

    /**
     * Fixed for the dialog's lifetime. It picks the widgets in init(), the drawing in
     * renderContent() and the record built in finish().
     */
    private final Kind kind;
    /**
     * Holds either the id of the record being edited or a fresh Ids.random() value. Saving an edit
     * therefore yields a record with the same id, which lets the caller replace the old entry.
     */
    private final String id;
    /**
     * Receives the finished task or reward only after finish() has switched back to the parent
     * screen. It is never called when the dialog is cancelled or the input is incomplete.
     */
    private final Consumer<Object> onDone;

    /**
     * The item a task targets or a reward gives. For item rewards the stack size is kept in count
     * rather than here, and finish() applies it again.
     */
    private ItemStack item = ItemStack.EMPTY;
    /**
     * Tag id for the item, fluid and chemical kinds; empty means no tag. Picking a new item, fluid
     * or chemical resets it to empty.
     */
    private String tag = "";
    /**
     * Shared target whose meaning depends on kind: entity, block, structure, biome, dimension,
     * advancement, NPC, sound, effect, fluid, chemical, treasure, event, species or Pokemon
     * filter. Empty means nothing chosen.
     */
    private String target = "";
    /**
     * Kept as text so widgets can edit it directly. Depending on kind it is a count, level, day,
     * distance, SU, claim count or an amount with a unit suffix. It is only parsed in finish() and
     * for the live previews.
     */
    private String count = "1";
    /**
     * Second text slot: a mode or action name (travel, scan, energy, Pokemon), a stage name, a
     * command, an RPM value or the start clock time.
     */
    private String text = "";
    /**
     * Third text slot: usually a number of seconds or minutes, but also the day-time end clock, a
     * command description or the force-load count.
     */
    private String text2 = "";
    /**
     * Single boolean whose meaning depends on kind, such as consume, playtime, shiny, natural,
     * levels, crate, stop, in-a-row or hide-particles. countToggle and every kind-specific toggle
     * flip this same field.
     */
    private boolean flag;
    /** Targeted blocks for MineTask / PlaceTask. */
    private final List<String> blocks = new ArrayList<>();
    /**
     * When true, the block list is hidden and finish() saves an empty list even if blocks had been
     * chosen, so the chosen blocks are kept only while editing.
     */
    private boolean anyBlock;
    /** First visible row of the targeted-block list. */
    private int blockScroll;
    /** Advanced item matching for TASK_ITEM. */
    private ItemConditions conditions = ItemConditions.NONE;

    /**
     * The title key comes from the kind name, for example "velvevo.dialog.task_item" for TASK_ITEM.
     * The panel is 320 x 214.
     */
    public EntryDialog(Screen parent, Kind kind, Object existing, Consumer<Object> onDone) {
        // Locale.ROOT makes the lower-casing independent of the player's locale, so keys such as
        // task_item keep plain ASCII letters.
        super(Component.translatable("velvevo.dialog." + kind.name().toLowerCase(java.util.Locale.ROOT)), parent, 320, 214);
        this.kind = kind;
        this.onDone = onDone;

        // Stays null for a new entry and for any object without a case below, so the last line of
        // the constructor draws a random id.
        String existingId = null;
        // Copies a known task or reward into the shared fields that its kind's widgets read. The
        // kind argument is not compared with the object's type, so the caller must pass a matching
        // pair for the values to show up.
        switch (existing) {
            case ItemTask t -> {
                existingId = t.id();
                // copy() means changes made in the dialog never touch the stack held by the
                // existing task.
                item = t.item().copy();
                tag = t.tag();
                count = String.valueOf(t.count());
                flag = t.consume();
                conditions = t.conditions();
            }
            case CraftTask t -> {
                existingId = t.id();
                item = t.item().copy();
                tag = t.tag();
                count = String.valueOf(t.count());
            }
            case KillTask t -> {
                existingId = t.id();
                // The id is stored through toString() in namespace:path form, which
                // ResourceLocation.tryParse turns back into an id in finish().
                target = t.entity().toString();
                count = String.valueOf(t.count());
            }
            case MineTask t -> {
                existingId = t.id();
                // Copies the block ids into this dialog's own list, so adding or removing rows
                // here leaves the task's list unchanged.
                blocks.addAll(t.blocks());
                anyBlock = t.anyBlock();
                count = String.valueOf(t.count());
            }
            case SoundTask t -> {
                existingId = t.id();
                target = t.sound();
                count = String.valueOf(t.count());
            }
            case PlaceTask t -> {
                existingId = t.id();
                blocks.addAll(t.blocks());
                anyBlock = t.anyBlock();
                count = String.valueOf(t.count());
            }
            case StructureTask t -> {
                existingId = t.id();
                target = t.structure();
            }
            case BiomeTask t -> {
                existingId = t.id();
                target = t.biome();
            }
            case AdvancementTask t -> {
                existingId = t.id();
                target = t.advancement().toString();
            }
            case DimensionTask t -> {
                existingId = t.id();
                target = t.dimension().toString();
            }
            case GameDayTask t -> {
                existingId = t.id();
                count = String.valueOf(t.day());
                flag = t.playtime();
            }
            case DayTimeTask t -> {
                existingId = t.id();
                // The stored start and end values are turned into clock text for the two time
                // fields. finish() converts them back with DayTimeTask.ticks.
                text = DayTimeTask.clock(t.from());
                text2 = DayTimeTask.clock(t.to());
            }
            case TalkTask t -> {
                existingId = t.id();
                target = t.npc();
            }
            case StageTask t -> {
                existingId = t.id();
                text = t.stage();
            }
            case PokemonTask t -> {
                existingId = t.id();
                // text holds the action name that the action buttons highlight, and target holds
                // the filter; an empty filter means any Pokemon.
                text = t.action();
                target = t.filter();
                count = String.valueOf(t.count());
                flag = t.shiny();
            }
            case EnergyTask t -> {
                existingId = t.id();
                text = t.mode();
                count = String.valueOf(t.amount());
                // The seconds value only has a field in rate mode, but it is loaded in every mode
                // so switching modes keeps it.
                text2 = String.valueOf(t.seconds());
                flag = t.consume();
            }
            case ScanTask t -> {
                existingId = t.id();
                text = t.kind();
                target = t.what();
                count = String.valueOf(t.count());
                text2 = String.valueOf(t.seconds());
                // For scans, text is the mode ("entity" or "block"), text2 the seconds and flag
                // the natural option.
                flag = t.natural();
            }
            case UseItemTask t -> {
                existingId = t.id();
                item = t.item().copy();
                tag = t.tag();
                count = String.valueOf(t.count());
            }
            case StressTask t -> {
                existingId = t.id();
                // Stress tasks spread over three fields: SU in count, RPM in text and seconds in
                // text2.
                count = String.valueOf(t.su());
                text = String.valueOf(t.rpm());
                text2 = String.valueOf(t.seconds());
                flag = t.consume();
            }
            case TravelTask t -> {
                existingId = t.id();
                text = t.mode();
                count = String.valueOf(t.distance());
            }
            case EffectTask t -> {
                existingId = t.id();
                target = t.effect();
                count = String.valueOf(t.level());
                text2 = String.valueOf(t.seconds());
                flag = t.inRow();
            }
            case TokenReward r -> {
                existingId = r.id();
                count = String.valueOf(r.amount());
            }
            case EffectReward r -> {
                existingId = r.id();
                target = r.effect();
                count = String.valueOf(r.level());
                text2 = String.valueOf(r.seconds());
                flag = r.hideParticles();
            }
            case FluidTask t -> {
                existingId = t.id();
                target = t.fluid();
                tag = t.tag();
                count = String.valueOf(t.amount());
                flag = t.consume();
            }
            case ChemicalTask t -> {
                existingId = t.id();
                target = t.chemical();
                tag = t.tag();
                count = String.valueOf(t.amount());
                flag = t.consume();
            }
            case FluidReward r -> {
                existingId = r.id();
                target = r.fluid();
                count = String.valueOf(r.amount());
            }
            case ChemicalReward r -> {
                existingId = r.id();
                target = r.chemical();
                count = String.valueOf(r.amount());
            }
            case EnergyReward r -> {
                existingId = r.id();
                count = String.valueOf(r.amount());
            }
            case XpLevelTask t -> {
                existingId = t.id();
                count = String.valueOf(t.level());
            }
            case ItemReward r -> {
                existingId = r.id();
                // The reward stack size moves into count and the item is reduced to one, so the
                // count field controls quantity. finish() restores it with copyWithCount.
                item = r.item().copyWithCount(1);
                count = String.valueOf(r.item().getCount());
            }
            case TreasureReward r -> {
                existingId = r.id();
                target = r.treasure();
                count = String.valueOf(r.rolls());
                flag = r.crate();
            }
            case XpReward r -> {
                existingId = r.id();
                count = String.valueOf(r.amount());
                flag = r.levels();
            }
            case CommandReward r -> {
                existingId = r.id();
                text = r.command();
                text2 = r.description();
            }
            case CobblemonReward r -> {
                existingId = r.id();
                target = r.species();
                count = String.valueOf(r.level());
                flag = r.shiny();
            }
            case StressReward r -> {
                existingId = r.id();
                count = String.valueOf(r.su());
                // Stored as seconds but edited as whole minutes. Integer division drops the
                // remainder, so 150 seconds shows as 2 minutes and saves back as 120.
                text2 = String.valueOf(r.seconds() / 60);
            }
            case TerritoryReward r -> {
                existingId = r.id();
                count = String.valueOf(r.claims());
                text2 = String.valueOf(r.forceLoads());
            }
            case EventReward r -> {
                existingId = r.id();
                target = r.event();
                flag = r.stop();
            }
            case StageReward r -> {
                existingId = r.id();
                text = r.stage();
            }
            // New entries (null) and any object without a case get per-kind defaults. Kinds not
            // listed keep the field initialisers: count "1", empty text and text2, and flag false.
            case null, default -> {
                if (kind == Kind.REWARD_XP) count = "100";
                if (kind == Kind.REWARD_TOKEN) count = "10";
                if (kind == Kind.REWARD_TREASURE) flag = true;
                if (kind == Kind.TASK_XP) count = "10";
                if (kind == Kind.TASK_GAME_DAY) count = "10";
                if (kind == Kind.TASK_POKEMON) text = "catch";
                // Stress task defaults: 256 SU, RPM 0, 60 seconds, consume on.
                if (kind == Kind.TASK_STRESS) { count = "256"; text = "0"; text2 = "60"; flag = true; }
                if (kind == Kind.REWARD_STRESS) { count = "256"; text2 = "10"; }
                // Scan defaults to entity mode, 2 seconds and natural on. This matches the value
                // finish() uses when the seconds field is blank.
                if (kind == Kind.TASK_SCAN) { text = "entity"; text2 = "2"; flag = true; }
                if (kind == Kind.TASK_TRAVEL) { text = "any"; count = "1000"; }
                if (kind == Kind.REWARD_COBBLEMON) count = "5";
                // The energy amount uses the suffix form that the energy filter in init() accepts
                // and EnergyFormat.parse reads; the preview then shows the parsed FE value.
                if (kind == Kind.TASK_ENERGY) { text = "total"; flag = true; count = "100k"; text2 = "10"; }
                if (kind == Kind.REWARD_ENERGY) count = "100k";
                // The B suffix passes the port amount filter in init(), and PortFormat.parse
                // converts it. The preview beside the field shows the resulting mB value.
                if (kind == Kind.TASK_FLUID || kind == Kind.TASK_CHEMICAL) { count = "10B"; flag = true; }
                if (kind == Kind.REWARD_FLUID || kind == Kind.REWARD_CHEMICAL) count = "5B";
                if (kind == Kind.TASK_EFFECT) { count = "1"; text2 = "1"; }
                if (kind == Kind.REWARD_EFFECT) { count = "1"; text2 = "60"; }
                if (kind == Kind.REWARD_TERRITORY) { count = "5"; text2 = "0"; }
                // The default range runs from 18:00 to 06:00, the same values as the night preset
                // in DAY_PRESETS, so the end is earlier than the start.
                if (kind == Kind.TASK_DAY_TIME) { text = "18:00"; text2 = "06:00"; }
            }
        }
        // A record being edited keeps its id; anything else gets a new random one.
        this.id = existingId != null ? existingId : Ids.random();
    }

    /**
     * Kinds that use the shared count field at the bottom right of the panel. Other kinds edit
     * count through their own widgets or ignore it. countToggle and the count label also depend on
     * this to lay out that row.
     */
    private boolean needsCount() {
        return switch (kind) {
            case TASK_ITEM, TASK_CRAFT, TASK_KILL, TASK_MINE, TASK_PLACE, TASK_TRAVEL, TASK_USE_ITEM, TASK_SCAN, TASK_XP,
                 TASK_GAME_DAY, TASK_POKEMON, TASK_SOUND,
                 REWARD_ITEM, REWARD_TREASURE, REWARD_XP, REWARD_COBBLEMON, REWARD_TOKEN -> true;
            default -> false;
        };
    }

    /** Special labels for the count row. */
    private Component countLabel() {
        // TASK_POKEMON depends on text, so the label reads "level" once the action buttons switch
        // to the level action.
        return Component.translatable(switch (kind) {
            case TASK_TRAVEL -> "velvevo.dialog.distance";
            case TASK_XP, REWARD_COBBLEMON -> "velvevo.dialog.level";
            case TASK_GAME_DAY -> "velvevo.dialog.day";
            case TASK_POKEMON -> "level".equals(text) ? "velvevo.dialog.level" : "velvevo.dialog.count";
            case REWARD_TREASURE -> "velvevo.dialog.rolls";
            case REWARD_XP, REWARD_TOKEN -> "velvevo.dialog.amount";
            default -> "velvevo.dialog.count";
        });
    }

    @Override
    protected void init() {
        // Runs again on every rebuildWidgets() call, so each widget is re-created from the current
        // field values and typed text survives a rebuild.
        super.init();
        // The content area is inset 12 pixels from each side of the panel; with the 320-pixel
        // panel this makes w = 296.
        int x = px + 12;
        int w = pw - 24;

        if (needsCount()) {
            Fields.Text c = new Fields.Text(font, x + w - 80, py + 140, 80, 18, count, 9);
            // Only an empty string or plain digits pass, so signs, spaces and decimals never reach
            // countValue. Empty text falls back there to the kind's default.
            c.setFilter(s -> s.isEmpty() || s.matches("\\d+"));
            c.setResponder(s -> count = s);
            addRenderableWidget(c);
        }
        if (kind == Kind.REWARD_COMMAND || kind == Kind.REWARD_STAGE || kind == Kind.TASK_STAGE) {
            // The command field spans the full width. The stage field leaves 96 pixels on the
            // right for the choose-stage button that renderContent draws at x + w - 90.
            int tw = kind == Kind.REWARD_COMMAND ? w : w - 96;
            Fields.Text t = new Fields.Text(font, x, py + 44, tw, 20, text, 1024)
                .hint(Component.translatable(kind == Kind.REWARD_COMMAND ? "velvevo.dialog.command_hint" : "velvevo.dialog.stage_hint"));
            t.setResponder(s -> text = s);
            addRenderableWidget(t);
            setInitialFocus(t);
        }
        if (kind == Kind.TASK_DAY_TIME) {
            // Both time fields store raw text with no filter. Only DayTimeTask.ticks in finish()
            // validates them, and a bad value in either field gives the bad-time error.
            addRenderableWidget(timeField(x, py + 44, 80, text, "06:00", s -> text = s));
            addRenderableWidget(timeField(x + 110, py + 44, 80, text2, "18:00", s -> text2 = s));
        }
        if (kind == Kind.TASK_EFFECT || kind == Kind.REWARD_EFFECT) {
            Fields.Text lvl = new Fields.Text(font, x, py + 86, 60, 18, count, 3);
            // [0-9]* also accepts empty text, which parseInt in finish() replaces with level 1;
            // the seconds field below behaves the same way with its own fallback.
            lvl.setFilter(s -> s.matches("[0-9]*"));
            lvl.setResponder(s -> count = s);
            addRenderableWidget(lvl);
            Fields.Text sec = new Fields.Text(font, x + 80, py + 86, 80, 18, text2, 5);
            sec.setFilter(s -> s.matches("[0-9]*"));
            sec.setResponder(s -> text2 = s);
            addRenderableWidget(sec);
        }
        if (portKind()) {
            // Task variants have a tag row above the amount, so their field sits at py + 124. This
            // is 12 pixels below the amount label that renderContent moves to py + 112. Rewards
            // use py + 86, under the label at py + 74.
            boolean task = kind == Kind.TASK_FLUID || kind == Kind.TASK_CHEMICAL;
            Fields.Text amount = new Fields.Text(font, x, task ? py + 124 : py + 86, 140, 18, count, 16)
                .hint(Component.translatable("velvevo.dialog.port_amount_hint"));
            // Accepts digits with dots or commas and an optional suffix: b or mb in any case, or
            // k, K or M; for example "2.5B" and "500mB" pass. The value itself comes from
            // PortFormat.parse, and the preview shows a red "?" while it is not positive.
            amount.setFilter(s -> s.matches("[0-9.,]*([mM]?[bB]|[kKM])?"));
            amount.setResponder(s -> count = s);
            addRenderableWidget(amount);
        }
        if (kind == Kind.TASK_ENERGY || kind == Kind.REWARD_ENERGY) {
            // The energy task puts its amount below the total/rate buttons. The reward has no mode
            // row and places it at py + 44.
            int fy = kind == Kind.TASK_ENERGY ? py + 80 : py + 44;
            Fields.Text amount = new Fields.Text(font, x, fy, 140, 18, count, 16)
                .hint(Component.translatable("velvevo.dialog.energy_hint"));
            amount.setFilter(s -> s.matches("[0-9.,]*[kKmMgGtT]?"));
            amount.setResponder(s -> count = s);
            addRenderableWidget(amount);
            // The seconds field exists only in rate mode. The mode buttons call rebuildWidgets(),
            // so this check runs again and the field appears or disappears when the mode changes.
            if (kind == Kind.TASK_ENERGY && "rate".equals(text)) {
                Fields.Text sec = new Fields.Text(font, x + 160, fy, 70, 18, text2, 6);
                sec.setFilter(s -> s.matches("[0-9]*"));
                sec.setResponder(s -> text2 = s);
                addRenderableWidget(sec);
            }
        }
        if (kind == Kind.TASK_SCAN) {
            // Scan seconds go into text2. finish() treats blank as 2 and clamps other values to
            // 1..30.
            Fields.Text sec = new Fields.Text(font, x + 130, py + 96, 50, 18, text2, 2);
            sec.setFilter(s -> s.matches("[0-9]*"));
            sec.setResponder(s -> text2 = s);
            addRenderableWidget(sec);
        }
        // The stress reward edits SU in count and a duration in whole minutes in text2, which
        // finish() multiplies by 60.
        if (kind == Kind.REWARD_STRESS) {
            Fields.Text su = new Fields.Text(font, x, py + 44, 100, 18, count, 9);
            su.setFilter(s -> s.matches("[0-9]*"));
            su.setResponder(s -> count = s);
            addRenderableWidget(su);
            Fields.Text min = new Fields.Text(font, x + 120, py + 44, 80, 18, text2, 6);
            min.setFilter(s -> s.matches("[0-9]*"));
            min.setResponder(s -> text2 = s);
            addRenderableWidget(min);
        }
        if (kind == Kind.TASK_STRESS) {
            Fields.Text su = new Fields.Text(font, x, py + 44, 90, 18, count, 9);
            su.setFilter(s -> s.matches("[0-9]*"));
            su.setResponder(s -> count = s);
            addRenderableWidget(su);
            // RPM is kept in text; finish() caps it at 256 and treats blank as 0.
            Fields.Text rpm = new Fields.Text(font, x + 100, py + 44, 70, 18, text, 3);
            rpm.setFilter(s -> s.matches("[0-9]*"));
            rpm.setResponder(s -> text = s);
            addRenderableWidget(rpm);
            Fields.Text sec = new Fields.Text(font, x + 180, py + 44, 80, 18, text2, 6);
            sec.setFilter(s -> s.matches("[0-9]*"));
            sec.setResponder(s -> text2 = s);
            addRenderableWidget(sec);
        }
        if (kind == Kind.REWARD_TERRITORY) {
            // Claims go into count and force-loads into text2; finish() needs at least one of them
            // to be positive.
            Fields.Text c = new Fields.Text(font, x, py + 44, 100, 18, count, 6);
            c.setFilter(s -> s.matches("[0-9]*"));
            c.setResponder(s -> count = s);
            addRenderableWidget(c);
            Fields.Text fl = new Fields.Text(font, x + 150, py + 44, 100, 18, text2, 6);
            fl.setFilter(s -> s.matches("[0-9]*"));
            fl.setResponder(s -> text2 = s);
            addRenderableWidget(fl);
        }
        if (kind == Kind.REWARD_COMMAND) {
            // Optional description stored in text2. Only the command text itself is required when
            // saving.
            Fields.Text d = new Fields.Text(font, x, py + 84, w, 20, text2, 256)
                .hint(Component.translatable("velvevo.dialog.command_desc"));
            d.setResponder(s -> text2 = s);
            addRenderableWidget(d);
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        int w = pw - 24;
        Component choose = Component.translatable("velvevo.dialog.choose");
        switch (kind) {
            case TASK_ITEM, TASK_CRAFT, TASK_USE_ITEM, REWARD_ITEM -> {
                label(g, Component.translatable("velvevo.dialog.item"), x, py + 32);
                selectBox(g, x, py + 44, w, item, item.isEmpty() ? choose : item.getHoverName(), mx, my,
                    () -> Pickers.items(this, s -> {
                        // A newly picked item is reduced to one and clears the tag, so a tag
                        // chosen for the previous item never carries over.
                        item = s.copyWithCount(1);
                        tag = "";
                    }));
                if (kind != Kind.REWARD_ITEM) {
                    label(g, Component.translatable("velvevo.dialog.tag"), x, py + 74);
                    // The tag box cycles the tag's member items in its slot.
                    ItemStack tagIcon = tag.isEmpty() ? ItemStack.EMPTY : ClientText.cycleTag(tag, item);
                    selectBox(g, x, py + 86, w - 26, tagIcon,
                        tag.isEmpty() ? Component.translatable("velvevo.dialog.no_tag") : ClientText.tagName("item", tag),
                        mx, my, () -> Pickers.itemTags(this, item, t -> tag = t));
                    // Reset sits beside the box.
                    iconButton(g, x + w - 22, py + 86, 22, 22, Icon.CROSS, Component.empty(), mx, my,
                        Ui.Style.NEUTRAL, Ui.TEXT_DIM, () -> tag = "");
                    // The tooltip area matches the tag box's 22-pixel height and stops short of
                    // the reset button's column.
                    if (mx >= x && mx < x + w - 26 && my >= py + 86 && my < py + 108) {
                        tooltip(Component.translatable("velvevo.dialog.tag_hint"));
                    }
                }
                if (kind == Kind.TASK_ITEM || kind == Kind.REWARD_ITEM) {
                    // The item task has the tag row, so its options button sits below it at py +
                    // 114. The item reward has no tag row and uses py + 74.
                    optionsButton(g, x, kind == Kind.TASK_ITEM ? py + 114 : py + 74, w, mx, my);
                }
                if (kind == Kind.TASK_USE_ITEM) {
                    int hy = py + 114;
                    for (var line : font.split(Component.translatable("velvevo.dialog.use_item_hint"), w)) {
                        g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
                        hy += 10;
                    }
                }
            }
            case TASK_KILL -> {
                label(g, Component.translatable("velvevo.dialog.entity"), x, py + 32);
                // tryParse yields null for text that is not a valid id, so a bad or missing target
                // shows the choose prompt instead of failing. has also requires non-empty text.
                ResourceLocation t = ResourceLocation.tryParse(target);
                boolean has = t != null && !target.isEmpty();
                selectBox(g, x, py + 44, w, has ? ClientText.entityName(t) : choose, has, mx, my,
                    () -> Pickers.entities(this, r -> target = r.toString()),
                    () -> EntityIcon.render(g, t, x + 12, py + 55, 18, 0f));
            }
            case TASK_MINE, TASK_PLACE -> {
                label(g, Component.translatable("velvevo.dialog.blocks"), x, py + 32);
                toggle(g, x, py + 46, anyBlock, Component.translatable("velvevo.dialog.any_block"), mx, my,
                    () -> anyBlock = !anyBlock);
                if (anyBlock) {
                    int hy = py + 68;
                    for (var line : font.split(Component.translatable("velvevo.dialog.any_block_hint"), w)) {
                        g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
                        hy += 10;
                    }
                    // break leaves the switch early, so with anyBlock on neither the add button
                    // nor the list is drawn; the code after the switch still runs.
                    break;
                }
                Component add = Component.translatable("velvevo.dialog.add_block");
                int aw = font.width(add) + 26;
                iconButton(g, x + w - aw, py + 43, aw, 16, Icon.PLUS, add, mx, my,
                    Ui.Style.SUCCESS, Ui.GREEN, () -> Pickers.blocks(this, b -> {
                        // Duplicates are skipped, so each block id appears at most once in the
                        // list.
                        if (!blocks.contains(b)) blocks.add(b);
                    }));
                int listTop = py + 64;
                int rows = 4;
                int rowH = 18;
                Ui.inset(g, x, listTop, w, rows * rowH + 2);
                // The scroll is clamped every frame because removing rows or wheel input can push
                // it past the end. With 6 blocks and 4 rows the maximum is 2; with 3 blocks it is
                // 0.
                blockScroll = Math.max(0, Math.min(blockScroll, Math.max(0, blocks.size() - rows)));
                if (blocks.isEmpty()) {
                    g.drawString(font, Component.translatable("velvevo.dialog.no_blocks"), x + 8, listTop + 8, Ui.TEXT_MUTED, false);
                }
                for (int i = 0; i < rows && i + blockScroll < blocks.size(); i++) {
                    String b = blocks.get(i + blockScroll);
                    int ry = listTop + 1 + i * rowH;
                    Ui.fill(g, x + 1, ry, w - 2, rowH - 1, Ui.ROW);
                    Ui.item(g, ClientText.blockIcon(b), x + 12, ry + 8, 12f);
                    g.drawString(font, Ui.ellipsize(font, ClientText.blockName(b).getString(), w - 56), x + 24, ry + 5,
                        Ui.TEXT, false);
                    // The remove lambda runs later and needs an effectively final value, so the
                    // index is copied here. Because idx is an int, blocks.remove removes by
                    // position, not by value.
                    int idx = i + blockScroll;
                    iconButton(g, x + w - 20, ry + 1, 16, 15, Icon.CROSS, Component.empty(), mx, my,
                        Ui.Style.DANGER, Ui.RED, () -> blocks.remove(idx));
                }
                if (blocks.size() > rows) {
                    // The scrollbar only appears once there are more blocks than the four visible
                    // rows.
                    Ui.scrollbar(g, x + w - 3, listTop, rows * rowH + 2, blockScroll, blocks.size() - rows, rows, blocks.size());
                }
            }
            case TASK_TRAVEL -> {
                label(g, Component.translatable("velvevo.dialog.travel_mode"), x, py + 32);
                List<String> modes = TravelTask.MODES;
                List<Component> labels = modes.stream().<Component>map(m -> Component.translatable("velvevo.travel." + m)).toList();
                // indexOf returns -1 for an unknown mode, and Math.max turns that into 0, so an
                // unknown text is displayed as the first mode.
                int sel = Math.max(0, modes.indexOf(text));
                Ui.item(g, new ItemStack(ClientText.travelIcon(modes.get(sel))), x + 9, py + 53, 14f);
                dropdown(g, x + 22, py + 44, w - 22, 18, labels.get(sel), labels, sel, mx, my, i -> text = modes.get(i));
                int hy = py + 72;
                for (var line : font.split(Component.translatable("velvevo.travel." + modes.get(sel) + ".hint"), w)) {
                    g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
                    hy += 10;
                }
            }
            case TASK_SCAN -> {
                // Any text other than "block" is treated as entity mode.
                boolean block = "block".equals(text);
                int bw = (w - 4) / 2;
                button(g, x, py + 30, bw, 16, Component.translatable("velvevo.dialog.scan_mob"), mx, my,
                    block ? Ui.Style.NEUTRAL : Ui.Style.PRIMARY, () -> { if (!"entity".equals(text)) target = ""; text = "entity"; });
                button(g, x + bw + 4, py + 30, bw, 16, Component.translatable("velvevo.dialog.scan_block"), mx, my,
                    block ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL, () -> { if (!"block".equals(text)) target = ""; text = "block"; });
                if (block) {
                    selectBox(g, x, py + 54, w, target.isEmpty() ? ItemStack.EMPTY : ClientText.blockIcon(target),
                        target.isEmpty() ? choose : ClientText.blockName(target), mx, my,
                        () -> Pickers.blocks(this, b -> target = b));
                } else {
                    ResourceLocation t = ResourceLocation.tryParse(target);
                    boolean has = t != null && !target.isEmpty();
                    selectBox(g, x, py + 54, w, has ? ClientText.entityName(t) : choose, has, mx, my,
                        () -> Pickers.entities(this, r -> target = r.toString()),
                        () -> EntityIcon.render(g, t, x + 12, py + 65, 18, 0f));
                }
                label(g, Component.translatable("velvevo.dialog.scan_seconds"), x, py + 101);
                toggle(g, x, py + 120, flag,
                    Component.translatable(block ? "velvevo.dialog.scan_natural_block" : "velvevo.dialog.scan_natural_mob"),
                    mx, my, () -> flag = !flag);
            }
            case TASK_STRUCTURE -> {
                label(g, Component.translatable("velvevo.dialog.structure"), x, py + 32);
                selectBox(g, x, py + 44, w, target.isEmpty() ? ItemStack.EMPTY : new ItemStack(Items.FILLED_MAP),
                    target.isEmpty() ? choose : ClientText.structureName(target), mx, my,
                    () -> Pickers.structures(this, s -> target = s));
            }
            case TASK_BIOME -> {
                label(g, Component.translatable("velvevo.dialog.biome"), x, py + 32);
                selectBox(g, x, py + 44, w, target.isEmpty() ? ItemStack.EMPTY : new ItemStack(Items.COMPASS),
                    target.isEmpty() ? choose : ClientText.biomeName(target), mx, my,
                    () -> Pickers.biomes(this, s -> target = s));
            }
            case TASK_DIMENSION -> {
                label(g, Component.translatable("velvevo.dialog.dimension"), x, py + 32);
                ResourceLocation t = ResourceLocation.tryParse(target);
                boolean has = t != null && !target.isEmpty();
                // A throwaway DimensionTask with an empty id is built only so ClientText.taskIcon
                // can pick the icon for this dimension.
                selectBox(g, x, py + 44, w, has ? ClientText.taskIcon(new DimensionTask("", t)) : ItemStack.EMPTY,
                    has ? ClientText.pretty(t) : choose, mx, my,
                    () -> Pickers.dimensions(this, r -> target = r.toString()));
            }
            case TASK_ADVANCEMENT -> {
                label(g, Component.translatable("velvevo.dialog.advancement"), x, py + 32);
                ResourceLocation t = ResourceLocation.tryParse(target);
                boolean has = t != null && !target.isEmpty();
                selectBox(g, x, py + 44, w, has ? ClientText.taskIcon(new AdvancementTask("", t)) : ItemStack.EMPTY,
                    has ? ClientText.advancementName(t) : choose, mx, my,
                    () -> Pickers.advancements(this, r -> target = r.toString()));
            }
            case TASK_XP -> label(g, Component.translatable("velvevo.dialog.xp_hint"), x, py + 36);
            case TASK_GAME_DAY -> {
                label(g, Component.translatable("velvevo.dialog.game_day_hint"), x, py + 36);
                label(g, Component.translatable("velvevo.dialog.game_day_hint2"), x, py + 50);
            }
            case TASK_DAY_TIME -> renderDayTime(g, x, w, mx, my);
            case TASK_STAGE, REWARD_STAGE -> {
                label(g, Component.translatable("velvevo.dialog.stage"), x, py + 32);
                iconButton(g, x + w - 90, py + 44, 90, 20, Icon.SEARCH, Component.translatable("velvevo.dialog.choose_stage"),
                    mx, my, Ui.Style.NEUTRAL, Ui.PURPLE, () -> Pickers.stages(this, s -> {
                        text = s;
                        rebuildWidgets();
                    }));
                if (kind == Kind.TASK_STAGE) {
                    int hy = py + 74;
                    for (var line : font.split(Component.translatable("velvevo.dialog.task_stage_hint"), w)) {
                        g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
                        hy += 10;
                    }
                }
            }
            case TASK_TALK -> {
                label(g, Component.translatable("velvevo.dialog.npc"), x, py + 32);
                // An id that is not in the client's quest book returns null, which shows the
                // choose prompt and no icon.
                NpcDef npc = ClientQuestData.book.npc(target);
                selectBox(g, x, py + 44, w,
                    npc == null ? ItemStack.EMPTY : ClientText.taskIcon(new TalkTask("", target)),
                    npc == null ? choose : Component.literal(npc.name()), mx, my,
                    () -> Pickers.npcs(this, n -> target = n.id()));
            }
            case TASK_POKEMON -> {
                label(g, Component.translatable("velvevo.dialog.pokemon_action"), x, py + 32);
                List<String> actions = PokemonTask.ACTIONS;
                // Splits the row into equal buttons with 2-pixel gaps. For example, w = 296 with 4
                // actions gives (296 - 6) / 4 = 72 pixels each.
                int bw = (w - (actions.size() - 1) * 2) / actions.size();
                for (int i = 0; i < actions.size(); i++) {
                    String a = actions.get(i);
                    button(g, x + i * (bw + 2), py + 44, bw, 16,
                        Component.literal(Ui.ellipsize(font, Component.translatable("velvevo.pokemon.action." + a).getString(), bw - 4)),
                        mx, my, a.equals(text) ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL, () -> {
                            text = a;
                            // Switching to the level action raises a count below 2 to 10, so level
                            // mode does not start at level 1. countValue(1) also covers empty or
                            // unparsable text.
                            if ("level".equals(a) && countValue(1) < 2) count = "10";
                            rebuildWidgets();
                        });
                }
                label(g, Component.translatable("velvevo.dialog.pokemon"), x, py + 68);
                // A throwaway PokemonTask is built only to format the current action and filter
                // for the select box.
                Component what = ClientText.pokemonTarget(new PokemonTask("", text, target, 1, false));
                selectBox(g, x, py + 80, w - 26, ClientText.pokeBall(), what, mx, my,
                    () -> Pickers.pokemon(this, true, s -> target = s));
                // Clearing target means any Pokemon, as the tooltip below shows.
                iconButton(g, x + w - 22, py + 80, 22, 22, Icon.CROSS, Component.empty(), mx, my,
                    Ui.Style.NEUTRAL, Ui.TEXT_DIM, () -> target = "");
                if (mx >= x + w - 22 && mx < x + w && my >= py + 80 && my < py + 102) {
                    tooltip(Component.translatable("velvevo.dialog.pokemon_any"));
                }
                int hy = py + 108;
                for (var line : font.split(Component.translatable("velvevo.pokemon.hint." + text), w)) {
                    g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
                    hy += 10;
                }
            }
            case TASK_ENERGY -> {
                boolean rate = "rate".equals(text);
                label(g, Component.translatable("velvevo.dialog.energy_mode"), x, py + 32);
                String[] modes = {"total", "rate"};
                int bw = (w - 4) / 2;
                for (int i = 0; i < modes.length; i++) {
                    String m = modes[i];
                    button(g, x + i * (bw + 4), py + 44, bw, 16,
                        Component.literal(Ui.ellipsize(font, Component.translatable("velvevo.dialog.energy_" + m).getString(), bw - 6)),
                        mx, my, m.equals(text) ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL, () -> { text = m; rebuildWidgets(); });
                }
                label(g, Component.translatable(rate ? "velvevo.dialog.energy_per_tick" : "velvevo.dialog.energy_amount"), x, py + 68);
                if (rate) label(g, Component.translatable("velvevo.dialog.energy_seconds"), x + 160, py + 68);
                // Parsed every frame for the preview, so the text beside the field follows each
                // keystroke; a result of zero or less shows a red "?".
                long parsed = EnergyFormat.parse(count);
                if (!rate) {
                    // %,d with Locale.ROOT groups digits with commas in every locale; for example,
                    // a parsed 100000 shows as "= 100,000 FE".
                    g.drawString(font, parsed > 0 ? "= " + String.format(java.util.Locale.ROOT, "%,d FE", parsed) : "?",
                        x + 148, py + 85, parsed > 0 ? Ui.TEXT_DIM : Ui.RED, false);
                }
                String hintKey = flag ? "velvevo.dialog.energy_consume_hint" : "velvevo.dialog.energy_pass_hint";
                int hy = py + 106;
                for (var line : font.split(Component.translatable(hintKey), w)) {
                    g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
                    hy += 10;
                }
                toggle(g, x, py + 145, flag, Component.translatable("velvevo.dialog.energy_consume"), mx, my,
                    () -> flag = !flag);
            }
            case TASK_STRESS -> {
                label(g, Component.translatable("velvevo.dialog.stress_su"), x, py + 32);
                label(g, Component.translatable("velvevo.dialog.stress_rpm"), x + 100, py + 32);
                label(g, Component.translatable("velvevo.dialog.stress_seconds"), x + 180, py + 32);
                int hy = py + 74;
                // The same flag switches the hint between the consume and pass texts on the next
                // frame.
                toggle(g, x, py + 70, flag, Component.translatable("velvevo.dialog.stress_consume"), mx, my,
                    () -> flag = !flag);
                hy = py + 90;
                for (var line : font.split(Component.translatable("velvevo.dialog.stress_hint"), w)) {
                    g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
                    hy += 10;
                }
            }
            case TASK_FLUID, TASK_CHEMICAL, REWARD_FLUID, REWARD_CHEMICAL -> {
                // One branch serves four kinds. chem selects chemical pickers and keys, and task
                // adds the tag row and consume toggle.
                boolean chem = kind == Kind.TASK_CHEMICAL || kind == Kind.REWARD_CHEMICAL;
                boolean task = kind == Kind.TASK_FLUID || kind == Kind.TASK_CHEMICAL;
                label(g, Component.translatable(chem ? "velvevo.dialog.chemical" : "velvevo.dialog.fluid"), x, py + 32);
                boolean has = !target.isEmpty();
                selectBox(g, x, py + 44, w,
                    has ? ClientText.portIcon(chem, target) : ItemStack.EMPTY,
                    has ? ClientText.portName(chem, target) : choose, mx, my, () -> {
                        // A new fluid or chemical clears the tag, because finish() saves the tag
                        // in place of the target whenever one is set.
                        if (chem) Pickers.chemicals(this, id -> { target = id; tag = ""; });
                        else Pickers.fluids(this, f -> { target = BuiltInRegistries.FLUID.getKey(f).toString(); tag = ""; });
                    });
                int ay = py + 74;
                if (task) {
                    label(g, Component.translatable("velvevo.dialog.tag"), x, py + 74);
                    selectBox(g, x, py + 84, w - 26, ItemStack.EMPTY,
                        tag.isEmpty() ? Component.translatable(chem ? "velvevo.dialog.no_tag_chemical" : "velvevo.dialog.no_tag_fluid")
                            : Component.literal("#" + tag), mx, my, () -> {
                                if (chem) Pickers.chemicalTags(this, t -> tag = t);
                                else Pickers.fluidTags(this, t -> tag = t);
                            });
                    iconButton(g, x + w - 22, py + 84, 22, 22, Icon.CROSS, Component.empty(), mx, my,
                        Ui.Style.NEUTRAL, Ui.TEXT_DIM, () -> tag = "");
                    if (mx >= x && mx < x + w - 26 && my >= py + 84 && my < py + 106) {
                        tooltip(Component.translatable("velvevo.dialog.port_tag_hint"));
                    }
                    // With the tag row present, the amount label moves down to py + 112 to match
                    // the amount field that init() placed at py + 124.
                    ay = py + 112;
                }
                label(g, Component.translatable("velvevo.dialog.port_amount"), x, ay);
                long parsed = PortFormat.parse(count);
                g.drawString(font, parsed > 0 ? "= " + String.format(java.util.Locale.ROOT, "%,d mB", parsed) : "?",
                    x + 148, ay + 17, parsed > 0 ? Ui.TEXT_DIM : Ui.RED, false);
                if (task) {
                    toggle(g, x, py + 150, flag, Component.translatable("velvevo.dialog.port_consume"), mx, my,
                        () -> flag = !flag);
                    if (mx >= x && mx < x + w && my >= py + 148 && my < py + 164) {
                        // k() joins the prefix for the port type to the shared suffix, so the
                        // tooltip switches between consume and pass wording with the flag.
                        tooltip(Component.translatable(flag ? k(chem, "consume_hint") : k(chem, "pass_hint")));
                    }
                } else {
                    int hy = py + 112;
                    for (var line : font.split(Component.translatable(k(chem, "reward_hint")), w)) {
                        g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
                        hy += 10;
                    }
                }
            }
            case TASK_EFFECT, REWARD_EFFECT -> {
                boolean task = kind == Kind.TASK_EFFECT;
                label(g, Component.translatable("velvevo.dialog.effect"), x, py + 32);
                boolean has = !target.isEmpty();
                selectBox(g, x, py + 44, w, has ? ClientText.effectIcon(target) : ItemStack.EMPTY,
                    has ? ClientText.effectName(target, 1) : choose, mx, my,
                    () -> Pickers.effects(this, r -> target = r.toString()));
                label(g, Component.translatable(task ? "velvevo.dialog.effect_min_level" : "velvevo.dialog.effect_level"), x, py + 74);
                label(g, Component.translatable(task ? "velvevo.dialog.effect_seconds" : "velvevo.dialog.effect_duration"), x + 80, py + 74);
                // Parses the raw fields with the same fallbacks finish() uses, so the preview
                // matches what will be saved before clamping.
                int lvl = parseInt(count, 1);
                int sec = parseInt(text2, task ? 1 : 60);
                // For tasks, 1 second or less gives the plain effect text; otherwise flag picks
                // in-a-row or total wording. For rewards, 0 seconds or less means permanent. For
                // example, a task at level 2 for 30 seconds with flag on uses
                // velvevo.task.effect_row.
                Component preview = !has ? Component.empty() : task
                    ? (sec <= 1 ? Component.translatable("velvevo.task.effect", ClientText.effectName(target, lvl))
                        : Component.translatable(flag ? "velvevo.task.effect_row" : "velvevo.task.effect_time",
                            ClientText.effectName(target, lvl), ClientText.seconds(sec)))
                    : (sec <= 0 ? Component.translatable("velvevo.reward.effect_permanent", ClientText.effectName(target, lvl))
                        : Component.translatable("velvevo.reward.effect", ClientText.effectName(target, lvl), ClientText.seconds(sec)));
                // The preview starts at x + 170, just right of the seconds field, which ends at x
                // + 160, and is cut to the remaining width.
                g.drawString(font, Ui.ellipsize(font, preview.getString(), w - 170), x + 170, py + 91, Ui.TEXT_DIM, false);
                if (task) {
                    toggle(g, x, py + 116, flag, Component.translatable("velvevo.dialog.effect_in_row"), mx, my,
                        () -> flag = !flag);
                    int hy = py + 136;
                    for (var line : font.split(Component.translatable(
                        flag ? "velvevo.dialog.effect_row_hint" : "velvevo.dialog.effect_hint"), w)) {
                        g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
                        hy += 10;
                    }
                } else {
                    toggle(g, x, py + 116, flag, Component.translatable("velvevo.dialog.effect_hide_particles"), mx, my,
                        () -> flag = !flag);
                    int hy = py + 136;
                    for (var line : font.split(Component.translatable("velvevo.dialog.effect_reward_hint"), w)) {
                        g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
                        hy += 10;
                    }
                }
            }
            case TASK_SOUND -> {
                label(g, Component.translatable("velvevo.dialog.sound"), x, py + 32);
                boolean has = !target.isEmpty();
                selectBox(g, x, py + 44, w - 26, new ItemStack(Items.NOTE_BLOCK),
                    has ? SoundPickerScreen.label(target) : choose, mx, my,
                    () -> minecraft.setScreen(new SoundPickerScreen(this, target,
                        SoundPickerScreen.DEFAULT_SUGGESTIONS, id -> target = id)));
                if (has) {
                    // Plays a sample of the chosen sound.
                    iconButton(g, x + w - 22, py + 44, 22, 22, Icon.PLAY, Component.empty(), mx, my,
                        Ui.Style.SUCCESS, Ui.GREEN, () -> ClientText.playSample(target));
                    if (mx >= x + w - 22 && mx < x + w && my >= py + 44 && my < py + 66) {
                        tooltip(Component.translatable("velvevo.task.sound_sample"));
                    }
                }
                int hy = py + 74;
                for (var line : font.split(Component.translatable("velvevo.dialog.sound_hint"), w)) {
                    g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
                    hy += 10;
                }
            }
            case REWARD_TREASURE -> {
                label(g, Component.translatable("velvevo.dialog.treasure"), x, py + 32);
                // An unknown treasure id returns null, which shows the choose prompt and no entry
                // strip.
                Treasure t = ClientQuestData.book.treasure(target);
                selectBox(g, x, py + 44, w, t == null ? ItemStack.EMPTY : t.displayIcon(),
                    t == null ? choose : Component.literal(t.name()), mx, my,
                    () -> Pickers.treasures(this, tr -> target = tr.id()));
                iconButton(g, x, py + 72, w, 18, Icon.GEAR, Component.translatable("velvevo.dialog.manage_treasures"),
                    mx, my, Ui.Style.NEBULA, Ui.PURPLE, () -> minecraft.setScreen(new TreasureScreen(this)));
                if (t != null) {
                    int ix = x;
                    for (var e : t.entries()) {
                        // Drawing stops when the next 18-pixel slot would pass the right edge.
                        // With w = 296 at most 16 slots fit, so further entries are not drawn.
                        if (ix + 18 > x + w) break;
                        Ui.slot(g, ix, py + 96);
                        g.renderItem(e.item(), ix + 1, py + 97);
                        if (mx >= ix && mx < ix + 18 && my >= py + 96 && my < py + 114) {
                            // Each slot's tooltip adds the entry's percentage from t.percent to
                            // one decimal place; Locale.ROOT keeps the dot separator.
                            tooltip(e.item().getHoverName().copy().append(
                                String.format(java.util.Locale.ROOT, "  %.1f%%", t.percent(e))));
                        }
                        ix += 18;
                    }
                }
            }
            case REWARD_COMMAND -> {
                label(g, Component.translatable("velvevo.dialog.command"), x, py + 32);
                label(g, Component.translatable("velvevo.dialog.description"), x, py + 72);
            }
            case REWARD_COBBLEMON -> {
                label(g, Component.translatable("velvevo.dialog.cobblemon_species"), x, py + 32);
                // A blank target means a random species. If cobblemonRuleId returns null, a poke
                // ball icon is drawn instead of the entity.
                ResourceLocation sp = target.isBlank() ? null : Compat.cobblemonRuleId(target);
                selectBox(g, x, py + 44, w - 26,
                    target.isBlank() ? Component.translatable("velvevo.cobblemon.random") : ClientText.pokemonName(target),
                    true, mx, my, () -> Pickers.pokemon(this, false, s -> target = s),
                    () -> {
                        if (sp != null) EntityIcon.render(g, sp, x + 12, py + 55, 20, 0f);
                        else g.renderItem(ClientText.pokeBall(), x + 4, py + 47);
                    });
                iconButton(g, x + w - 22, py + 44, 22, 22, Icon.CROSS, Component.empty(), mx, my,
                    Ui.Style.NEUTRAL, Ui.TEXT_DIM, () -> target = "");
                if (mx >= x + w - 22 && mx < x + w && my >= py + 44 && my < py + 66) {
                    tooltip(Component.translatable("velvevo.cobblemon.random"));
                }
                int hy = py + 76;
                for (var line : font.split(Component.translatable("velvevo.dialog.cobblemon_hint"), w)) {
                    g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
                    hy += 10;
                }
            }
            case REWARD_ENERGY -> {
                label(g, Component.translatable("velvevo.dialog.energy_amount"), x, py + 32);
                long parsed = EnergyFormat.parse(count);
                g.drawString(font, parsed > 0 ? "= " + String.format(java.util.Locale.ROOT, "%,d FE", parsed) : "?",
                    x + 148, py + 49, parsed > 0 ? Ui.TEXT_DIM : Ui.RED, false);
                int hy = py + 74;
                for (var line : font.split(Component.translatable("velvevo.dialog.energy_reward_hint"), w)) {
                    g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
                    hy += 10;
                }
            }
            case REWARD_EVENT -> {
                label(g, Component.translatable("velvevo.dialog.event"), x, py + 32);
                EventDef ev = ClientQuestData.book.event(target);
                selectBox(g, x, py + 44, w, ev == null ? ItemStack.EMPTY : EventEditorScreen.iconOf(ev),
                    ev == null ? choose : Component.literal(ev.name()), mx, my,
                    () -> Pickers.events(this, null, e -> target = e.id()));
                toggle(g, x, py + 74, flag, Component.translatable("velvevo.dialog.event_stop"), mx, my,
                    () -> flag = !flag);
                int hy = py + 94;
                for (var line : font.split(Component.translatable("velvevo.dialog.event_reward_hint"), w)) {
                    g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
                    hy += 10;
                }
            }
            case REWARD_TERRITORY -> {
                label(g, Component.translatable("velvevo.dialog.territory_claims"), x, py + 32);
                label(g, Component.translatable("velvevo.dialog.territory_force"), x + 150, py + 32);
                int hy = py + 74;
                for (var line : font.split(Component.translatable("velvevo.dialog.territory_hint"), w)) {
                    g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
                    hy += 10;
                }
            }
            case REWARD_STRESS -> {
                label(g, Component.translatable("velvevo.dialog.stress_su"), x, py + 32);
                label(g, Component.translatable("velvevo.dialog.stress_minutes"), x + 120, py + 32);
                int hy = py + 74;
                for (var line : font.split(Component.translatable("velvevo.dialog.stress_reward_hint"), w)) {
                    g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
                    hy += 10;
                }
            }
            default -> {
            }
        }
        if (needsCount()) {
            // The label is right-aligned to end 8 pixels left of the count field, which is 80
            // pixels wide at the right edge.
            label(g, countLabel(), x + w - 80 - font.width(countLabel()) - 8, py + 145);
        }
        if (kind == Kind.TASK_ITEM) {
            countToggle(g, x, w, Component.translatable("velvevo.dialog.consume"), mx, my);
        }
        if (kind == Kind.REWARD_XP) {
            countToggle(g, x, w, Component.translatable("velvevo.dialog.levels"), mx, my);
        }
        if (kind == Kind.TASK_GAME_DAY) {
            countToggle(g, x, w, Component.translatable("velvevo.dialog.playtime"), mx, my);
        }
        if (kind == Kind.REWARD_TREASURE) {
            countToggle(g, x, w, Component.translatable("velvevo.dialog.as_crate"), mx, my);
        }
        if (kind == Kind.TASK_POKEMON || kind == Kind.REWARD_COBBLEMON) {
            countToggle(g, x, w, Component.translatable("velvevo.dialog.pokemon_shiny"), mx, my);
        }

        // Save and Cancel sit 24 pixels above the panel bottom, right-aligned with a 6-pixel gap
        // between them.
        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"),
            mx, my, Ui.Style.SUCCESS, this::finish);
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.cancel"),
            mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    /** Opens the item options for the item task or reward. */
    private void optionsButton(GuiGraphics g, int x, int y, int w, int mx, int my) {
        // The button summarises what is already configured.
        boolean task = kind == Kind.TASK_ITEM;
        // A null summary means nothing extra is configured. That keeps the neutral style and plain
        // label and suppresses the tooltip.
        Component summary = task ? ClientText.conditions(conditions) : ClientText.itemExtras(item);
        Component text = summary == null
            ? Component.translatable("velvevo.itemopt.button")
            : Component.translatable("velvevo.itemopt.button_set", summary);
        iconButton(g, x, y, w, 20, Icon.SLIDERS,
            Component.literal(Ui.ellipsize(font, text.getString(), w - 30)), mx, my,
            summary == null ? Ui.Style.NEUTRAL : Ui.Style.NEBULA, Ui.PURPLE, () -> {
                if (item.isEmpty() && !task) return;        // a reward must have a stack first
                if (task) {
                    minecraft.setScreen(new ItemOptionsDialog(this, item, conditions, c -> conditions = c));
                } else {
                    // The stack returned by the options dialog is reduced back to one, so quantity
                    // stays in the count field.
                    minecraft.setScreen(new ItemOptionsDialog(this, item, s -> item = s.copyWithCount(1)));
                }
            });
        if (summary != null && mx >= x && mx < x + w && my >= y && my < y + 20) tooltip(summary);
    }

    /**
     * Trims before parsing, so " 5 " gives 5. Null, blank, non-numeric or out-of-int-range text
     * returns the fallback. There is no range check here; finish() clamps with Mth.clamp.
     */
    private static int parseInt(String s, int fallback) {
        try { return s == null || s.isBlank() ? fallback : Integer.parseInt(s.trim()); }
        catch (NumberFormatException e) { return fallback; }
    }

    /** Mouse wheel scrolls the targeted-block list on Mine/Place. */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Handles the wheel only while the block list is visible and no dropdown is open. Wheel up
        // (sy > 0) moves toward the top, and the lower bound is 0 here. The renderContent clamp
        // enforces the upper bound on the next frame.
        if ((kind == Kind.TASK_MINE || kind == Kind.TASK_PLACE) && !anyBlock && !dropdownOpen()) {
            blockScroll = Math.max(0, blockScroll - (int) Math.signum(sy));
            // Returning true consumes the event, so the parent screen's scrolling does not also
            // react.
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    private boolean portKind() {
        return kind == Kind.TASK_FLUID || kind == Kind.TASK_CHEMICAL
            || kind == Kind.REWARD_FLUID || kind == Kind.REWARD_CHEMICAL;
    }

    /**
     * Builds a chemical or fluid key from a shared suffix, for example
     * "velvevo.dialog.fluid_reward_hint".
     */
    private static String k(boolean chemical, String key) {
        return (chemical ? "velvevo.dialog.chemical_" : "velvevo.dialog.fluid_") + key;
    }

    /** Draws the flag toggle beside the count field, or below it when it does not fit. */
    private void countToggle(GuiGraphics g, int x, int w, Component text, int mx, int my) {
        // space is the room between x + 30 and 8 pixels before the count label. For example, with
        // w = 296 and a 30-pixel label: (x + 296 - 80 - 30 - 8) - (x + 30) - 8 = 140. A toggle
        // text up to 140 pixels stays on the count row at py + 145; a wider one drops to py + 167.
        int space = needsCount() ? (x + w - 80 - font.width(countLabel()) - 8) - (x + 30) - 8 : w - 30;
        int y = font.width(text) <= space ? py + 145 : py + 167;
        toggle(g, x, y, flag, text, mx, my, () -> flag = !flag);
    }

    private Fields.Text timeField(int x, int y, int w, String value, String hint, Consumer<String> onChange) {
        // The hint is literal clock text shown while the field is empty, not translated, so both
        // fields show the HH:MM form that DayTimeTask.ticks expects.
        Fields.Text f = new Fields.Text(font, x, y, w, 18, value, 32).hint(Component.literal(hint));
        f.setResponder(onChange::accept);
        return f;
    }

    /**
     * Each row is a label key, a start clock and an end clock. Night has an end earlier than its
     * start, like the default range set in the constructor.
     */
    private static final String[][] DAY_PRESETS = {
        {"velvevo.dialog.preset.day", "06:00", "18:00"},
        {"velvevo.dialog.preset.night", "18:00", "06:00"},
        {"velvevo.dialog.preset.sunrise", "05:00", "07:00"},
        {"velvevo.dialog.preset.sunset", "17:00", "19:00"},
    };

    private void renderDayTime(GuiGraphics g, int x, int w, int mx, int my) {
        label(g, Component.translatable("velvevo.dialog.day_time_hint"), x, py + 32);
        g.drawString(font, "–", x + 92, py + 49, Ui.TEXT_DIM, false);
        label(g, Component.translatable("velvevo.dialog.presets"), x, py + 74);
        int bx = x;
        for (String[] p : DAY_PRESETS) {
            Component label = Component.translatable(p[0]);
            int bw = font.width(label) + 14;
            button(g, bx, py + 86, bw, 16, label, mx, my, Ui.Style.NEUTRAL, () -> {
                text = p[1];
                text2 = p[2];
                // The time fields keep their own copy of the text made in init(), so they must be
                // re-created to show the preset values.
                rebuildWidgets();
            });
            bx += bw + 4;
        }
        label(g, Component.translatable("velvevo.dialog.day_time_note"), x, py + 112);
    }

    /**
     * Parses count as a long and floors it at 1, so "0" gives 1. Empty, non-numeric or too-large
     * text returns the fallback, which is the kind's default (for example 1000 for travel). Unlike
     * parseInt it does not trim.
     */
    private long countValue(long fallback) {
        try {
            return Math.max(1, Long.parseLong(count));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private void finish() {
        // Parsed once and shared by the branches below; rl is null when target is not a valid id.
        ResourceLocation rl = ResourceLocation.tryParse(target);
        // noTarget accepts either a parsable id or a tag written with a leading "#", for
        // structures and biomes. noId below demands a parsable id, for kill, dimension and
        // advancement tasks.
        boolean noTarget = target.isEmpty() || (rl == null && !target.startsWith("#"));
        boolean noId = target.isEmpty() || rl == null;
        // Every Kind needs a branch because the enum switch has no default. A branch yields null
        // when a required choice is missing or invalid, and the check after the switch turns null
        // into an error and keeps the dialog open.
        Object result = switch (kind) {
            case TASK_ITEM -> item.isEmpty() ? null
                : new ItemTask(id, item.copyWithCount(1), countValue(1), flag, tag, conditions);
            case TASK_CRAFT -> item.isEmpty() ? null
                : new CraftTask(id, item.copyWithCount(1), countValue(1), tag);
            case TASK_KILL -> noId ? null
                : new KillTask(id, rl, countValue(1));
            // Mine and place need either anyBlock or at least one block. List.copyOf keeps the
            // saved task independent of later edits to the dialog's list.
            case TASK_MINE -> (!anyBlock && blocks.isEmpty()) ? null
                : new MineTask(id, anyBlock ? List.of() : List.copyOf(blocks), countValue(1));
            case TASK_PLACE -> (!anyBlock && blocks.isEmpty()) ? null
                : new PlaceTask(id, anyBlock ? List.of() : List.copyOf(blocks), countValue(1));
            // Blank or invalid distance falls back to 1000, and any value is capped at
            // 100,000,000.
            case TASK_TRAVEL -> new TravelTask(id, text, Math.min(countValue(1000),
                100000000L));
            case TASK_USE_ITEM -> item.isEmpty() ? null
                : new UseItemTask(id, item.copyWithCount(1), countValue(1), tag);
            case TASK_SCAN -> target.isBlank() ? null
                : new ScanTask(id, text, target, countValue(1),
                    text2.isBlank() ? 2 : (int) Math.max(1, Math.min(30, Long.parseLong(text2))), flag);
            case TASK_STRUCTURE -> noTarget ? null : new StructureTask(id, target);
            case TASK_BIOME -> noTarget ? null : new BiomeTask(id, target);
            case TASK_DIMENSION -> noId ? null : new DimensionTask(id, rl);
            case TASK_ADVANCEMENT -> noId ? null : new AdvancementTask(id, rl);
            // Level is capped at 10,000 and the game day at 100,000, both defaulting to 10, so the
            // int casts cannot overflow.
            case TASK_XP -> new XpLevelTask(id, (int) Math.min(countValue(10), 10000));
            case TASK_GAME_DAY -> new GameDayTask(id, (int) Math.min(countValue(10), 100000), flag);
            case TASK_DAY_TIME -> {
                int f = DayTimeTask.ticks(text);
                int t = DayTimeTask.ticks(text2);
                // ticks returns a negative value for text it cannot read, which selects the
                // bad-time error below rather than the generic one.
                yield (f < 0 || t < 0) ? null : new DayTimeTask(id, f, t);
            }
            case TASK_STAGE -> text.isBlank() ? null
                : new StageTask(id, text.trim().replace(' ', '_'));
            case TASK_TALK -> target.isBlank() ? null : new TalkTask(id, target);
            // TASK_CHECKMARK is never offered by taskKinds(), but the exhaustive switch still
            // needs this branch.
            case TASK_CHECKMARK -> new CheckmarkTask(id);
            // Always builds a record. An empty target is allowed and means any Pokemon, matching
            // the clear button in renderContent.
            case TASK_POKEMON -> new PokemonTask(id, text, target, countValue(1), flag);
            case TASK_ENERGY -> {
                long amt = EnergyFormat.parse(count);
                // Blank seconds default to 10, and any value below 1 is raised to 1 in the
                // constructor call. The amount must parse to a positive value.
                int secs = text2.isBlank() ? 10 : (int) Math.min(Integer.MAX_VALUE, Long.parseLong(text2));
                yield amt <= 0 ? null : new EnergyTask(id, text, amt, Math.max(1, secs), flag);
            }
            case TASK_STRESS -> {
                // Blank SU or seconds count as 0 and reject the task, while RPM may stay 0. RPM is
                // capped at 256 and seconds at 1,000,000.
                long su = count.isBlank() ? 0 : Long.parseLong(count);
                int rpm = text.isBlank() ? 0 : (int) Math.min(256, Long.parseLong(text));
                int sec = text2.isBlank() ? 0 : (int) Math.min(1_000_000, Long.parseLong(text2));
                yield su <= 0 || sec <= 0 ? null : new StressTask(id, su, rpm, sec, flag);
            }
            case TASK_FLUID -> {
                long amt = PortFormat.parse(count);
                yield amt <= 0 || (target.isEmpty() && tag.isEmpty()) ? null
                    : new FluidTask(id, tag.isEmpty() ? target : "", tag, amt, flag);
            }
            case TASK_CHEMICAL -> {
                long amt = PortFormat.parse(count);
                yield amt <= 0 || (target.isEmpty() && tag.isEmpty()) ? null
                    : new ChemicalTask(id, tag.isEmpty() ? target : "", tag, amt, flag);
            }
            case TASK_EFFECT -> target.isEmpty() ? null
                : new EffectTask(id, target, Mth.clamp(parseInt(count, 1), 1, 255),
                    Mth.clamp(parseInt(text2, 1), 1, 86400), flag);
            case TASK_SOUND -> target.isBlank() ? null
                : new SoundTask(id, target, countValue(1));
            case REWARD_ITEM -> item.isEmpty() ? null
                : new ItemReward(id, item.copyWithCount((int) Math.min(countValue(1), 36 * 64)));
            case REWARD_TREASURE -> target.isEmpty() ? null
                : new TreasureReward(id, target, (int) Math.min(countValue(1), 64), flag);
            case REWARD_XP -> new XpReward(id, (int) Math.min(countValue(100), Integer.MAX_VALUE), flag);
            case REWARD_COMMAND -> text.isBlank() ? null : new CommandReward(id, text.trim(), text2.trim());
            case REWARD_STAGE -> text.isBlank() ? null
                : new StageReward(id, text.trim().replace(' ', '_'));
            // Always builds a record. A blank target is kept and means a random species, as shown
            // in renderContent. The level defaults to 5 and is capped at 100.
            case REWARD_COBBLEMON -> new CobblemonReward(id, target,
                (int) Math.min(countValue(5), 100), flag);
            case REWARD_ENERGY -> {
                long amt = EnergyFormat.parse(count);
                yield amt <= 0 ? null : new EnergyReward(id, amt);
            }
            case REWARD_EVENT -> target.isBlank() ? null : new EventReward(id, target, flag);
            case REWARD_TERRITORY -> {
                int c = count.isBlank() ? 0 : (int) Math.min(100000, Long.parseLong(count));
                int fl = text2.isBlank() ? 0 : (int) Math.min(100000, Long.parseLong(text2));
                // Either claims or force-loads may be 0, but not both; each is capped at 100,000.
                yield c <= 0 && fl <= 0 ? null : new TerritoryReward(id, c, fl);
            }
            case REWARD_STRESS -> {
                long su = count.isBlank() ? 0 : Long.parseLong(count);
                int minutes = text2.isBlank() ? 0 : (int) Math.min(100000, Long.parseLong(text2));
                // Minutes are capped at 100,000 before multiplying, so the seconds value is at
                // most 6,000,000 and fits in an int.
                yield su <= 0 || minutes <= 0 ? null : new StressReward(id, su, minutes * 60);
            }
            case REWARD_FLUID -> {
                long amt = PortFormat.parse(count);
                yield amt <= 0 || target.isEmpty() ? null : new FluidReward(id, target, amt);
            }
            case REWARD_CHEMICAL -> {
                long amt = PortFormat.parse(count);
                yield amt <= 0 || target.isEmpty() ? null : new ChemicalReward(id, target, amt);
            }
            case REWARD_EFFECT -> target.isEmpty() ? null
                : new EffectReward(id, target, Mth.clamp(parseInt(count, 1), 1, 255),
                    Mth.clamp(parseInt(text2, 60), 0, 86400), flag);
            case REWARD_TOKEN -> new TokenReward(id, countValue(10));
        };
        // The day-time kind gets its own message because its null comes from unreadable clock text
        // rather than a missing choice.
        if (result == null) {
            if (kind == Kind.TASK_DAY_TIME) error(Component.translatable("velvevo.dialog.bad_time"));
            else error(Component.translatable("velvevo.dialog.incomplete"));
            return;
        }
        // The parent screen is shown before onDone runs, so the callback sees the parent as the
        // current screen.
        minecraft.setScreen(parent);
        onDone.accept(result);
    }
}
