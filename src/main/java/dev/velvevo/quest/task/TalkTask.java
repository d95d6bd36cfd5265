/*
 * Talk task holding an id and a required NPC name string, with the interface's default target of
 * 1.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/** Talk to NPC: a task naming the NPC to talk to. */
public record TalkTask(String id, String npc) implements Task {

    /**
     * Without an npc field decoding fails; an absent id is filled from Ids.random and then always
     * written on encode.
     */
    public static final MapCodec<TalkTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
            Codec.STRING.fieldOf("npc").forGetter(TalkTask::npc)
    ).apply(i, (id, npc) -> new TalkTask(id.orElseGet(Ids::random), npc)));

    @Override public Type type() { return Type.TALK; }
}
