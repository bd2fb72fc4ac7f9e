// Stand-in for the game's sound manager: which sound categories are playing, and stopping them.
package net.minecraft.client.sounds;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    /** The game's own music plays from the start. */
    public final Set<SoundSource> playing = EnumSet.allOf(SoundSource.class);

    /** Stops the sounds of that category; a null id stops all of them. */
    public void m_120386_(ResourceLocation id, SoundSource source) {
        if (id == null && playing.remove(source)) {
            System.out.println("[game] Stopped the " + source + " sounds");
        }
    }
}
