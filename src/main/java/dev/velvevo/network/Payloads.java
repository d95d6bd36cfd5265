/*
 * Declares every custom network payload as a record that pairs a wire id with a StreamCodec. Each
 * record builds its TYPE through id(), so all ids share one namespace, and exposes that TYPE
 * through type(). The class-level codecs STRING, LONG_STRING and LOOT_JSON cap string lengths, and
 * ID_SET and ID_STRING_MAP carry id collections; most records reuse them. A record's codec is
 * either a composite, where the order of the field/getter pairs is the byte order on the wire, or
 * a hand-written StreamCodec.of, whose writes and reads must follow the same sequence. Records
 * that accept several operations carry small int codes, declared as constants and sent as varints.
 */
package dev.velvevo.network;

import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.Decoration;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.Shop;
import dev.velvevo.quest.TimedStage;
import dev.velvevo.quest.reward.Reward;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/** All custom payloads. */
public final class Payloads {
    /**
     * Only static members and nested records live here, so nothing ever creates an instance of the
     * holder class.
     */
    private Payloads() {}

    /**
     * Every payload id lives in the "velvevo" namespace, and each path must be distinct because the
     * receiver picks the codec by this id. Changing a path changes the wire id for both sides.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> id(String path) {
        // ResourceLocation.fromNamespaceAndPath rejects characters that are not allowed in a path,
        // such as uppercase letters, by throwing. Because each TYPE field calls this method in its
        // static initializer, a bad path fails when that record's class is first loaded. For
        // example, id("sync_book") yields velvevo:sync_book. T is inferred from the field the
        // result is assigned to.
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("velvevo", path));
    }

    /**
     * Wraps a whole QuestBook. Its bytes are exactly those of QuestBook.STREAM_CODEC, because map
     * adds no framing of its own.
     */
    public record SyncBook(QuestBook book) implements CustomPacketPayload {
        public static final Type<SyncBook> TYPE = id("sync_book");
        /**
         * map(to, from) applies SyncBook::new to the decoded book when reading and applies book()
         * to unwrap it when writing. The record adds no bytes beyond the book's own encoding.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncBook> CODEC =
                QuestBook.STREAM_CODEC.map(SyncBook::new, SyncBook::book);
        /**
         * Returns the shared static TYPE and never a new one, so every instance of this record
         * reports the same id as the codec it was registered with.
         */
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Follows the same single-field wrapping as SyncBook. The wire form is
     * PlayerProgress.STREAM_CODEC and nothing else.
     */
    public record SyncProgress(PlayerProgress progress) implements CustomPacketPayload {
        public static final Type<SyncProgress> TYPE = id("sync_progress");
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncProgress> CODEC =
                PlayerProgress.STREAM_CODEC.map(SyncProgress::new, SyncProgress::progress);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: a quest was completed. */
    public record QuestCompleted(String questId) implements CustomPacketPayload {
        public static final Type<QuestCompleted> TYPE = id("quest_completed");
        /**
         * STRING is declared further down the outer class. It still has a value here because this
         * nested record is a separate class: its static initializer runs only when the record is
         * first used, and touching Payloads.STRING finishes Payloads' initialization first. cast()
         * widens the ByteBuf codec so it can be used as a RegistryFriendlyByteBuf codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, QuestCompleted> CODEC =
                STRING.cast().map(QuestCompleted::new, QuestCompleted::questId);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Default cap for short text fields: 4096 characters. Encoding a longer string throws. The
     * decoder also refuses a length prefix above the UTF-8 worst case, 4096 × 3 = 12288 bytes, and
     * then rechecks the character count.
     */
    private static final StreamCodec<ByteBuf, String> STRING = ByteBufCodecs.stringUtf8(4096);
    /** Long-string variant (up to 16384 chars). */
    private static final StreamCodec<ByteBuf, String> LONG_STRING = ByteBufCodecs.stringUtf8(16384);
    /**
     * Writes a varint count followed by each id. Decoding fills a new HashSet, so the receiver
     * sees no particular order. Callers that need the sender's order must use a list codec
     * instead, such as RegistryLists.LIST.
     */
    private static final StreamCodec<ByteBuf, java.util.Set<ResourceLocation>> ID_SET =
            ByteBufCodecs.collection(java.util.HashSet::new, ResourceLocation.STREAM_CODEC);
    /**
     * Writes a varint entry count followed by key and value pairs. Each value is capped by STRING
     * at 4096 characters, so a longer message makes the whole payload fail to encode. Decoding
     * builds a HashMap, so the order of entries is not kept.
     */
    private static final StreamCodec<ByteBuf, java.util.Map<ResourceLocation, String>> ID_STRING_MAP =
            ByteBufCodecs.map(HashMap::new, ResourceLocation.STREAM_CODEC, STRING);

    /** Server->client: the admin-disabled recipes, locked recipe outputs (id->message), and
     *  custom admin recipes. */
    public record RecipeStatus(java.util.Set<ResourceLocation> disabled,
                               java.util.Set<ResourceLocation> disabledOutputs,
                               java.util.Map<ResourceLocation, String> locked,
                               java.util.Map<ResourceLocation, String> lockedOutputs,
                               java.util.Set<ResourceLocation> custom,
                               /** Direct recipe-output disable list (recipe id -> output item id). */
                               java.util.Map<ResourceLocation, ResourceLocation> disabledRecipeOutputs) implements CustomPacketPayload {
        /**
         * Both key and value are plain ResourceLocations. This map lives inside RecipeStatus
         * because no other record sends an id-to-id mapping.
         */
        private static final StreamCodec<ByteBuf, java.util.Map<ResourceLocation, ResourceLocation>> ID_ID_MAP =
                ByteBufCodecs.map(HashMap::new, ResourceLocation.STREAM_CODEC, ResourceLocation.STREAM_CODEC);
        public static final Type<RecipeStatus> TYPE = id("recipe_status");
        /**
         * Writes six fields in this order: disabled, disabledOutputs, locked, lockedOutputs,
         * custom, disabledRecipeOutputs. Decoding reads them back in the same order and passes
         * them positionally to the canonical constructor. Reordering either the record components
         * or these pairs changes the wire format, so both sides must be built from the same
         * definition.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RecipeStatus> CODEC = StreamCodec.composite(
                ID_SET, RecipeStatus::disabled, ID_SET, RecipeStatus::disabledOutputs,
                ID_STRING_MAP, RecipeStatus::locked, ID_STRING_MAP, RecipeStatus::lockedOutputs,
                ID_SET, RecipeStatus::custom, ID_ID_MAP, RecipeStatus::disabledRecipeOutputs,
                RecipeStatus::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: open the recipe manager screen. */
    public record OpenRecipeManager() implements CustomPacketPayload {
        /**
         * Has no fields. The record exists only so its id can trigger an action on the receiving
         * side.
         */
        public static final Type<OpenRecipeManager> TYPE = id("open_recipe_manager");
        /**
         * StreamCodec.unit writes zero bytes and always decodes to this one shared instance. When
         * encoding, it throws if the value is not equal to that instance. A record with no
         * components is equal to any other instance of its class, so any new OpenRecipeManager()
         * passes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenRecipeManager> CODEC =
                StreamCodec.unit(new OpenRecipeManager());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client block visibility + placement-lock map (block id -> message). */
    public record BlockStatus(java.util.Set<ResourceLocation> disabled,
                              java.util.Map<ResourceLocation, String> locked) implements CustomPacketPayload {
        public static final Type<BlockStatus> TYPE = id("block_status");
        /**
         * Encodes a set of disabled block ids, then the lock map. This is the same two-part layout
         * as DimensionStatus, and as RuleStatus after its kind string.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BlockStatus> CODEC = StreamCodec.composite(
                ID_SET, BlockStatus::disabled, ID_STRING_MAP, BlockStatus::locked, BlockStatus::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: registry ids used to populate the editor's list pickers. */
    public record RegistryLists(java.util.List<ResourceLocation> structures,
                                java.util.List<ResourceLocation> structureTags,
                                java.util.List<ResourceLocation> lootTables) implements CustomPacketPayload {
        /**
         * An ArrayList-backed collection codec, unlike ID_SET. It keeps the sender's order and any
         * duplicate ids, each prefixed by a varint count.
         */
        private static final StreamCodec<ByteBuf, java.util.List<ResourceLocation>> LIST =
                ByteBufCodecs.collection(java.util.ArrayList::new, ResourceLocation.STREAM_CODEC);
        public static final Type<RegistryLists> TYPE = id("registry_lists");
        /**
         * Sends three independent lists, each with its own count. An empty list costs a single
         * zero byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RegistryLists> CODEC = StreamCodec.composite(
                LIST, RegistryLists::structures, LIST, RegistryLists::structureTags,
                LIST, RegistryLists::lootTables, RegistryLists::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: add or replace a decoration by id. */
    public record EditDecoration(String chapterId, Decoration decoration) implements CustomPacketPayload {
        public static final Type<EditDecoration> TYPE = id("edit_decoration");
        /**
         * The chapter id comes first, then the decoration in Decoration's own format. The receiver
         * must read them in the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EditDecoration> CODEC = StreamCodec.composite(
                STRING, EditDecoration::chapterId, Decoration.STREAM_CODEC, EditDecoration::decoration,
                EditDecoration::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: delete a decoration by id. */
    public record DeleteDecoration(String chapterId, String decorationId) implements CustomPacketPayload {
        public static final Type<DeleteDecoration> TYPE = id("delete_decoration");
        /**
         * Both fields are STRING, so swapping the two getters would still decode without an error.
         * The chapter id and the decoration id would then silently trade places.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DeleteDecoration> CODEC = StreamCodec.composite(
                STRING, DeleteDecoration::chapterId, STRING, DeleteDecoration::decorationId,
                DeleteDecoration::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: set the tag on a slot. */
    public record SetSlotTag(int slot, String tag) implements CustomPacketPayload {
        public static final Type<SetSlotTag> TYPE = id("set_slot_tag");
        /**
         * The slot travels as a varint. Slot values 0 to 127 take one byte and 128 to 16383 take
         * two. A negative slot takes five.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SetSlotTag> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, SetSlotTag::slot, STRING, SetSlotTag::tag, SetSlotTag::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: whether the open editor has unsaved quest / recipe changes. */
    public record EditorState(boolean questsDirty, boolean recipesDirty) implements CustomPacketPayload {
        public static final Type<EditorState> TYPE = id("editor_state");
        /**
         * Each flag is one byte, questsDirty first.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EditorState> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, EditorState::questsDirty,
                ByteBufCodecs.BOOL, EditorState::recipesDirty, EditorState::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: save or discard pending editor changes. */
    public record EditorCommand(int action) implements CustomPacketPayload {
        /**
         * Named action codes for this record. The VAR_INT codec carries any int value unchanged,
         * and only 0 and 1 are given names here.
         */
        public static final int SAVE = 0;
        public static final int DISCARD = 1;
        public static final Type<EditorCommand> TYPE = id("editor_command");
        /**
         * One varint and nothing else, so both SAVE and DISCARD encode as a single byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EditorCommand> CODEC =
                ByteBufCodecs.VAR_INT.cast().map(EditorCommand::new, EditorCommand::action);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: add or replace a treasure by id. */
    public record EditTreasure(dev.velvevo.quest.Treasure treasure) implements CustomPacketPayload {
        public static final Type<EditTreasure> TYPE = id("edit_treasure");
        /**
         * The treasure is written entirely by Treasure.STREAM_CODEC. The record adds no bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EditTreasure> CODEC =
                dev.velvevo.quest.Treasure.STREAM_CODEC.map(EditTreasure::new, EditTreasure::treasure);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: delete a treasure by id. */
    public record DeleteTreasure(String treasureId) implements CustomPacketPayload {
        public static final Type<DeleteTreasure> TYPE = id("delete_treasure");
        /**
         * Sends only the treasure id as one STRING, capped at 4096 characters.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DeleteTreasure> CODEC =
                STRING.cast().map(DeleteTreasure::new, DeleteTreasure::treasureId);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: raw recipe JSON to save, with a lock string. */
    public record SaveRecipeJson(String recipeId, String json, String lock) implements CustomPacketPayload {
        /**
         * Private to this record. It caps the submitted recipe body at 30000 characters, which
         * means at most 90000 bytes of UTF-8 on decode.
         */
        private static final StreamCodec<ByteBuf, String> JSON = ByteBufCodecs.stringUtf8(30000);
        public static final Type<SaveRecipeJson> TYPE = id("save_recipe_json");
        /**
         * Wire order is recipeId (4096 characters), json (30000 characters), lock (4096
         * characters).
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SaveRecipeJson> CODEC = StreamCodec.composite(
                STRING, SaveRecipeJson::recipeId, JSON, SaveRecipeJson::json, STRING, SaveRecipeJson::lock,
                SaveRecipeJson::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: result of a SaveRecipeJson attempt. */
    public record RecipeJsonResult(boolean ok, String message) implements CustomPacketPayload {
        public static final Type<RecipeJsonResult> TYPE = id("recipe_json_result");
        /**
         * The flag comes first, then a message of up to 16384 characters through LONG_STRING.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RecipeJsonResult> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, RecipeJsonResult::ok, LONG_STRING, RecipeJsonResult::message,
                RecipeJsonResult::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: the play-time tick total. */
    public record TimeSync(long playTicks) implements CustomPacketPayload {
        public static final Type<TimeSync> TYPE = id("time_sync");
        /**
         * A varlong sizes itself to the value. For example, 72000 falls between 16384 and 2097151,
         * so it takes 3 bytes instead of the 8 a fixed long would use. Any negative value takes 10
         * bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TimeSync> CODEC =
                ByteBufCodecs.VAR_LONG.cast().map(TimeSync::new, TimeSync::playTicks);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: add or replace a timed stage in the quest book. */
    public record EditTimedStage(TimedStage stage) implements CustomPacketPayload {
        public static final Type<EditTimedStage> TYPE = id("edit_timed_stage");
        /**
         * The whole stage is encoded by TimedStage.STREAM_CODEC. The record adds no framing.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EditTimedStage> CODEC =
                TimedStage.STREAM_CODEC.map(EditTimedStage::new, EditTimedStage::stage);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: a book-level time setting change named by {@code action}. */
    public record TimeSettings(String action) implements CustomPacketPayload {
        /**
         * Unlike most operation selectors in this class, the action here is free text rather than
         * an int code. Any string up to 4096 characters passes the codec.
         */
        public static final Type<TimeSettings> TYPE = id("time_settings");
        public static final StreamCodec<RegistryFriendlyByteBuf, TimeSettings> CODEC =
                STRING.cast().map(TimeSettings::new, TimeSettings::action);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: the dimension admin-disable lists (disabled dimensions + travel locks). */
    public record DimensionStatus(java.util.Set<ResourceLocation> disabled,
                                  java.util.Map<ResourceLocation, String> locked) implements CustomPacketPayload {
        public static final Type<DimensionStatus> TYPE = id("dimension_status");
        /**
         * Same layout as BlockStatus: a set of dimension ids followed by the id-to-message lock
         * map.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DimensionStatus> CODEC = StreamCodec.composite(
                ID_SET, DimensionStatus::disabled, ID_STRING_MAP, DimensionStatus::locked, DimensionStatus::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: the crate reel to animate, landing at {@code winIndex}. */
    public record OpenCrate(String name, java.util.List<net.minecraft.world.item.ItemStack> reel,
                            java.util.List<Float> chances, int winIndex) implements CustomPacketPayload {
        public static final Type<OpenCrate> TYPE = id("open_crate");
        /**
         * Wire order is name, reel, chances, winIndex. The reel uses the optional list codec, so
         * it may contain empty stacks. Chances are 4-byte floats. For example, a 3-entry reel
         * writes count 3 and three stacks, then count 3 and 12 float bytes, then one varint. Each
         * list carries its own length.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenCrate> CODEC = StreamCodec.composite(
                STRING, OpenCrate::name,
                net.minecraft.world.item.ItemStack.OPTIONAL_LIST_STREAM_CODEC, OpenCrate::reel,
                ByteBufCodecs.FLOAT.apply(ByteBufCodecs.list()), OpenCrate::chances,
                ByteBufCodecs.VAR_INT, OpenCrate::winIndex, OpenCrate::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: the server's effective settings (quest-book toggle + active textures theme). */
    public record SettingsSync(boolean questBook, String theme) implements CustomPacketPayload {
        public static final Type<SettingsSync> TYPE = id("settings_sync");
        /**
         * The boolean byte comes first, then the theme string, capped at 4096 characters.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SettingsSync> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, SettingsSync::questBook, STRING, SettingsSync::theme,
                SettingsSync::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: set the item-texture theme. */
    public record SetTheme(String theme) implements CustomPacketPayload {
        public static final Type<SetTheme> TYPE = id("set_theme");
        /**
         * Only the theme name travels, as one STRING.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SetTheme> CODEC =
                STRING.cast().map(SetTheme::new, SetTheme::theme);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: edit mode toggled. */
    public record EditModeSync(boolean active) implements CustomPacketPayload {
        public static final Type<EditModeSync> TYPE = id("edit_mode_sync");
        /**
         * Has the same wire shape as SetEditMode, a single boolean byte. The two are told apart
         * only by their ids, edit_mode_sync versus set_edit_mode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EditModeSync> CODEC =
                ByteBufCodecs.BOOL.cast().map(EditModeSync::new, EditModeSync::active);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: toggle edit mode. */
    public record SetEditMode(boolean active) implements CustomPacketPayload {
        public static final Type<SetEditMode> TYPE = id("set_edit_mode");
        /**
         * Carries one boolean byte. The distinct id is the only thing that separates this request
         * from the server's EditModeSync reply.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SetEditMode> CODEC =
                ByteBufCodecs.BOOL.cast().map(SetEditMode::new, SetEditMode::active);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: turn in a task of a quest. */
    public record SubmitTask(String questId, String taskId) implements CustomPacketPayload {
        public static final Type<SubmitTask> TYPE = id("submit_task");
        /**
         * questId is written before taskId. Both are STRING, so the order of these pairs is the
         * only thing that tells the receiver which is which.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SubmitTask> CODEC = StreamCodec.composite(
                STRING, SubmitTask::questId, STRING, SubmitTask::taskId, SubmitTask::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: claims a completed quest's rewards. */
    public record ClaimRewards(String questId) implements CustomPacketPayload {
        public static final Type<ClaimRewards> TYPE = id("claim_rewards");
        /**
         * Carries just the quest id, up to 4096 characters.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClaimRewards> CODEC =
                STRING.cast().map(ClaimRewards::new, ClaimRewards::questId);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: add or replace a quest by id within a chapter. */
    public record EditQuest(String chapterId, Quest quest) implements CustomPacketPayload {
        public static final Type<EditQuest> TYPE = id("edit_quest");
        /**
         * The chapter id comes first, then the quest in Quest.STREAM_CODEC's own format.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EditQuest> CODEC = StreamCodec.composite(
                STRING, EditQuest::chapterId, Quest.STREAM_CODEC, EditQuest::quest, EditQuest::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: delete a quest by id. */
    public record DeleteQuest(String questId) implements CustomPacketPayload {
        public static final Type<DeleteQuest> TYPE = id("delete_quest");
        /**
         * A single STRING holding the quest id.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DeleteQuest> CODEC =
                STRING.cast().map(DeleteQuest::new, DeleteQuest::questId);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: add or replace a chapter by id. */
    public record EditChapter(String chapterId, String title, net.minecraft.world.item.ItemStack icon,
                              String group, int move, java.util.List<Reward> rewards,
                              ChapterLock lock) implements CustomPacketPayload {
        /** Visibility gate based on a list of required quests. */
        public record ChapterLock(java.util.List<String> requires, boolean hide) {
            /**
             * Declared on plain ByteBuf because it needs no registries. It writes a varint count,
             * each required id as a STRING, then the hide byte. EditChapter's codec applies cast()
             * to fit it into its RegistryFriendlyByteBuf composite.
             */
            public static final StreamCodec<ByteBuf, ChapterLock> CODEC = StreamCodec.composite(
                    STRING.apply(ByteBufCodecs.list()), ChapterLock::requires,
                    ByteBufCodecs.BOOL, ChapterLock::hide, ChapterLock::new);
        }
        /**
         * fromCodecWithRegistries runs the list through Reward.CODEC into NBT, using the buffer's
         * registry access, and writes that tag. A reward the Codec cannot encode makes the write
         * throw, so this is why the field needs a RegistryFriendlyByteBuf.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, java.util.List<Reward>> REWARDS =
                ByteBufCodecs.fromCodecWithRegistries(Reward.CODEC.listOf());
        public static final Type<EditChapter> TYPE = id("edit_chapter");
        /**
         * Takes seven field/getter pairs, one more than the StreamCodec.composite calls elsewhere
         * in this class use. Wire order is chapterId, title, icon, group, move, rewards, lock. The
         * icon uses the optional stack codec, so an empty ItemStack can be sent. move is a varint,
         * so a negative value costs five bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EditChapter> CODEC = NeoForgeStreamCodecs.composite(
                STRING, EditChapter::chapterId, STRING, EditChapter::title,
                net.minecraft.world.item.ItemStack.OPTIONAL_STREAM_CODEC, EditChapter::icon,
                STRING, EditChapter::group, ByteBufCodecs.VAR_INT, EditChapter::move,
                REWARDS, EditChapter::rewards, ChapterLock.CODEC.cast(), EditChapter::lock,
                EditChapter::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: delete a chapter by id. */
    public record DeleteChapter(String chapterId) implements CustomPacketPayload {
        public static final Type<DeleteChapter> TYPE = id("delete_chapter");
        /**
         * A single STRING holding the chapter id.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DeleteChapter> CODEC =
                STRING.cast().map(DeleteChapter::new, DeleteChapter::chapterId);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server (OP): disable/enable a recipe, lock a recipe with a message, or reset its
     *  recipe/output overrides (action codes below). */
    public record RecipeAdmin(int action, String id, String arg) implements CustomPacketPayload {
        /**
         * The codes form contiguous groups: recipe 0–5, item 6–9, block 10–13, dimension 14–17,
         * and FETCH_JSON 18. Every code is below 128, so the action varint is always one byte.
         */
        public static final int DISABLE = 0, ENABLE = 1, LOCK = 2, UNLOCK = 3, RESET = 4, OPEN_EDITOR = 5;
        public static final int DISABLE_ITEM = 6, ENABLE_ITEM = 7, LOCK_ITEM = 8, UNLOCK_ITEM = 9;
        public static final int BLOCK_DISABLE = 10, BLOCK_ENABLE = 11, BLOCK_LOCK = 12, BLOCK_UNLOCK = 13;
        public static final int DIM_DISABLE = 14, DIM_ENABLE = 15, DIM_LOCK = 16, DIM_UNLOCK = 17;
        /** Request the JSON of an admin recipe. */
        public static final int FETCH_JSON = 18;
        /**
         * Qualified with the outer class because the record's own accessor id() shadows the outer
         * id(String). Java stops its method lookup at the innermost class that declares a method
         * named id, so an unqualified call would not compile. The same qualification appears in
         * every record with an id component.
         */
        public static final Type<RecipeAdmin> TYPE = Payloads.id("recipe_admin");
        /**
         * Wire order is action (varint), id (STRING, 4096), then arg through LONG_STRING, which
         * allows up to 16384 characters for longer lock messages.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RecipeAdmin> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, RecipeAdmin::action, STRING, RecipeAdmin::id,
                LONG_STRING, RecipeAdmin::arg, RecipeAdmin::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: game time plus each event's end and next-start times. */
    public record EventStatus(long gameTime, java.util.Map<String, Long> ends,
                              java.util.Map<String, Long> next) implements CustomPacketPayload {
        public static final Type<EventStatus> TYPE = id("event_status");
        /**
         * The game time comes first, then two String-to-Long maps whose values are varlongs. For
         * example, a time of 24000 encodes in 3 bytes. Both maps decode into fresh HashMaps, so
         * key order is not kept, and an event may appear in one map and not the other.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EventStatus> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, EventStatus::gameTime,
                ByteBufCodecs.map(HashMap::new, STRING, ByteBufCodecs.VAR_LONG), EventStatus::ends,
                ByteBufCodecs.map(HashMap::new, STRING, ByteBufCodecs.VAR_LONG), EventStatus::next,
                EventStatus::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server (editor): add or replace a global event by id. */
    public record EditEvent(dev.velvevo.quest.EventDef event) implements CustomPacketPayload {
        public static final Type<EditEvent> TYPE = id("edit_event");
        /**
         * The whole definition is written by EventDef.STREAM_CODEC. The record adds no bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EditEvent> CODEC =
                dev.velvevo.quest.EventDef.STREAM_CODEC.map(EditEvent::new, EditEvent::event);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server (admin): start/stop an event on the clock, or delete it. */
    public record EventAdmin(int action, String eventId) implements CustomPacketPayload {
        /**
         * Three named codes. Each travels as a single varint byte.
         */
        public static final int DELETE = 0, START = 1, STOP = 2;
        public static final Type<EventAdmin> TYPE = id("event_admin");
        /**
         * The action varint comes first, then the event id as STRING.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EventAdmin> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, EventAdmin::action, STRING, EventAdmin::eventId, EventAdmin::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: show a styled event banner on the client's HUD. */
    public record EventAnnounce(net.minecraft.network.chat.Component headline,
                                net.minecraft.network.chat.Component line, int color, float scale,
                                int seconds, String position, String sound)
            implements CustomPacketPayload {
        public static final Type<EventAnnounce> TYPE = id("event_announce");
        /**
         * Hand-written with StreamCodec.of(encoder, decoder), so the read sequence below must
         * mirror these writes field for field. The decoder relies on Java evaluating constructor
         * arguments from left to right. That order keeps each readX call aligned with its matching
         * writeX.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EventAnnounce> CODEC =
                StreamCodec.of((buf, p) -> {
                    // The Component codec needs a registry-aware buffer, which is why this codec
                    // is typed on RegistryFriendlyByteBuf.
                    net.minecraft.network.chat.ComponentSerialization.TRUSTED_STREAM_CODEC
                            .encode(buf, p.headline());
                    net.minecraft.network.chat.ComponentSerialization.TRUSTED_STREAM_CODEC
                            .encode(buf, p.line());
                    // Written as a fixed 4-byte int rather than a varint, so its size does not
                    // depend on the colour value.
                    buf.writeInt(p.color());
                    buf.writeFloat(p.scale());
                    // seconds is a varint. Values up to 127 fit in one byte.
                    buf.writeVarInt(p.seconds());
                    // writeUtf without a limit uses FriendlyByteBuf's default of 32767 characters.
                    // The matching readUtf() calls apply the same default on the other side.
                    buf.writeUtf(p.position());
                    buf.writeUtf(p.sound());
                }, buf -> new EventAnnounce(
                        net.minecraft.network.chat.ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                        net.minecraft.network.chat.ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                        buf.readInt(), buf.readFloat(), buf.readVarInt(),
                        buf.readUtf(), buf.readUtf()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server (editor): set the item in one recipe-editor slot. */
    public record SetGhostSlot(int slot, net.minecraft.world.item.ItemStack stack) implements CustomPacketPayload {
        public static final Type<SetGhostSlot> TYPE = id("set_ghost_slot");
        /**
         * The slot varint comes first, then the stack. OPTIONAL_STREAM_CODEC accepts
         * ItemStack.EMPTY, which ItemStack.STREAM_CODEC refuses to encode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SetGhostSlot> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, SetGhostSlot::slot,
                net.minecraft.world.item.ItemStack.OPTIONAL_STREAM_CODEC, SetGhostSlot::stack,
                SetGhostSlot::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server (editor): save / disable / reset a recipe. */
    public record RecipeEditorAction(String recipeId, int action, String lock,
                                     float xp, int cookTime) implements CustomPacketPayload {
        /**
         * Named codes for the action field. The codec itself carries any int.
         */
        public static final int SAVE = 0, DISABLE = 1, RESET = 2;
        public static final Type<RecipeEditorAction> TYPE = id("recipe_editor_action");
        /**
         * Wire order is recipeId, action, lock (up to 16384 characters), xp as a 4-byte float,
         * then cookTime as a varint.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RecipeEditorAction> CODEC = StreamCodec.composite(
                STRING, RecipeEditorAction::recipeId, ByteBufCodecs.VAR_INT, RecipeEditorAction::action,
                LONG_STRING, RecipeEditorAction::lock,
                ByteBufCodecs.FLOAT, RecipeEditorAction::xp,
                ByteBufCodecs.VAR_INT, RecipeEditorAction::cookTime, RecipeEditorAction::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The largest string cap in the shared set: 262144 characters (1 << 18), so up to 786432 bytes
     * on decode. Six fields use it: LootStatus injection values, RecipeJsonData.json,
     * LootTableData.json, LootAdmin.arg, TradeStatus.json and TradeAdmin.json.
     */
    private static final StreamCodec<ByteBuf, String> LOOT_JSON = ByteBufCodecs.stringUtf8(262144);

    /** Server->client: admin-editable loot table id sets + locks + custom overrides. */
    public record LootStatus(java.util.Set<ResourceLocation> disabled,
                             java.util.Map<ResourceLocation, String> locked,
                             java.util.Set<ResourceLocation> custom,
                             java.util.Map<ResourceLocation, String> injections)
            implements CustomPacketPayload {
        public static final Type<LootStatus> TYPE = id("loot_status");
        /**
         * The first three parts reuse the shared id codecs. The injection map is built inline
         * because its values use LOOT_JSON instead of STRING, so each injected value may run to
         * 262144 characters rather than 4096.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, LootStatus> CODEC = StreamCodec.composite(
                ID_SET, LootStatus::disabled, ID_STRING_MAP, LootStatus::locked,
                ID_SET, LootStatus::custom,
                ByteBufCodecs.map(HashMap::new, ResourceLocation.STREAM_CODEC, LOOT_JSON),
                LootStatus::injections, LootStatus::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: an admin recipe's JSON. */
    public record RecipeJsonData(String id, String json) implements CustomPacketPayload {
        /**
         * Qualified because the id component's accessor id() hides the outer id(String) inside
         * this record.
         */
        public static final Type<RecipeJsonData> TYPE = Payloads.id("recipe_json_data");
        /**
         * The body goes through LOOT_JSON, so a reply can carry up to 262144 characters. That is
         * far more than the 30000 characters a SaveRecipeJson request accepts.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RecipeJsonData> CODEC =
                StreamCodec.composite(STRING, RecipeJsonData::id, LOOT_JSON, RecipeJsonData::json,
                        RecipeJsonData::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: one loot table's JSON. */
    public record LootTableData(String id, String json) implements CustomPacketPayload {
        public static final Type<LootTableData> TYPE = Payloads.id("loot_table_data");
        /**
         * Same two-field layout as RecipeJsonData: the table id as STRING, then the JSON through
         * LOOT_JSON.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, LootTableData> CODEC =
                StreamCodec.composite(STRING, LootTableData::id, LOOT_JSON, LootTableData::json,
                        LootTableData::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server (OP): loot management; {@code arg} carries long text such as JSON. */
    public record LootAdmin(int action, String id, String arg) implements CustomPacketPayload {
        /**
         * Codes 0 to 7, each a one-byte varint. SAVE_JSON and INJECT are the actions whose arg can
         * hold a large JSON body.
         */
        public static final int REQUEST = 0, DISABLE = 1, ENABLE = 2, LOCK = 3, UNLOCK = 4, RESET = 5,
                SAVE_JSON = 6, INJECT = 7;
        /**
         * Qualified for the same reason as in RecipeAdmin: the id() accessor shadows the outer
         * method.
         */
        public static final Type<LootAdmin> TYPE = Payloads.id("loot_admin");
        /**
         * Same three-part layout as RecipeAdmin, except that arg uses LOOT_JSON (262144
         * characters) instead of LONG_STRING (16384).
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, LootAdmin> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, LootAdmin::action, STRING, LootAdmin::id, LOOT_JSON,
                LootAdmin::arg, LootAdmin::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: a generic admin gate-set snapshot for one rule {@code kind}. */
    public record RuleStatus(String kind, java.util.Set<ResourceLocation> disabled,
                             java.util.Map<ResourceLocation, String> locked) implements CustomPacketPayload {
        public static final Type<RuleStatus> TYPE = id("rule_status");
        /**
         * The kind string is written first, ahead of the usual disabled set and lock map. It tells
         * the receiver which rule family the two collections belong to.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RuleStatus> CODEC = StreamCodec.composite(
                STRING, RuleStatus::kind, ID_SET, RuleStatus::disabled,
                ID_STRING_MAP, RuleStatus::locked, RuleStatus::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server (OP): toggle/lock a rule id — same action codes as RecipeAdmin. */
    public record RuleAdmin(String kind, int action, String id, String arg)
            implements CustomPacketPayload {
        /**
         * These four values match RecipeAdmin's DISABLE, ENABLE, LOCK and UNLOCK (0 to 3).
         * RecipeAdmin's other codes have no counterpart here.
         */
        public static final int DISABLE = 0, ENABLE = 1, LOCK = 2, UNLOCK = 3;
        public static final Type<RuleAdmin> TYPE = Payloads.id("rule_admin");
        /**
         * Wire order is kind, action, id, arg. Unlike RecipeAdmin, arg uses STRING, so a lock
         * message here is capped at 4096 characters.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RuleAdmin> CODEC = StreamCodec.composite(
                STRING, RuleAdmin::kind, ByteBufCodecs.VAR_INT, RuleAdmin::action, STRING,
                RuleAdmin::id, STRING, RuleAdmin::arg, RuleAdmin::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: the trade data as JSON. */
    public record TradeStatus(String json) implements CustomPacketPayload {
        public static final Type<TradeStatus> TYPE = id("trade_status");
        /**
         * A single LOOT_JSON string, up to 262144 characters.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TradeStatus> CODEC =
                LOOT_JSON.cast().map(TradeStatus::new, TradeStatus::json);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server (OP): replace one profession's trades (JSON). */
    public record TradeAdmin(String profession, String json) implements CustomPacketPayload {
        public static final Type<TradeAdmin> TYPE = id("trade_admin");
        /**
         * The profession name comes first as STRING, then its trade JSON through LOOT_JSON.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TradeAdmin> CODEC = StreamCodec.composite(
                STRING, TradeAdmin::profession, LOOT_JSON, TradeAdmin::json, TradeAdmin::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server (OP): add ({@code add=true}) or remove a stage. */
    public record DefineStage(String stage, boolean add) implements CustomPacketPayload {
        public static final Type<DefineStage> TYPE = id("define_stage");
        /**
         * The stage name is followed by one boolean byte. The same payload type both adds and
         * removes a stage.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DefineStage> CODEC = StreamCodec.composite(
                STRING, DefineStage::stage, ByteBufCodecs.BOOL, DefineStage::add, DefineStage::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: render an NPC dialog node. */
    public record OpenNpcDialog(int entityId, String npcId, String nodeId,
                                java.util.List<Integer> options) implements CustomPacketPayload {
        public static final Type<OpenNpcDialog> TYPE = id("open_npc_dialog");
        /**
         * Wire order is entity id, npc id, node id, then a varint-counted list of varint option
         * numbers. Options 0 to 127 cost one byte each.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenNpcDialog> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OpenNpcDialog::entityId, STRING, OpenNpcDialog::npcId,
                STRING, OpenNpcDialog::nodeId, ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()),
                OpenNpcDialog::options, OpenNpcDialog::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: the player picked a dialog option. */
    public record NpcChoose(int entityId, String nodeId, int option) implements CustomPacketPayload {
        public static final Type<NpcChoose> TYPE = id("npc_choose");
        /**
         * Echoes the entity id and node id alongside the chosen option, all in a fixed order of
         * varint, STRING, varint.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, NpcChoose> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, NpcChoose::entityId, STRING, NpcChoose::nodeId,
                ByteBufCodecs.VAR_INT, NpcChoose::option, NpcChoose::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server (OP): add or replace a custom NPC definition. */
    public record EditNpc(dev.velvevo.quest.npc.NpcDef npc) implements CustomPacketPayload {
        public static final Type<EditNpc> TYPE = id("edit_npc");
        /**
         * The definition is written entirely by NpcDef.STREAM_CODEC.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EditNpc> CODEC =
                dev.velvevo.quest.npc.NpcDef.STREAM_CODEC.map(EditNpc::new, EditNpc::npc);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server (OP): delete an NPC definition / spawn it / remove nearby spawns. */
    public record NpcAdmin(int action, String npcId) implements CustomPacketPayload {
        /**
         * Three named codes, each a single varint byte.
         */
        public static final int DELETE = 0, SPAWN = 1, REMOVE_NEARBY = 2;
        public static final Type<NpcAdmin> TYPE = id("npc_admin");
        public static final StreamCodec<RegistryFriendlyByteBuf, NpcAdmin> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, NpcAdmin::action, STRING, NpcAdmin::npcId, NpcAdmin::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: a job-screen action. */
    public record NpcJobAction(int entityId, int action) implements CustomPacketPayload {
        public static final Type<NpcJobAction> TYPE = id("npc_job_action");
        /**
         * Two varints. The entity id comes first, then the action code.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, NpcJobAction> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, NpcJobAction::entityId, ByteBufCodecs.VAR_INT,
                NpcJobAction::action, NpcJobAction::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: the job state and task list for the job UI. */
    public record OpenNpcJob(int entityId, String npcId, String jobId, int state, long ticks,
                             java.util.List<String> tasks) implements CustomPacketPayload {
        public static final Type<OpenNpcJob> TYPE = id("open_npc_job");
        /**
         * Six pairs in this order: entityId, npcId, jobId, state, ticks (varlong), tasks. The
         * tasks list keeps its order, and each entry is capped at 4096 characters.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenNpcJob> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OpenNpcJob::entityId, STRING, OpenNpcJob::npcId,
                STRING, OpenNpcJob::jobId, ByteBufCodecs.VAR_INT, OpenNpcJob::state,
                ByteBufCodecs.VAR_LONG, OpenNpcJob::ticks,
                STRING.apply(ByteBufCodecs.list()), OpenNpcJob::tasks, OpenNpcJob::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Host->joiner: the host's definitions to mirror (raw JSON, client-only lists). */
    public record ContentSync(String json, java.util.List<String> restart,
                              java.util.List<String> textures, boolean reload)
            implements CustomPacketPayload {
        public static final Type<ContentSync> TYPE = id("content_sync");
        /**
         * The JSON cap is built inline as 1 << 20 = 1048576 characters, the largest string limit
         * in this class and up to 3145728 bytes on decode. Two string lists and a reload byte
         * follow.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ContentSync> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(1 << 20), ContentSync::json,
                STRING.apply(ByteBufCodecs.list()), ContentSync::restart,
                STRING.apply(ByteBufCodecs.list()), ContentSync::textures,
                ByteBufCodecs.BOOL, ContentSync::reload, ContentSync::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: one builder edit — action kind 0 item / 1 block / 2 delete. */
    public record EditContent(int kind, String json, String oldId) implements CustomPacketPayload {
        /**
         * Six named kinds, 0 to 5. All encode as one varint byte.
         */
        public static final int ITEM = 0, BLOCK = 1, DELETE = 2, DELETE_TEXTURE = 3,
                ACHIEVEMENT = 4, DELETE_ACHIEVEMENT = 5;
        public static final Type<EditContent> TYPE = id("edit_content");
        /**
         * The json field is capped inline at 1 << 16 = 65536 characters. oldId uses the shared
         * 4096-character STRING.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EditContent> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, EditContent::kind,
                ByteBufCodecs.stringUtf8(1 << 16), EditContent::json, STRING, EditContent::oldId,
                EditContent::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: one custom texture (PNG bytes, ≤256KB on the wire). */
    public record UploadTexture(String name, byte[] png) implements CustomPacketPayload {
        public static final Type<UploadTexture> TYPE = id("upload_texture");
        /**
         * byteArray(1 << 18) writes a varint length followed by the raw bytes. When decoding, it
         * rejects a length above 262144 bytes, which is the 256 × 1024 figure named above.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, UploadTexture> CODEC = StreamCodec.composite(
                STRING, UploadTexture::name, ByteBufCodecs.byteArray(1 << 18), UploadTexture::png,
                UploadTexture::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: open the energy-port screen. */
    public record OpenEnergyPort(BlockPos pos, int mode, String boundKey, String boundTask,
                                 double rate, long total, java.util.List<String> options)
            implements CustomPacketPayload {
        public static final Type<OpenEnergyPort> TYPE = id("open_energy_port");
        /**
         * Hand-written, so the decoder below must read in exactly this sequence. The sequence is:
         * position as a packed 8-byte long, mode varint, two strings under writeUtf's default
         * 32767-character limit, rate as an 8-byte double, total as a varlong, then the option
         * list.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenEnergyPort> CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeBlockPos(p.pos()); buf.writeVarInt(p.mode());
                    buf.writeUtf(p.boundKey()); buf.writeUtf(p.boundTask());
                    buf.writeDouble(p.rate()); buf.writeVarLong(p.total());
                    // writeCollection writes a varint size followed by each string. readList reads
                    // that size back into a list, so the options keep their order.
                    buf.writeCollection(p.options(), (b, s) -> b.writeUtf(s)); },
                buf -> new OpenEnergyPort(buf.readBlockPos(), buf.readVarInt(), buf.readUtf(),
                        buf.readUtf(), buf.readDouble(), buf.readVarLong(),
                        buf.readList(b -> b.readUtf())));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: energy-port screen actions. */
    public record EnergyPortAction(BlockPos pos, int action, String key, String task)
            implements CustomPacketPayload {
        /**
         * Named codes for action. The key and task strings are sent even when the action leaves
         * them unused.
         */
        public static final int INPUT = 0, OUTPUT = 1, BIND = 2, UNBIND = 3;
        public static final Type<EnergyPortAction> TYPE = id("energy_port_action");
        /**
         * BlockPos.STREAM_CODEC writes the position as one packed long. The action varint and the
         * two STRING fields follow it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EnergyPortAction> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, EnergyPortAction::pos, ByteBufCodecs.VAR_INT,
                EnergyPortAction::action, STRING, EnergyPortAction::key, STRING,
                EnergyPortAction::task, EnergyPortAction::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: open the book to a specific quest. */
    public record OpenQuest(String questId) implements CustomPacketPayload {
        public static final Type<OpenQuest> TYPE = id("open_quest");
        /**
         * Carries only the quest id, as one STRING.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenQuest> CODEC =
                STRING.cast().map(OpenQuest::new, OpenQuest::questId);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: territory map view data. */
    public record TerritoryView(CompoundTag data) implements CustomPacketPayload {
        public static final Type<TerritoryView> TYPE = id("territory_view");
        /**
         * COMPOUND_TAG reads the tag under NBT's default 2097152-byte heap quota. A larger tag
         * fails to decode, unlike the TRUSTED_COMPOUND_TAG fields further down.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TerritoryView> CODEC =
                ByteBufCodecs.COMPOUND_TAG.cast().map(TerritoryView::new, TerritoryView::data);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: territory profile data. */
    public record TerritoryProfile(CompoundTag data) implements CustomPacketPayload {
        public static final Type<TerritoryProfile> TYPE = id("territory_profile");
        /**
         * Same quota-limited COMPOUND_TAG wrapping as TerritoryView, under a different id.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TerritoryProfile> CODEC =
                ByteBufCodecs.COMPOUND_TAG.cast().map(TerritoryProfile::new, TerritoryProfile::data);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: a territory action on a set of chunks. */
    public record TerritoryAction(int action, long[] chunks, String owner, int radius, long center)
            implements CustomPacketPayload {
        /** {@code center} value meaning the player's own position. */
        public static final long AT_PLAYER = Long.MIN_VALUE;
        /**
         * Seven action codes, 0 to 6, each a one-byte varint.
         */
        public static final int VIEW = 0, CLAIM = 1, UNCLAIM = 2, FORCE = 3, UNFORCE = 4, PROFILE = 5,
                LOG = 6;
        public static final Type<TerritoryAction> TYPE = id("territory_action");
        /**
         * Hand-written, and the decoder mirrors this order exactly. center is written as a fixed
         * 8-byte long: AT_PLAYER, which is Long.MIN_VALUE, would take 10 bytes as a varlong.
         * writeLongArray writes a varint length followed by 8 bytes per chunk value.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TerritoryAction> CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeVarInt(p.action()); buf.writeLongArray(p.chunks());
                    buf.writeUtf(p.owner()); buf.writeVarInt(p.radius()); buf.writeLong(p.center()); },
                buf -> new TerritoryAction(buf.readVarInt(), buf.readLongArray(), buf.readUtf(),
                        buf.readVarInt(), buf.readLong()));

        /**
         * Convenience form for actions that need no owner. It fills in an empty owner, radius 0
         * and AT_PLAYER as the center.
         */
        public TerritoryAction(int action, long[] chunks) {
            this(action, chunks, "", 0, AT_PLAYER);
        }

        /**
         * Same as the two-argument form, but with an explicit owner. Radius and center still
         * default to 0 and AT_PLAYER.
         */
        public TerritoryAction(int action, long[] chunks, String owner) {
            this(action, chunks, owner, 0, AT_PLAYER);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: edit one territory setting (kind codes below). */
    public record TerritoryEdit(int kind, int a, int b, String text, String owner) implements CustomPacketPayload {
        /**
         * Kinds 0 to 27, all below 128, so each encodes as one varint byte. The codec does not tie
         * a and b to any particular kind.
         */
        public static final int PERM = 0, EXPLOSIONS = 1, PVP = 2, ADD_ALLY = 3, REMOVE_ALLY = 4,
                ALLY_RIGHTS = 5, NAME = 6, COLOR = 7, ICON = 8, ENTER_MSG = 9, LEAVE_MSG = 10,
                ENTER_COLOR = 11, LEAVE_COLOR = 12, MSG_MODE = 13, ENTER_SOUND = 14, LEAVE_SOUND = 15,
                ENTER_PITCH = 16, LEAVE_PITCH = 17, ENTER_VOLUME = 18, LEAVE_VOLUME = 19, FIRE = 20,
                ALLY_PERMS = 21, ALLY_EXPIRY = 22, CANCEL_INVITE = 23, ACCEPT_INVITE = 24,
                DECLINE_INVITE = 25, LEAVE = 26, NOTIFY = 27;
        public static final Type<TerritoryEdit> TYPE = id("territory_edit");
        /**
         * a and b are varints, so a negative value costs five bytes. Wire order is kind, a, b,
         * text, owner.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TerritoryEdit> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, TerritoryEdit::kind, ByteBufCodecs.VAR_INT, TerritoryEdit::a,
                ByteBufCodecs.VAR_INT, TerritoryEdit::b, STRING, TerritoryEdit::text,
                STRING, TerritoryEdit::owner, TerritoryEdit::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server (admin): territory admin request as JSON. */
    public record TerritoryAdmin(String json) implements CustomPacketPayload {
        public static final Type<TerritoryAdmin> TYPE = id("territory_admin");
        /**
         * The whole request is one LONG_STRING, up to 16384 characters.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TerritoryAdmin> CODEC =
                LONG_STRING.cast().map(TerritoryAdmin::new, TerritoryAdmin::json);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: territory config as JSON. */
    public record TerritoryConfigSync(String json) implements CustomPacketPayload {
        /**
         * The wire id is territory_config and not the record's name. Renaming the record does not
         * change the id, but changing this path does.
         */
        public static final Type<TerritoryConfigSync> TYPE = id("territory_config");
        public static final StreamCodec<RegistryFriendlyByteBuf, TerritoryConfigSync> CODEC =
                LONG_STRING.cast().map(TerritoryConfigSync::new, TerritoryConfigSync::json);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: an admin panel request (kind codes below). */
    public record AdminRequest(int kind, String arg) implements CustomPacketPayload {
        /**
         * Five kinds, 0 to 4. arg is a STRING capped at 4096 characters.
         */
        public static final int CHECK = 0, STATS = 1, PLAYERS = 2, PLAYER = 3, ACTION = 4;
        public static final Type<AdminRequest> TYPE = id("admin_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminRequest> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, AdminRequest::kind, STRING, AdminRequest::arg, AdminRequest::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: scan an entity or a block position. */
    public record ScanRequest(boolean entity, int entityId, long pos) implements CustomPacketPayload {
        public static final Type<ScanRequest> TYPE = id("scan_request");
        /**
         * All three fields are always sent, whichever one the entity flag selects. pos is a
         * varlong, so a negative packed value takes the full 10 bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ScanRequest> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, ScanRequest::entity, ByteBufCodecs.VAR_INT, ScanRequest::entityId,
                ByteBufCodecs.VAR_LONG, ScanRequest::pos, ScanRequest::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: the result of a scan. */
    public record ScanResult(String result, String name) implements CustomPacketPayload {
        public static final Type<ScanResult> TYPE = id("scan_result");
        /**
         * Two STRING fields, with result written before name.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ScanResult> CODEC = StreamCodec.composite(
                STRING, ScanResult::result, STRING, ScanResult::name, ScanResult::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: stress-port screen data. */
    public record StressPortData(CompoundTag data) implements CustomPacketPayload {
        public static final Type<StressPortData> TYPE = id("stress_port_data");
        /**
         * A one-pair composite around TRUSTED_COMPOUND_TAG. That codec reads with an unlimited NBT
         * accounter, so it applies no heap quota, unlike COMPOUND_TAG.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StressPortData> CODEC = StreamCodec.composite(
                ByteBufCodecs.TRUSTED_COMPOUND_TAG, StressPortData::data, StressPortData::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: stress-port screen actions. */
    public record StressPortAction(BlockPos pos, int action, String key, String task)
            implements CustomPacketPayload {
        /**
         * Extends EnergyPortAction's four codes with SET_OUTPUT and TOGGLE_RUN, keeping the same
         * numbers for 0 to 3.
         */
        public static final int INPUT = 0, OUTPUT = 1, BIND = 2, UNBIND = 3, SET_OUTPUT = 4, TOGGLE_RUN = 5;
        public static final Type<StressPortAction> TYPE = id("stress_port_action");
        /**
         * Same wire shape as EnergyPortAction: packed position, action varint, key, task.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StressPortAction> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, StressPortAction::pos, ByteBufCodecs.VAR_INT,
                StressPortAction::action, STRING, StressPortAction::key, STRING,
                StressPortAction::task, StressPortAction::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: admin panel data of one kind. */
    public record AdminData(int kind, CompoundTag data) implements CustomPacketPayload {
        public static final Type<AdminData> TYPE = id("admin_data");
        /**
         * The kind varint comes first, then a tag read without a heap quota through
         * TRUSTED_COMPOUND_TAG.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminData> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, AdminData::kind, ByteBufCodecs.TRUSTED_COMPOUND_TAG, AdminData::data,
                AdminData::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: resource-port screen data. */
    public record ResourcePortData(CompoundTag data) implements CustomPacketPayload {
        public static final Type<ResourcePortData> TYPE = id("resource_port_data");
        /**
         * Same quota-free single-tag layout as StressPortData.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ResourcePortData> CODEC = StreamCodec.composite(
                ByteBufCodecs.TRUSTED_COMPOUND_TAG, ResourcePortData::data, ResourcePortData::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: resource-port screen actions. */
    public record ResourcePortAction(BlockPos pos, int action, String key, String task)
            implements CustomPacketPayload {
        public static final Type<ResourcePortAction> TYPE = id("resource_port_action");
        /**
         * Same byte layout as the energy and stress port actions. This record declares no named
         * action codes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ResourcePortAction> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ResourcePortAction::pos, ByteBufCodecs.VAR_INT,
                ResourcePortAction::action, STRING, ResourcePortAction::key, STRING,
                ResourcePortAction::task, ResourcePortAction::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: territory log data. */
    public record TerritoryLog(CompoundTag data) implements CustomPacketPayload {
        public static final Type<TerritoryLog> TYPE = id("territory_log");
        /**
         * A single tag read through TRUSTED_COMPOUND_TAG, without a size quota.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TerritoryLog> CODEC = StreamCodec.composite(
                ByteBufCodecs.TRUSTED_COMPOUND_TAG, TerritoryLog::data, TerritoryLog::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: buy a shop offer by id. */
    public record ShopBuy(String offerId) implements CustomPacketPayload {
        public static final Type<ShopBuy> TYPE = id("shop_buy");
        /**
         * Only the offer id is sent, as one STRING.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ShopBuy> CODEC =
                STRING.cast().map(ShopBuy::new, ShopBuy::offerId);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server (editor): replace the shop. */
    public record ShopEdit(Shop shop) implements CustomPacketPayload {
        public static final Type<ShopEdit> TYPE = id("shop_edit");
        /**
         * The whole shop is written by Shop.STREAM_CODEC.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ShopEdit> CODEC =
                Shop.STREAM_CODEC.map(ShopEdit::new, ShopEdit::shop);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server (admin): request shop info or reset the shop. */
    public record ShopAdmin(int action) implements CustomPacketPayload {
        /**
         * Two codes, 0 and 1, each a single varint byte.
         */
        public static final int INFO = 0, RESET = 1;
        public static final Type<ShopAdmin> TYPE = id("shop_admin");
        public static final StreamCodec<RegistryFriendlyByteBuf, ShopAdmin> CODEC =
                ByteBufCodecs.VAR_INT.cast().map(ShopAdmin::new, ShopAdmin::action);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: when the shop next resets. */
    public record ShopInfo(long nextReset) implements CustomPacketPayload {
        public static final Type<ShopInfo> TYPE = id("shop_info");
        /**
         * One varlong. A negative value would take 10 bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ShopInfo> CODEC =
                ByteBufCodecs.VAR_LONG.cast().map(ShopInfo::new, ShopInfo::nextReset);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: a config request; long text is sent in numbered parts. */
    public record ConfigRequest(int action, String root, String path, String text, int index, int total)
            implements CustomPacketPayload {
        public static final Type<ConfigRequest> TYPE = id("config_request");
        /**
         * Each part's text is capped inline at 8192 characters. index and total travel with every
         * part, so a 20000-character text needs at least three requests. Six pairs in this order:
         * action, root, path, text, index, total.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ConfigRequest> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ConfigRequest::action, STRING, ConfigRequest::root,
                STRING, ConfigRequest::path, ByteBufCodecs.stringUtf8(8192), ConfigRequest::text,
                ByteBufCodecs.VAR_INT, ConfigRequest::index, ByteBufCodecs.VAR_INT, ConfigRequest::total,
                ConfigRequest::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: the reply to a ConfigRequest. */
    public record ConfigResponse(int action, String root, String path, String text, int index, int total,
                                 boolean ok) implements CustomPacketPayload {
        public static final Type<ConfigResponse> TYPE = id("config_response");
        /**
         * Hand-written, with explicit limits on both sides: root and path at 4096 characters, text
         * at 400000. The reads pass the same limits. Changing one side alone makes valid replies
         * fail to decode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ConfigResponse> CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeVarInt(p.action()); buf.writeUtf(p.root(), 4096);
                    buf.writeUtf(p.path(), 4096); buf.writeUtf(p.text(), 400000);
                    buf.writeVarInt(p.index()); buf.writeVarInt(p.total()); buf.writeBoolean(p.ok()); },
                buf -> new ConfigResponse(buf.readVarInt(), buf.readUtf(4096), buf.readUtf(4096),
                        buf.readUtf(400000), buf.readVarInt(), buf.readVarInt(), buf.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: add, edit, remove or share a waypoint (action codes in WaypointEngine). */
    public record WaypointAction(int action, String id, String name, int x, int y, int z, String icon,
                                 int color) implements CustomPacketPayload {
        /**
         * Qualified because the id component's accessor shadows the outer id(String) here.
         */
        public static final Type<WaypointAction> TYPE = Payloads.id("waypoint_action");
        /**
         * Coordinates and colour are fixed 4-byte ints, so a negative coordinate costs the same as
         * a positive one. The strings use writeUtf's 32767-character default, and the decoder
         * reads in the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, WaypointAction> CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeVarInt(p.action()); buf.writeUtf(p.id()); buf.writeUtf(p.name());
                    buf.writeInt(p.x()); buf.writeInt(p.y()); buf.writeInt(p.z());
                    buf.writeUtf(p.icon()); buf.writeInt(p.color()); },
                buf -> new WaypointAction(buf.readVarInt(), buf.readUtf(), buf.readUtf(), buf.readInt(),
                        buf.readInt(), buf.readInt(), buf.readUtf(), buf.readInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: whether waypoints are on, the player's slot count and the HUD distance. */
    public record WaypointInfo(boolean enabled, int slots, int distance) implements CustomPacketPayload {
        public static final Type<WaypointInfo> TYPE = id("waypoint_info");
        /**
         * One boolean byte, then two varints: slots, then distance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, WaypointInfo> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, WaypointInfo::enabled, ByteBufCodecs.VAR_INT, WaypointInfo::slots,
                ByteBufCodecs.VAR_INT, WaypointInfo::distance, WaypointInfo::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: a map ping of a teammate. */
    public record PingData(String sender, int color, BlockPos pos, String dim, String label, String icon)
            implements CustomPacketPayload {
        public static final Type<PingData> TYPE = id("ping_data");
        /**
         * Six pairs. The colour is ByteBufCodecs.INT, a fixed 4 bytes, and the position is a
         * packed long. Wire order is sender, color, pos, dim, label, icon.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PingData> CODEC = StreamCodec.composite(
                STRING, PingData::sender, ByteBufCodecs.INT, PingData::color, BlockPos.STREAM_CODEC, PingData::pos,
                STRING, PingData::dim, STRING, PingData::label, STRING, PingData::icon, PingData::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: ping the aimed-at block or entity. */
    public record PingSend(BlockPos pos, String label, String icon) implements CustomPacketPayload {
        public static final Type<PingSend> TYPE = id("ping_send");
        /**
         * The position comes first, then label and icon, each a STRING.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PingSend> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, PingSend::pos, STRING, PingSend::label, STRING, PingSend::icon,
                PingSend::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: look-at info for a block (kind 0, pos) or an entity (kind 1, entityId). */
    public record LookRequest(int kind, BlockPos pos, int entityId) implements CustomPacketPayload {
        public static final Type<LookRequest> TYPE = id("look_request");
        /**
         * The position and the entity id are both always sent, whichever one kind selects.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, LookRequest> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, LookRequest::kind, BlockPos.STREAM_CODEC, LookRequest::pos,
                ByteBufCodecs.VAR_INT, LookRequest::entityId, LookRequest::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: the answer to a LookRequest. */
    public record LookData(int kind, BlockPos pos, int entityId, CompoundTag data) implements CustomPacketPayload {
        public static final Type<LookData> TYPE = id("look_data");
        /**
         * Echoes the request's kind, position and entity id, then a tag read under COMPOUND_TAG's
         * 2097152-byte heap quota.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, LookData> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, LookData::kind, BlockPos.STREAM_CODEC, LookData::pos,
                ByteBufCodecs.VAR_INT, LookData::entityId, ByteBufCodecs.COMPOUND_TAG, LookData::data,
                LookData::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: the materials inside the bags a player carries. */
    public record MaterialBags(CompoundTag data) implements CustomPacketPayload {
        public static final Type<MaterialBags> TYPE = id("material_bags");
        /**
         * A single quota-limited COMPOUND_TAG.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MaterialBags> CODEC =
                ByteBufCodecs.COMPOUND_TAG.cast().map(MaterialBags::new, MaterialBags::data);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: ask for a MaterialBags report. */
    public record MaterialBagsRequest() implements CustomPacketPayload {
        public static final Type<MaterialBagsRequest> TYPE = id("material_bags_request");
        /**
         * Writes no bytes. StreamCodec.unit always returns this one instance, and any
         * MaterialBagsRequest equals it, so encoding never throws.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MaterialBagsRequest> CODEC =
                StreamCodec.unit(new MaterialBagsRequest());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client->server: the conversation with this NPC entity is over. */
    public record NpcTalkEnd(int entityId) implements CustomPacketPayload {
        public static final Type<NpcTalkEnd> TYPE = id("npc_talk_end");
        /**
         * Sends only the entity id as a varint.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, NpcTalkEnd> CODEC =
                ByteBufCodecs.VAR_INT.cast().map(NpcTalkEnd::new, NpcTalkEnd::entityId);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server->client: a notice card (accept/decline are commands, empty = no button). */
    public record Notice(String kind, net.minecraft.network.chat.Component title,
                         net.minecraft.network.chat.Component text, String accept, String decline)
            implements CustomPacketPayload {
        public static final Type<Notice> TYPE = id("notice");
        /**
         * Five pairs. kind, accept and decline use STRING, capped at 4096 characters. title and
         * text use the Component codec, which needs the registry-aware buffer.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Notice> CODEC = StreamCodec.composite(
                STRING, Notice::kind,
                net.minecraft.network.chat.ComponentSerialization.TRUSTED_STREAM_CODEC, Notice::title,
                net.minecraft.network.chat.ComponentSerialization.TRUSTED_STREAM_CODEC, Notice::text,
                STRING, Notice::accept, STRING, Notice::decline, Notice::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

}
