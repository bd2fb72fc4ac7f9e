// Stand-in for the game's sound categories; the mod uses only the music one.
package net.minecraft.sounds;

public enum SoundSource {
    MUSIC
}
