// Stand-in for the game's own music manager (not the mod's class of that name).
package net.minecraft.client.sounds;

public class MusicManager {
    /** The game's own music plays from the start. */
    public boolean playing = true;

    public void m_120186_() {
        if (playing) {
            System.out.println("[game] Game music stopped");
        }
        playing = false;
    }
}
