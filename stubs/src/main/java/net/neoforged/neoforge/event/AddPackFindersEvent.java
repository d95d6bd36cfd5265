// Stand-in for NeoForge's net.neoforged.neoforge.event.AddPackFindersEvent: mods offer extra resource/data packs (mod bus).
package net.neoforged.neoforge.event;

import java.util.function.Consumer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType packType;
    private final Consumer<Pack> packs;

    /** packs receives every pack the added sources offer. */
    public AddPackFindersEvent(PackType packType, Consumer<Pack> packs) {
        this.packType = packType;
        this.packs = packs;
    }

    public PackType getPackType() {
        return packType;
    }

    /** A pack source: called at once with the consumer that collects its packs. */
    public void addRepositorySource(Consumer<Consumer<Pack>> source) {
        source.accept(packs);
    }
}
