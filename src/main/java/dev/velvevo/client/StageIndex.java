package dev.velvevo.client;

import dev.velvevo.quest.Chapter;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.TimedStage;
import dev.velvevo.quest.reward.Reward;
import dev.velvevo.quest.reward.StageReward;
import dev.velvevo.quest.task.StageTask;
import dev.velvevo.quest.task.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Builds the cross-reference the stage manager shows: for every stage name the pack uses anywhere
 *  (granted by a quest reward, a chapter, or a timer; used as a lock by a recipe/block/mob/...), who
 *  grants it and who it opens up. Purely client-side and derived live. */
public final class StageIndex {

    private StageIndex() {
    }

    /** One reference entry: where the stage comes from (usedBy empty == nothing opens, a dead grant)
     *  or where it's spent (grantedBy empty == no known grant in the pack). */
    public static final class Info {
        public final String stage;
        public final List<Component> grantedBy = new ArrayList<>();
        public final List<Component> usedBy = new ArrayList<>();
        public boolean defined;

        Info(String stage) {
            this.stage = stage;
        }

        /** Owned as of the latest cached progress. */
        public boolean owned() {
            // Reads the live cached progress, so the answer follows the latest sync rather than
            // the moment collect() ran.
            return ClientQuestData.progress.stages.contains(stage);
        }
    }

    /** name -> reference info, alphabetical (TreeMap). */
    public static Map<String, Info> collect() {
        // The TreeMap keeps stage names sorted and holds one entry per name.
        Map<String, Info> map = new TreeMap<>();
        QuestBook book = ClientQuestData.book;

        // quests: their own stage rewards + every use-stage task; chapters: rewards + requires
        for (Chapter c : book.chapters) {
            for (Quest q : c.quests) {
                // Quests with a blank title are listed by their id.
                String title = q.title().isBlank() ? q.id() : q.title();
                for (Reward r : q.rewards()) {
                    if (r instanceof StageReward sr) {
                        info(map, sr.stage()).grantedBy.add(Component.translatable("velvevo.stages.by_quest", title));
                    }
                }
                for (Task t : q.tasks()) {
                    if (t instanceof StageTask st) {
                        info(map, st.stage()).usedBy.add(Component.translatable("velvevo.stages.use_task", title));
                    }
                }
            }
            for (Reward r : c.rewards) {
                if (r instanceof StageReward sr) {
                    info(map, sr.stage()).grantedBy.add(Component.translatable("velvevo.stages.by_chapter", c.title));
                }
            }
            for (String req : c.requires) {
                // Quest and chapter locks in requires are not stages and are skipped.
                String s = stageOf(req);
                if (s != null) {
                    info(map, s).usedBy.add(Component.translatable("velvevo.stages.use_chapter", c.title));
                }
            }
        }

        for (String s : book.stages) {
            // Marks only the stages the book declares. Stages met only through references stay
            // undefined.
            info(map, s).defined = true;
        }

        // timed stages grant themselves (no rewards needed)
        for (TimedStage t : book.timedStages) {
            info(map, t.stage()).grantedBy.add(Component.translatable("velvevo.stages.by_timed"));
        }

        // all locks known to the client -> the stages they mention
        locks(map, ClientRecipeStatus.status.locked(), "velvevo.stages.use_recipe");
        locks(map, ClientRecipeStatus.status.lockedOutputs(), "velvevo.stages.use_item");
        locks(map, ClientRecipeStatus.blocks.locked(), "velvevo.stages.use_block");
        locks(map, ClientRecipeStatus.dimensions.locked(), "velvevo.stages.use_dimension");
        locks(map, ClientRecipeStatus.loot.locked(), "velvevo.stages.use_loot");
        locks(map, ClientRecipeStatus.rule("mobs").locked(), "velvevo.stages.use_mob");
        locks(map, ClientRecipeStatus.rule("enchantments").locked(), "velvevo.stages.use_enchant");

        // ensure every stage the player currently holds gets listed, even if nothing references it
        for (String s : ClientQuestData.progress.stages) {
            info(map, s);
        }
        return map;
    }

    private static void locks(Map<String, Info> map, Map<ResourceLocation, String> locked, String key) {
        locked.forEach((id, lock) -> {
            String s = stageOf(lock);
            if (s != null) {
                info(map, s).usedBy.add(Component.translatable(key, id.toString()));
            }
        });
    }

    /** The stage a lock key needs, or null when it's a quest-completion / chapter lock or blank. */
    @Nullable
    public static String stageOf(String lock) {
        // "stage:iron_age" and bare "iron_age" both give "iron_age". Keys prefixed "quest:" or
        // "chapter:" give null.
        if (lock.startsWith("stage:")) {
            return lock.substring("stage:".length());
        }
        if (lock.startsWith("quest:") || lock.startsWith("chapter:")) {
            return null;
        }
        return lock.isBlank() ? null : lock; // bare name: treated as a stage
    }

    private static Info info(Map<String, Info> map, String stage) {
        // Grants and uses from every source add to the same Info for a name.
        return map.computeIfAbsent(stage, Info::new);
    }
}
