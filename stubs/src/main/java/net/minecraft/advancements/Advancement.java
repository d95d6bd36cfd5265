// Stand-in for Minecraft's net.minecraft.advancements.Advancement: parent, display, rewards, criteria and requirements (JSON codec).
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display, AdvancementRewards rewards,
                          Map<String, Criterion> criteria, List<List<String>> requirements) {
    public static final Codec<Advancement> CODEC = RecordCodecBuilder.<Advancement>create(i -> i.group(
            ResourceLocation.CODEC.optionalFieldOf("parent").forGetter(Advancement::parent),
            DisplayInfo.CODEC.optionalFieldOf("display").forGetter(Advancement::display),
            AdvancementRewards.CODEC.optionalFieldOf("rewards", AdvancementRewards.EMPTY).forGetter(Advancement::rewards),
            Codec.unboundedMap(Codec.STRING, Criterion.CODEC).fieldOf("criteria").forGetter(Advancement::criteria),
            Codec.STRING.listOf().listOf().optionalFieldOf("requirements", List.of()).forGetter(Advancement::requirements)
    ).apply(i, Advancement::new)).validate(Advancement::validate);

    public Advancement {
        criteria = Map.copyOf(criteria);
        if (requirements.isEmpty()) {
            List<List<String>> each = new ArrayList<>();
            for (String c : criteria.keySet()) each.add(List.of(c));
            requirements = each;
        }
    }

    /**
     * Rejects only requirement names that aren't criteria; Minecraft also rejects criteria that no
     * requirement group names.
     */
    private static DataResult<Advancement> validate(Advancement a) {
        if (a.criteria.isEmpty()) return DataResult.error(() -> "Advancement criteria cannot be empty");
        for (List<String> req : a.requirements)
            for (String c : req)
                if (!a.criteria.containsKey(c)) return DataResult.error(() -> "Unknown criterion '" + c + "' in requirements");
        return DataResult.success(a);
    }

    public boolean isRoot() { return parent.isEmpty(); }

    /**
     * Gives the bare title, while Minecraft wraps it in square brackets, coloured by frame, with a
     * hover description.
     */
    public Optional<Component> name() { return display.map(DisplayInfo::getTitle); }
}
