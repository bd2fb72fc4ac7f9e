package mod.fishydish.MusicalTimes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The mod loads, ticks, and keeps a folder and a config.json per music type. */
class ModLoadingTest {
    @Test
    void setupCreatesEveryFolderAndTicksReachTheManager() throws Exception {
        // load sets the mod up only once per run, so this check runs before reset empties the
        // folders and sees the files that setup wrote.
        TestClient.load();
        for (MusicType type : MusicType.values()) {
            assertTrue(new File(TestClient.folder(type), "config.json").isFile(), type + " has its config.json");
        }
        // reset puts the client back in the main menu, so the first tick is expected to choose
        // MENU.
        TestClient.reset();
        Main.tick();
        assertEquals(MusicType.MENU, TestClient.field(MusicManager.class, null, "currentMusicType"));
        // With no day time given, the new world keeps the day time of the previous world, or 0
        // from the menu; only the dimension matters here.
        Main.command("world minecraft:the_nether");
        Main.tick();
        assertEquals(MusicType.NETHER, TestClient.field(MusicManager.class, null, "currentMusicType"));
    }

    @Test
    void configsHoldDefaultsListOggFilesAndKeepEdits() throws Exception {
        TestClient.reset();
        // The upper-case B.OGG checks that the extension is matched regardless of case.
        TestClient.addTracks(MusicType.DAY, "a.ogg", "B.OGG");
        Files.writeString(new File(TestClient.folder(MusicType.DAY), "notes.txt").toPath(), "not music");
        TestClient.writeConfig(MusicType.DAY, "{\"masterVolume\": 55, \"timeBetweenSongs\": 5, \"volumeLevels\": {\"a.ogg\": 30}}");
        // NIGHT gets an empty file and END gets JSON with a trailing comma; the loop below expects
        // both to end up holding their type's defaults.
        TestClient.writeConfig(MusicType.NIGHT, "");
        TestClient.writeConfig(MusicType.END, "{\"masterVolume\": 55,}");
        MusicManager.reload();

        // Expected master volume and time between songs for each type after the reload; DAY is
        // left out because its own config sets other values.
        Map<MusicType, int[]> defaults = Map.of(MusicType.MENU, new int[] {80, 3}, MusicType.BOSS, new int[] {70, 0},
                MusicType.NIGHT, new int[] {40, 60}, MusicType.NETHER, new int[] {40, 60}, MusicType.END, new int[] {40, 60});
        for (Map.Entry<MusicType, int[]> entry : defaults.entrySet()) {
            JsonObject config = read(entry.getKey());
            assertEquals(entry.getValue()[0], config.get("masterVolume").getAsInt(), entry.getKey() + " master volume");
            assertEquals(entry.getValue()[1], config.get("timeBetweenSongs").getAsInt(), entry.getKey() + " time between songs");
            assertTrue(config.get("enabled").getAsBoolean());
        }
        JsonObject day = read(MusicType.DAY);
        assertEquals(55, day.get("masterVolume").getAsInt());
        assertEquals(5, day.get("timeBetweenSongs").getAsInt());
        JsonObject volumes = day.getAsJsonObject("volumeLevels");
        assertEquals(30, volumes.get("a.ogg").getAsInt());
        // A file with no entry is expected to be listed at 100, and a file that is not .ogg is
        // expected not to be listed at all.
        assertEquals(100, volumes.get("B.OGG").getAsInt());
        assertFalse(volumes.has("notes.txt"));
    }

    private static JsonObject read(MusicType type) throws Exception {
        return JsonParser.parseString(Files.readString(new File(TestClient.folder(type), "config.json").toPath())).getAsJsonObject();
    }
}
