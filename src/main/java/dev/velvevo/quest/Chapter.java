package dev.velvevo.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.reward.Reward;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * An ordered group of quests with its own decorations, rewards and opening
 * requirements. A chapter with no requires is always open.
 */
public final class Chapter {

    /**
     * A missing id decodes to a fresh random id, and encoding always writes the id, so a saved
     * chapter keeps it from then on. Rewards decode leniently: an unparsable reward is logged and
     * dropped, not failing the chapter.
     */
    public static final Codec<Chapter> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(c -> Optional.of(c.id)),
            Codec.STRING.optionalFieldOf("title", "").forGetter(c -> c.title),
            ItemStack.OPTIONAL_CODEC.optionalFieldOf("icon", ItemStack.EMPTY).forGetter(c -> c.icon),
            Codec.STRING.optionalFieldOf("group", "").forGetter(c -> c.group),
            Quest.CODEC.listOf().optionalFieldOf("quests", List.of()).forGetter(c -> c.quests),
            Decoration.CODEC.listOf().optionalFieldOf("decorations", List.of()).forGetter(c -> c.decorations),
            LenientCodecs.list(Reward.CODEC).optionalFieldOf("rewards", List.of()).forGetter(c -> c.rewards),
            Codec.STRING.listOf().optionalFieldOf("requires", List.of()).forGetter(c -> c.requires),
            Codec.BOOL.optionalFieldOf("hide_locked", false).forGetter(c -> c.hideLocked)
    ).apply(i, (id, title, icon, group, quests, deco, rewards, requires, hideLocked) -> {
        // The constructor copies quests and decorations into new mutable lists. Rewards and
        // requires are final, initially empty lists, so they are appended to rather than assigned.
        Chapter c = new Chapter(id.orElseGet(Ids::random), title, icon, quests, deco);
        c.group = group;
        c.rewards.addAll(rewards);
        c.requires.addAll(requires);
        c.hideLocked = hideLocked;
        return c;
    }));

    public final String id;
    public String title;
    public ItemStack icon;
    /** Editor chapter-group label. */
    public String group = "";
    public final List<Quest> quests;
    public final List<Decoration> decorations;
    /** Rewards belonging to the chapter itself (see rewardKey()). */
    public final List<Reward> rewards = new ArrayList<>();
    /** Requirement strings that must hold to open the chapter; empty = always open. */
    public final List<String> requires = new ArrayList<>();
    /** Hide the chapter while it is locked. */
    public boolean hideLocked;

    public Chapter(String id, String title, ItemStack icon, List<Quest> quests, List<Decoration> decorations) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        // Copy into ArrayList so that editing, for example with upsertDecoration, works even when
        // the caller passed an immutable List.of().
        this.quests = new ArrayList<>(quests);
        this.decorations = new ArrayList<>(decorations);
    }

    public Chapter(String id, String title, ItemStack icon, List<Quest> quests) {
        this(id, title, icon, quests, List.of());
    }

    /** Copy with its own lists and icon stack. */
    public Chapter copy() {
        // Only the lists and the icon stack are new; the Quest, Decoration and Reward objects are
        // the same instances as in this chapter.
        Chapter c = new Chapter(this.id, this.title, this.icon.copy(), this.quests, this.decorations);
        c.group = this.group;
        c.rewards.addAll(this.rewards);
        c.requires.addAll(this.requires);
        c.hideLocked = this.hideLocked;
        return c;
    }

    /** A chapter counts as complete once every one of its quests is finished. */
    public boolean isComplete(PlayerProgress progress) {
        // A chapter with no quests never counts as complete, rather than being trivially complete.
        if (quests.isEmpty()) return false;
        for (Quest q : quests) {
            if (!progress.isCompleted(q.id())) return false;
        }
        return true;
    }

    /** Does the player meet all requirements to open the chapter? Empty list = open. */
    public boolean isUnlocked(QuestBook book, PlayerProgress progress) {
        for (String r : requires) {
            if (!requirementMet(r, book, progress)) return false;
        }
        return true;
    }

    public boolean requirementMet(String r, QuestBook book, PlayerProgress progress) {
        // Matches rewardKey(), so a chapter that lists itself as a requirement does not lock
        // itself out.
        if (r.equals("chapter:" + id)) return true; // a requirement naming its own chapter always holds
        return Requirements.met(r, book, progress);
    }

    /** The key rewards under this chapter use, so chapter:-requirements can point here. */
    public String rewardKey() {
        return "chapter:" + id;
    }

    /** The chapter's icon if set, otherwise the first quest's, otherwise a book. */
    public ItemStack displayIcon() {
        if (!icon.isEmpty()) return icon;
        // Falls through to the first quest's icon only when this chapter has no icon (an empty
        // stack).
        return quests.isEmpty() ? new ItemStack(Items.WRITABLE_BOOK) : quests.getFirst().displayIcon();
    }

    /** Add or replace a decoration by id. */
    public void upsertDecoration(Decoration d) {
        // Linear scan by id. A replaced decoration keeps its place in the list, and a new id goes
        // to the end.
        for (int i = 0; i < decorations.size(); i++) {
            if (decorations.get(i).id().equals(d.id())) {
                decorations.set(i, d);
                return;
            }
        }
        decorations.add(d);
    }
}
