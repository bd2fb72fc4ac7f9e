/*
 * Tests MusicConfig on its own, without the client: the arithmetic behind each track's volume, the
 * clamping done by the setters, and the rule by which load resets a zero master volume.
 */
package mod.fishydish.MusicalTimes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of MusicConfig that loading and playing rest on. */
class MusicConfigTest {
    @Test
    void volumeIsFileVolumeTimesMasterVolume() {
        MusicConfig config = new MusicConfig();
        config.setMasterVolume(40);
        config.setVolumeForFile("song.ogg", 50);
        // A master volume of 40 and a file volume of 50 give 0.4 × 0.5 = 0.2, while an unlisted
        // file counts as 100 and gives 0.4.
        assertEquals(0.2f, config.getVolumeForFile("song.ogg"), 1e-6);
        assertEquals(0.4f, config.getVolumeForFile("unlisted.ogg"), 1e-6);
    }

    @Test
    void volumesAreClampedToZeroToHundred() {
        MusicConfig config = new MusicConfig();
        // The setters clamp their input: 150 and 120 become 100, and -5 becomes 0.
        config.setMasterVolume(150);
        config.setVolumeForFile("loud.ogg", 120);
        config.setVolumeForFile("quiet.ogg", -5);
        assertEquals(100, config.getMasterVolume());
        assertEquals(100, config.getVolumeLevels().get("loud.ogg"));
        assertEquals(0, config.getVolumeLevels().get("quiet.ogg"));
    }

    @Test
    void zeroMasterIsResetToDefaultsOnlyWithoutFiles(@TempDir Path dir) throws Exception {
        File config = dir.resolve("config.json").toFile();
        Files.writeString(config.toPath(), "{\"masterVolume\": 0, \"timeBetweenSongs\": 9}");
        // With master 0 and no volumeLevels, load is expected to replace both values with the BOSS
        // defaults, 70 and 0, dropping the 9.
        MusicConfig reset = MusicConfig.load(config, MusicType.BOSS);
        assertEquals(70, reset.getMasterVolume());
        assertEquals(0, reset.getTimeBetweenSongs());

        Files.writeString(config.toPath(), "{\"masterVolume\": 0, \"timeBetweenSongs\": 9, \"volumeLevels\": {\"a.ogg\": 100}}");
        // Once a file volume is listed, a master volume of 0 is kept as it is, and so is the 9.
        MusicConfig muted = MusicConfig.load(config, MusicType.BOSS);
        assertEquals(0, muted.getMasterVolume());
        assertEquals(9, muted.getTimeBetweenSongs());
    }
}
