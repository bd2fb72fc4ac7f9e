/*
 * Tests playback through OpenAL on its null driver: each track's gain, the gaps between tracks,
 * fades, and the order in which tracks are picked. Each test starts from reset, copies the
 * one-second tone into a type's folder under the given names, writes its config.json, reloads, and
 * ticks until MusicManager's currentPlayer is playing. gain reads AL_GAIN from the OpenAL source
 * that the player keeps in its private source field.
 */
package mod.fishydish.MusicalTimes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;

/** Tracks stream through OpenAL (null driver) at their volume, with gaps, fades and the pick rules. */
class PlaybackTest {
    @BeforeEach
    void reset() throws Exception {
        TestClient.reset();
    }

    @Test
    void trackPlaysAtItsVolumeToTheEndThenAgainAfterTheGap() throws Exception {
        CustomMusicPlayer first = TestClient.play(MusicType.MENU,
                "{\"masterVolume\": 80, \"timeBetweenSongs\": 1, \"volumeLevels\": {\"song.ogg\": 50}}", "song.ogg");
        // The expected gain is 0.5 file × 0.8 master × slider 1 = 0.4; it is read as soon as the
        // track plays, so any fade-in would fail this check.
        assertEquals(0.4f, gain(first), 0.01f, "menu starts at file volume x master volume x slider, without a fade-in");
        long started = System.currentTimeMillis();
        assertTrue(TestClient.tickUntil(() -> TestClient.player() == null, 3000));
        long ended = System.currentTimeMillis();
        // The bound is 800 ms rather than 1000 because started is taken only after the track was
        // already playing and ticks come every 50 ms.
        assertTrue(ended - started >= 800, "the one-second track plays to its end");
        assertTrue(first.hasFinished());

        assertTrue(TestClient.tickUntil(() -> TestClient.player() != null, 3000));
        // timeBetweenSongs 1 is expected to mean about one second between the end of one track and
        // the start of the next; 950 ms leaves room for tick timing.
        assertTrue(System.currentTimeMillis() - ended >= 950, "the next track waits the time between songs");
        assertEquals("song.ogg", TestClient.track().getFileName(), "a single track plays again");
    }

    @Test
    void dayTracksFadeIn() throws Exception {
        // A day time of 1000 (1001 after the first tick) is within DAY, as SituationTest's cases
        // show.
        Main.command("world minecraft:overworld 1000");
        CustomMusicPlayer player = TestClient.play(MusicType.DAY, "{\"masterVolume\": 100, \"timeBetweenSongs\": 0}", "song.ogg");
        // About 300 ms after the start, a gain above 0 but below half of its full 1.0 means the
        // day track is still fading in.
        Thread.sleep(300);
        float gain = gain(player);
        assertTrue(gain > 0 && gain < 0.5f, "a day track is still fading in: " + gain);
    }

    @Test
    void twoTracksNeverRepeatBackToBack() throws Exception {
        // With two tracks and no repeat allowed, seven plays must alternate between a and b.
        List<String> plays = plays(7, "a.ogg", "b.ogg");
        for (int i = 1; i < plays.size(); i++) {
            assertNotEquals(plays.get(i - 1), plays.get(i), "plays: " + plays);
        }
    }

    @Test
    void fourTracksEachPlayOnceARound() throws Exception {
        // With four tracks, plays 1–4 and plays 5–8 must each contain every track once, and play 5
        // must differ from play 4.
        List<String> plays = plays(8, "a.ogg", "b.ogg", "c.ogg", "d.ogg");
        assertEquals(4, new HashSet<>(plays.subList(0, 4)).size(), "plays: " + plays);
        assertEquals(4, new HashSet<>(plays.subList(4, 8)).size(), "plays: " + plays);
        assertNotEquals(plays.get(3), plays.get(4), "a round does not open with the track that closed the last one");
    }

    @Test
    void gainFollowsTheMusicSlider() throws Exception {
        CustomMusicPlayer player = TestClient.play(MusicType.MENU, "{\"masterVolume\": 80, \"timeBetweenSongs\": 0}", "song.ogg");
        // Slider 0.25 × master 0.8 × file 1 = 0.2; the test allows up to 500 ms of ticks for the
        // new gain to be applied.
        Main.command("volume 0.25");
        assertTrue(TestClient.tickUntil(() -> Math.abs(gain(player) - 0.2f) < 0.01f, 500), "gain " + gain(player));
    }

    @Test
    void fadeOutStopsThePlayer() throws Exception {
        TestClient.addTracks(MusicType.MENU, "song.ogg");
        // Builds a player directly at volume 1, without going through MusicManager, so only
        // fadeOut can stop it.
        CustomMusicPlayer player = new CustomMusicPlayer(new MusicTrack(new File(TestClient.folder(MusicType.MENU), "song.ogg"), MusicType.MENU, 1));
        player.play();
        assertTrue(TestClient.tickUntil(player::isPlaying, 2000));
        player.fadeOut(0.2f);
        // A 500 ms wait is well short of the one-second tone, so a finished player shows that the
        // fade ended it, and its source is expected to be back at -1.
        Thread.sleep(500);
        assertTrue(player.hasFinished(), "stopped before the one-second track's end");
        assertEquals(-1, (int) TestClient.field(CustomMusicPlayer.class, player, "source"));
    }

    /** The names of the first n tracks that the menu plays, back to back. */
    private static List<String> plays(int n, String... names) throws Exception {
        TestClient.addTracks(MusicType.MENU, names);
        TestClient.writeConfig(MusicType.MENU, "{\"masterVolume\": 80, \"timeBetweenSongs\": 0}");
        MusicManager.reload();
        List<String> plays = new ArrayList<>();
        Set<CustomMusicPlayer> seen = new HashSet<>();
        // The same player object is seen on many ticks, so the seen set records each new track
        // only once; each play is given 2 seconds before the wait gives up.
        TestClient.tickUntil(() -> {
            CustomMusicPlayer player = TestClient.player();
            if (player != null && seen.add(player)) {
                plays.add(TestClient.track().getFileName());
            }
            return plays.size() == n;
        }, n * 2000L);
        assertEquals(n, plays.size(), "plays: " + plays);
        return plays;
    }

    static float gain(CustomMusicPlayer player) {
        int source = TestClient.field(CustomMusicPlayer.class, player, "source");
        // -1 means the player holds no source; it is returned as the gain so that the caller's
        // assertion fails instead of querying OpenAL with an invalid source.
        return source == -1 ? -1 : AL10.alGetSourcef(source, AL10.AL_GAIN);
    }
}
