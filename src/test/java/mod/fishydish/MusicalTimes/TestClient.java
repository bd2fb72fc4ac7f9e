package mod.fishydish.MusicalTimes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.sounds.SoundSource;

/**
 * Loads the mod once per test run as the stand-in client does (OpenAL on its null driver, the
 * @Mod class constructed, client setup posted), in the build's working folder under target/.
 */
final class TestClient {
    static final File MOD_DIR = new File("config/musicaltimes");
    private static boolean loaded;

    static synchronized void load() throws Exception {
        if (!loaded) {
            delete(MOD_DIR);
            Main.openAudio();
            Main.loadMod(MusicalTimes.class.getName());
            loaded = true;
        }
    }

    /** Back in the main menu with no boss bar, the music slider at 1, the game's music playing and every folder empty. */
    static void reset() throws Exception {
        load();
        Minecraft mc = Minecraft.m_91087_();
        Main.command("menu");
        Main.command("boss off");
        Main.command("volume 1");
        mc.m_91397_().playing = true;
        mc.m_91106_().playing.add(SoundSource.MUSIC);
        for (MusicType type : MusicType.values()) {
            delete(folder(type));
        }
        MusicManager.reload();
    }

    static File folder(MusicType type) {
        return new File(MOD_DIR, type.getFolderName());
    }

    /** Puts the test tone (one second) in the type's folder under each name. */
    static void addTracks(MusicType type, String... names) throws IOException {
        for (String name : names) {
            try (InputStream tone = TestClient.class.getResourceAsStream("/tone.ogg")) {
                Files.copy(tone, new File(folder(type), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void writeConfig(MusicType type, String json) throws IOException {
        Files.writeString(new File(folder(type), "config.json").toPath(), json);
    }

    /** Puts the tracks and the config.json in the type's folder, reloads, and ticks until a track plays. */
    static CustomMusicPlayer play(MusicType type, String config, String... names) throws Exception {
        addTracks(type, names);
        writeConfig(type, config);
        MusicManager.reload();
        assertTrue(tickUntil(() -> player() != null && player().isPlaying(), 3000), "a track plays");
        return player();
    }

    /** Runs client ticks, 20 a second, until the condition holds; false if it never did within the time. */
    static boolean tickUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Main.tick();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** A private field of the mod, read as the mod holds it. */
    @SuppressWarnings("unchecked")
    static <T> T field(Class<?> owner, Object instance, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static CustomMusicPlayer player() {
        return field(MusicManager.class, null, "currentPlayer");
    }

    static MusicTrack track() {
        return field(MusicManager.class, null, "currentTrack");
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
