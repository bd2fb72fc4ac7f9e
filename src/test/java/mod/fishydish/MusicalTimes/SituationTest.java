package mod.fishydish.MusicalTimes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The situation the stand-in client shows picks the music; crossfade, disabled types, the game's music, reload. */
class SituationTest {
    @BeforeEach
    void reset() throws Exception {
        TestClient.reset();
    }

    @Test
    void situationPicksTheMusicType() throws Exception {
        // Each tick moves the day time on by one before the mod reads it.
        String[][] cases = {
            {"world minecraft:the_nether", "NETHER"}, {"world minecraft:the_end", "END"}, {"world mymod:caves 14000", "DAY"},
            {"world minecraft:overworld 12998", "DAY"}, {"time 12999", "NIGHT"}, {"time 22998", "NIGHT"}, {"time 22999", "DAY"},
            {"time 37000", "NIGHT"}, {"boss on", "BOSS"}, {"menu", "BOSS"}, {"boss off", "MENU"},
        };
        // Each case sends a command and ticks once, which adds 1 to the day time. So 12998 becomes
        // 12999, DAY; 12999 becomes 13000, NIGHT; 22998 becomes 22999, NIGHT; and 22999 becomes
        // 23000, DAY. 37000 becomes 37001, which is 13001 after wrapping every 24000, NIGHT. The
        // caves dimension gives DAY even at 14001. A boss bar keeps BOSS in the menu; only
        // clearing the bar gives MENU.
        for (String[] step : cases) {
            Main.command(step[0]);
            Main.tick();
            assertEquals(MusicType.valueOf(step[1]), TestClient.field(MusicManager.class, null, "currentMusicType"), step[0]);
        }
    }

    @Test
    void changingSituationCrossfadesToTheNewType() throws Exception {
        TestClient.addTracks(MusicType.BOSS, "boss.ogg");
        // The boss track is added before the menu starts, so that the switch to BOSS has a file to
        // play.
        CustomMusicPlayer menu = TestClient.play(MusicType.MENU, "{\"masterVolume\": 100, \"timeBetweenSongs\": 0}", "menu.ogg");
        float before = PlaybackTest.gain(menu);

        Main.command("boss on");
        // Waits for a new player object, and then checks that it is playing a BOSS track.
        assertTrue(TestClient.tickUntil(() -> TestClient.player() != null && TestClient.player() != menu, 3000));
        assertEquals(MusicType.BOSS, TestClient.track().getType());
        Thread.sleep(300);
        float fading = PlaybackTest.gain(menu);
        // 300 ms after the switch, the old menu player's gain is expected to be lower but not yet
        // 0, so the two tracks overlap.
        assertTrue(fading > 0 && fading < before * 0.95f, "the menu track fades out: " + before + " -> " + fading);
    }

    @Test
    void disabledTypePlaysNothing() throws Exception {
        TestClient.addTracks(MusicType.NIGHT, "night.ogg");
        TestClient.writeConfig(MusicType.NIGHT, "{\"enabled\": false, \"timeBetweenSongs\": 0}");
        MusicManager.reload();
        Main.command("world minecraft:overworld 14000");
        // At day time 14001 the type is NIGHT, which is disabled; nothing is expected to play for
        // 1.5 seconds, and currentMusicType is expected to stay null rather than fall back to
        // another type.
        assertFalse(TestClient.tickUntil(() -> TestClient.player() != null, 1500));
        assertNull(TestClient.field(MusicManager.class, null, "currentMusicType"));
    }

    @Test
    void gameMusicIsStoppedWhileAnyTypeIsEnabled() throws Exception {
        Minecraft mc = Minecraft.m_91087_();
        for (int i = 0; i < 10; i++) {
            Main.tick();
        }
        // After reset every type is enabled, so within 10 ticks the game's MusicManager and its
        // MUSIC sounds are expected to be stopped.
        assertFalse(mc.m_91397_().playing);
        assertFalse(mc.m_91106_().playing.contains(SoundSource.MUSIC));

        for (MusicType type : MusicType.values()) {
            TestClient.writeConfig(type, "{\"enabled\": false}");
        }
        MusicManager.reload();
        // The flags are set again after the reload, so the 20 ticks show that the mod leaves them
        // alone once every type is disabled.
        mc.m_91397_().playing = true;
        mc.m_91106_().playing.add(SoundSource.MUSIC);
        for (int i = 0; i < 20; i++) {
            Main.tick();
        }
        assertTrue(mc.m_91397_().playing, "left alone when every type is disabled");
        assertTrue(mc.m_91106_().playing.contains(SoundSource.MUSIC));
    }

    @Test
    void reloadPicksUpNewFilesAndEditedVolumes() throws Exception {
        CustomMusicPlayer playing = TestClient.play(MusicType.MENU, "{\"masterVolume\": 80, \"timeBetweenSongs\": 0}", "a.ogg");

        TestClient.addTracks(MusicType.MENU, "b.ogg");
        TestClient.writeConfig(MusicType.MENU, "{\"masterVolume\": 80, \"timeBetweenSongs\": 0, \"volumeLevels\": {\"a.ogg\": 50}}");
        // The reload happens while a.ogg is playing; it is expected to stop that player and clear
        // currentPlayer.
        MusicManager.reload();
        assertTrue(playing.hasFinished(), "reload stops the track");
        assertNull(TestClient.player());
        // a.ogg is listed at 50, giving 0.5 × 0.8 = 0.4; b.ogg is unlisted and gives 0.8.
        List<MusicTrack> tracks = TestClient.<java.util.Map<MusicType, List<MusicTrack>>>field(MusicManager.class, null, "musicTracks").get(MusicType.MENU);
        assertEquals(2, tracks.size());
        for (MusicTrack track : tracks) {
            assertEquals(track.getFileName().equals("a.ogg") ? 0.4f : 0.8f, track.getVolume(), 1e-6, track.getFileName());
        }
        // The reload is expected to write the new file into config.json.
        assertTrue(Files.readString(new File(TestClient.folder(MusicType.MENU), "config.json").toPath()).contains("b.ogg"));
    }
}
