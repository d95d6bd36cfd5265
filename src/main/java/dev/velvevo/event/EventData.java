package dev.velvevo.event;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-world event state that must survive restarts. */
public final class EventData extends SavedData {
    /**
     * The third argument is null, so no data-fix type is applied when this tag is loaded.
     */
    private static final SavedData.Factory<EventData> FACTORY = new SavedData.Factory<>(
        EventData::new, EventData::load, null
    );

    /** Events forced on until this tick; cleared by expiry or by {@code stop}. */
    public final Map<String, Long> forcedUntil = new HashMap<>();
    /** Events kept from running until this tick, even while their schedule says they are due. */
    public final Map<String, Long> suppressedUntil = new HashMap<>();
    /** Events that were running at last save — used to spot start/end edges across restarts. */
    public final Set<String> running = new LinkedHashSet<>();
    /** Game-time day index of the last chance-roll, so chance is rolled once per day, not per tick. */
    public long lastRollDay = -1;

    public static EventData get(MinecraftServer server) {
        // Stored once on the overworld under this key, so all dimensions share one instance.
        // Renaming the key orphans any existing saved state.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "velvevo_events");
    }

    private static EventData load(CompoundTag tag, HolderLookup.Provider registries) {
        EventData d = new EventData();
        CompoundTag forced = tag.getCompound("Forced");
        for (String k : forced.getAllKeys()) d.forcedUntil.put(k, forced.getLong(k));
        CompoundTag supp = tag.getCompound("Suppressed");
        for (String k : supp.getAllKeys()) d.suppressedUntil.put(k, supp.getLong(k));
        for (Tag t : tag.getList("Running", Tag.TAG_STRING)) d.running.add(t.getAsString());
        // A missing key becomes -1, not getLong's 0. The first update then only records the day
        // and skips the chance roll. With 0, a world already past day 0 would roll at once.
        d.lastRollDay = tag.contains("LastRollDay") ? tag.getLong("LastRollDay") : -1;
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag forced = new CompoundTag();
        // Event ids become compound keys. Load reads every key back as an id.
        forcedUntil.forEach(forced::putLong);
        tag.put("Forced", forced);

        CompoundTag supp = new CompoundTag();
        suppressedUntil.forEach(supp::putLong);
        tag.put("Suppressed", supp);

        ListTag run = new ListTag();
        running.forEach(id -> run.add(StringTag.valueOf(id)));
        tag.put("Running", run);

        tag.putLong("LastRollDay", lastRollDay);
        return tag;
    }
}
