package dev.velvevo.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.npc.NpcDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

/**
 * The full quest book: an ordered list of chapters, the treasures, timed stages (see
 * {@link TimedStage}), stages, NPCs, event lists and the shop, plus an index from quest id to
 * quest and chapter. The book is mutable; rebuild the index via {@link #reindex} after edits.
 */
public final class QuestBook {

    public static final Codec<QuestBook> CODEC = RecordCodecBuilder.create(i -> i.group(
            Chapter.CODEC.listOf().fieldOf("chapters").forGetter(b -> b.chapters),
            Treasure.CODEC.listOf().optionalFieldOf("treasures", List.of()).forGetter(b -> b.treasures),
            TimedStage.CODEC.listOf().optionalFieldOf("timed_stages", List.of()).forGetter(b -> b.timedStages),
            Codec.STRING.listOf().optionalFieldOf("stages", List.of()).forGetter(b -> b.stages),
            NpcDef.CODEC.listOf().optionalFieldOf("npcs", List.of()).forGetter(b -> b.npcs),
            EventDef.CODEC.listOf().optionalFieldOf("events", List.of()).forGetter(b -> b.events),
            Shop.CODEC.optionalFieldOf("shop", Shop.EMPTY).forGetter(b -> b.shop)
    ).apply(i, (chapters, treasures, timed, stages, npcs, events, shop) -> {
        // The constructor indexes the chapters. The lists added afterwards hold no quests, so they
        // need no reindex.
        QuestBook b = new QuestBook(chapters, treasures);
        b.timedStages.addAll(timed);
        b.stages.addAll(stages);
        b.npcs.addAll(npcs);
        b.events.addAll(events);
        b.shop = shop;
        return b;
    }));

    public static final StreamCodec<RegistryFriendlyByteBuf, QuestBook> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC, () -> NbtAccounter.create(64 * 1024 * 1024));

    public final List<Chapter> chapters;
    /** All configured treasures, looked up by id. */
    public final List<Treasure> treasures;
    /** Timed stages. */
    public final List<TimedStage> timedStages = new ArrayList<>();
    /** Plain named stages. */
    public final List<String> stages = new ArrayList<>();
    /** NPC definitions. */
    public final List<NpcDef> npcs = new ArrayList<>();
    /** The shop configuration. */
    public Shop shop = Shop.EMPTY;
    /** Event-list definitions. */
    public final List<EventDef> events = new ArrayList<>();

    @Nullable
    public EventDef event(String id) {
        for (EventDef e : events) if (e.id().equals(id)) return e;
        return null;
    }

    /** Add or replace (same id) an event list. */
    public void upsertEvent(EventDef def) {
        // A replacement keeps the existing position; a new id is appended.
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).id().equals(def.id())) { events.set(i, def); return; }
        }
        events.add(def);
    }

    @Nullable
    public NpcDef npc(String id) {
        for (NpcDef n : npcs) if (n.id().equals(id)) return n;
        return null;
    }

    /** Add or replace an NPC (same id). */
    public void upsertNpc(NpcDef def) {
        for (int i = 0; i < npcs.size(); i++) {
            if (npcs.get(i).id().equals(def.id())) { npcs.set(i, def); return; }
        }
        npcs.add(def);
    }

    /**
     * Both maps go stale after direct edits to a chapter's quest list, until reindex runs.
     */
    private final Map<String, Quest> questsById = new HashMap<>();
    private final Map<String, Chapter> chapterByQuest = new HashMap<>();

    public QuestBook(List<Chapter> chapters, List<Treasure> treasures) {
        // Copied into ArrayLists so the book stays editable even when given immutable or decoded
        // lists.
        this.chapters = new ArrayList<>(chapters);
        this.treasures = new ArrayList<>(treasures);
        reindex();
    }

    public QuestBook(List<Chapter> chapters) {
        this(chapters, List.of());
    }

    public static QuestBook empty() {
        return new QuestBook(List.of());
    }

    /** Copy with every chapter copied; the other lists are copied shallowly. */
    public QuestBook copy() {
        QuestBook b = new QuestBook(
                chapters.stream().map(Chapter::copy).toList(),
                treasures);
        // These elements are shared with the original; only chapters get their own copies.
        b.timedStages.addAll(timedStages);
        b.stages.addAll(stages);
        b.npcs.addAll(npcs);
        b.events.addAll(events);
        b.shop = shop;
        return b;
    }

    @Nullable
    public Treasure treasure(String id) {
        for (Treasure t : treasures) if (t.id().equals(id)) return t;
        return null;
    }

    /** Add or replace (same id) a treasure. */
    public void upsertTreasure(Treasure t) {
        for (int i = 0; i < treasures.size(); i++) {
            if (treasures.get(i).id().equals(t.id())) { treasures.set(i, t); return; }
        }
        treasures.add(t);
    }

    /**
     * Rebuild the quest index. Call after any structural edit.
     */
    public void reindex() {
        questsById.clear();
        chapterByQuest.clear();
        for (Chapter c : chapters) {
            for (Quest q : c.quests) {
                // With duplicate ids, the quest seen last (later chapter, or later in its list)
                // wins in both maps.
                questsById.put(q.id(), q);
                chapterByQuest.put(q.id(), c);
            }
        }
    }

    @Nullable
    public Quest quest(String id) {
        return questsById.get(id);
    }

    @Nullable
    public Chapter chapterOf(String questId) {
        return chapterByQuest.get(questId);
    }

    @Nullable
    public Chapter chapter(String id) {
        for (Chapter c : chapters) if (c.id.equals(id)) return c;
        return null;
    }

    /**
     * A live view of the index in hash order, not chapter order.
     */
    public Iterable<Quest> allQuests() {
        return questsById.values();
    }

    public int questCount() {
        return questsById.size();
    }

    // ---- structural editing helpers ----

    /** Add or replace (same id) a quest in the given chapter. Reindexes. */
    public void upsertQuest(String chapterId, Quest quest) {
        Chapter target = chapter(chapterId);
        // An unknown chapter id makes the call a silent no-op.
        if (target == null) return;
        Chapter old = chapterOf(quest.id());
        // In the same chapter the quest is replaced where it stands. Otherwise it is removed from
        // its old chapter and appended to the end of the target.
        if (old == target) {
            target.quests.replaceAll(q -> q.id().equals(quest.id()) ? quest : q);
        } else {
            if (old != null) old.quests.removeIf(q -> q.id().equals(quest.id()));
            target.quests.add(quest);
        }
        reindex();
    }

    /** Remove a quest and scrub it from every chapter's dependency lists. */
    public void deleteQuest(String questId) {
        for (Chapter c : chapters) {
            c.quests.removeIf(q -> q.id().equals(questId));
            c.quests.replaceAll(q -> q.dependencies().contains(questId)
                    ? q.withDependencies(q.dependencies().stream().filter(d -> !d.equals(questId)).toList())
                    : q);
        }
        reindex();
    }

    /** Remove a whole chapter and its quests. Reindexes. */
    public void deleteChapter(String chapterId) {
        Chapter c = chapter(chapterId);
        if (c == null) return;
        // Iterates a copy because deleteQuest removes from c.quests. Each call also strips the
        // quest from dependency lists in every chapter and reindexes.
        for (Quest q : List.copyOf(c.quests)) deleteQuest(q.id());
        chapters.remove(c);
        reindex();
    }
}
