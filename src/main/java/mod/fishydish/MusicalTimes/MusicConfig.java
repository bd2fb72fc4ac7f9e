/*
 * Holds per-music-type settings that are saved as pretty-printed JSON with Gson: an enabled flag,
 * the time between songs, a master volume and per-file volumes, both from 0 to 100. load() reads a
 * file or falls back to the defaults for the given MusicType. updateWithFiles() adds entries for
 * newly found files, and save() writes the result back.
 */
package mod.fishydish.MusicalTimes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MusicConfig {
    private boolean enabled = true;
    private int timeBetweenSongs = 20;
    private int masterVolume = 100; // Volume principal du type de musique (0-100)
    private Map<String, Integer> volumeLevels = new HashMap<>(); // Volume individuel par chanson (0-100)

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTimeBetweenSongs() {
        return timeBetweenSongs;
    }

    public void setTimeBetweenSongs(int timeBetweenSongs) {
        this.timeBetweenSongs = timeBetweenSongs;
    }

    /**
     * Combines both percentages. For example, a song at 50 under a master of 40 gives 0.5 × 0.4 =
     * 0.2. A file with no entry counts as 100.
     */
    public float getVolumeForFile(String fileName) {
        // Récupérer le volume individuel
        int songVolume = volumeLevels.getOrDefault(fileName, 100);

        // Calculer le volume final : volume_chanson * volume_master
        return (songVolume / 100.0f) * (masterVolume / 100.0f);
    }

    public void setVolumeForFile(String fileName, int volume) {
        // Clamps to 0..100, so 150 is stored as 100.
        volumeLevels.put(fileName, Math.max(0, Math.min(100, volume)));
    }

    public int getMasterVolume() {
        return masterVolume;
    }

    public void setMasterVolume(int masterVolume) {
        this.masterVolume = Math.max(0, Math.min(100, masterVolume));
    }

    public Map<String, Integer> getVolumeLevels() {
        return volumeLevels;
    }

    /**
     * Returns a config in every case and never throws. Read and parse errors are logged, and type
     * defaults are used without rewriting the file.
     */
    public static MusicConfig load(File configFile, MusicType type) {
        MusicConfig config;

        if (configFile.exists()) {
            try (Reader reader = new FileReader(configFile)) {
                config = GSON.fromJson(reader, MusicConfig.class);
                // An empty file makes Gson return null.
                if (config == null) {
                    config = new MusicConfig();
                    config.setDefaultsForType(type);
                } else {
                    // Pour les configs existantes, appliquer les valeurs par défaut si elles ne sont pas définies
                    if (config.masterVolume == 0 && config.volumeLevels.isEmpty()) {
                        config.setDefaultsForType(type);
                    }
                }
            } catch (IOException | JsonParseException e) {
                MusicalTimes.LOGGER.error("Failed to load config from " + configFile, e);
                config = new MusicConfig();
                config.setDefaultsForType(type);
            }
        } else {
            config = new MusicConfig();
            config.setDefaultsForType(type);
        }

        return config;
    }

    // Définir les valeurs par défaut selon le type de musique
    private void setDefaultsForType(MusicType type) {
        switch (type) {
            case NIGHT:
                this.masterVolume = 40;
                this.timeBetweenSongs = 60;
                break;
            case DAY:
                this.masterVolume = 40;
                this.timeBetweenSongs = 60;
                break;
            case NETHER:
                this.masterVolume = 40;
                this.timeBetweenSongs = 60;
                break;
            case END:
                this.masterVolume = 40;
                this.timeBetweenSongs = 60;
                break;
            case MENU:
                this.masterVolume = 80;
                this.timeBetweenSongs = 3;
                break;
            case BOSS:
                this.masterVolume = 70;
                this.timeBetweenSongs = 0;
                break;
            // Only the master volume changes here; timeBetweenSongs keeps its initial 20.
            default:
                this.masterVolume = 100; // Volume par défaut
                break;
        }
    }

    /**
     * Adds missing names at 100 and keeps existing values. Names no longer present are not
     * removed.
     */
    public void updateWithFiles(Set<String> fileNames) {
        for (String fileName : fileNames) {
            // Volume individuel par défaut : 100% (on utilisera le masterVolume du type)
            if (!volumeLevels.containsKey(fileName)) {
                volumeLevels.put(fileName, 100);
            }
        }
    }

    public void save(File configFile) {
        try {
            // Creates the folder first so the writer can open the file. Write errors are logged,
            // not thrown.
            configFile.getParentFile().mkdirs();
            try (Writer writer = new FileWriter(configFile)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            MusicalTimes.LOGGER.error("Failed to save config to " + configFile, e);
        }
    }
}
