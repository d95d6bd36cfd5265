// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: plays nothing, but remembers what was asked to play.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    public void stop() {
    }

    /** Every sound played so far, oldest first (for the host). */
    public List<SoundInstance> played() {
        return played;
    }
}
