package mod.fishydish.MusicalTimes;

import java.io.File;

/**
 * One .ogg file of a music type, with its final volume (file volume times master volume, 0 to 1).
 * The file name is the key of the file's entry in config.json.
 */
public class MusicTrack {
    private final File file;
    private final MusicType type;
    private final float volume;

    public MusicTrack(File file, MusicType type, float volume) {
        this.file = file;
        this.type = type;
        this.volume = volume;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return file.getName();
    }

    public MusicType getType() {
        return type;
    }

    public float getVolume() {
        return volume;
    }
}
