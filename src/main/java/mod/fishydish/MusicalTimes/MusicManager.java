/*
 * Schedules custom background music from .ogg files on the client. initialize scans one folder per
 * MusicType under config/musicaltimes, loads that folder's config.json and builds the track list.
 * tick is then polled repeatedly: it notices a finished track, chooses a scenario from boss bars,
 * world, dimension and time of day, fades out on a scenario change, waits the configured gap and
 * starts a random track. All state lives in static fields shared by these methods, and the
 * fade-out thread writes isFadingOut and lastMusicEndTime, which are volatile. reload stops
 * playback and repeats initialize.
 */
package mod.fishydish.MusicalTimes;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

import org.slf4j.Logger;

public class MusicManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Tracks per type, filled by initialize; a type with a missing or empty list is never played.
     */
    private static final Map<MusicType, List<MusicTrack>> musicTracks = new HashMap<>();
    private static final Map<MusicType, MusicConfig> configs = new HashMap<>();
    /**
     * Tracks already picked in the current shuffle round, used only for types with more than three
     * tracks.
     */
    private static final Map<MusicType, List<MusicTrack>> playHistory = new HashMap<>();
    private static final Random random = new Random();

    /**
     * Scenario currently chosen by tick, or null when none is chosen or the desired one is
     * disabled.
     */
    private static MusicType currentMusicType = null;
    private static MusicTrack currentTrack = null;
    private static CustomMusicPlayer currentPlayer = null;
    /**
     * Millisecond timestamp from which the gap before the next song is counted; set when a track
     * ends, a fade-out finishes or the scenario changes.
     */
    private static volatile long lastMusicEndTime = 0;
    private static boolean isPlaying = false;
    private static volatile boolean isFadingOut = false;

    /**
     * Times within the 24000-tick day: from 13000 up to but not including 23000 counts as night,
     * the rest as day.
     */
    private static final long DAY_START = 23000;
    private static final long NIGHT_START = 13000;

    public static void initialize() {
        File configDir = new File("config/musicaltimes");

        for (MusicType type : MusicType.values()) {
            // mkdirs creates the type folder when absent; these File paths are relative to the
            // working directory.
            File typeFolder = new File(configDir, type.getFolderName());
            File configFile = new File(typeFolder, "config.json");

            typeFolder.mkdirs();

            // The config is loaded before the scan because each track's volume is read from it.
            MusicConfig config = MusicConfig.load(configFile, type);
            List<MusicTrack> tracks = loadTracksFromFolder(typeFolder, type, config);

            // Update config with found files
            Set<String> fileNames = new HashSet<>();
            for (MusicTrack track : tracks) {
                fileNames.add(track.getFileName());
            }
            // The names of the files actually found are handed to the config, which is then
            // written back, so config.json is rewritten on every initialize.
            config.updateWithFiles(fileNames);
            config.save(configFile);

            configs.put(type, config);
            musicTracks.put(type, tracks);

            LOGGER.info("Loaded {} tracks for {}", tracks.size(), type.getFolderName());
        }
    }

    private static List<MusicTrack> loadTracksFromFolder(File folder, MusicType type, MusicConfig config) {
        List<MusicTrack> tracks = new ArrayList<>();

        if (!folder.exists() || !folder.isDirectory()) {
            return tracks;
        }

        // Case-insensitive filter, so song.OGG is accepted like song.ogg; listFiles returns null
        // on an I/O error, hence the check below.
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".ogg"));
        if (files != null) {
            for (File file : files) {
                float volume = config.getVolumeForFile(file.getName());
                tracks.add(new MusicTrack(file, type, volume));
            }
        }

        return tracks;
    }

    public static void tick() {
        // Check if current music has finished
        if (isPlaying && currentPlayer != null && !isFadingOut) {
            // A track counts as finished when the player no longer reports playback or reports
            // completion; skipped while fading, since the fading player is already detached.
            boolean playerFinished = !currentPlayer.isPlaying() || currentPlayer.hasFinished();

            if (playerFinished) {
                LOGGER.info("Music finished: {}", currentTrack != null ? currentTrack.getFileName() : "unknown");
                isPlaying = false;
                // Starts the configured gap from the moment the track ended.
                lastMusicEndTime = System.currentTimeMillis();

                // Clean up the player
                if (currentPlayer != null) {
                    currentPlayer.stop();
                    currentPlayer = null;
                }
                // currentTrack stays set, so the next pick can leave out the track just played.
            }
        }

        // Determine what music type should be playing
        MusicType desiredType = determineCurrentMusicType();
        // Read before the change check because currentMusicType is stored as null for a disabled
        // type, which makes the next tick see a change again.
        boolean desiredTypeEnabled = isTypeEnabled(desiredType);

        // Check if we need to change music type
        if (desiredType != currentMusicType) {
            if (isPlaying && currentPlayer != null && !isFadingOut) {
                LOGGER.info("Scenario changing from {} to {} - starting crossfade",
                        currentMusicType != null ? currentMusicType.getFolderName() : "none",
                        desiredType != null ? desiredType.getFolderName() : "none");

                // The old player is detached and faded out on its own thread so tick does not
                // block; isFadingOut holds off new tracks until that thread finishes, and the gap
                // then restarts from the end of the fade.
                isFadingOut = true;
                CustomMusicPlayer fadingPlayer = currentPlayer;
                currentPlayer = null;
                isPlaying = false;
                currentTrack = null;

                new Thread(() -> {
                    fadingPlayer.fadeOut(2.0f);
                    isFadingOut = false;
                    lastMusicEndTime = System.currentTimeMillis();
                }).start();
            } else {
                // No music was playing, set last end time so we wait the appropriate duration
                lastMusicEndTime = System.currentTimeMillis();
            }

            currentMusicType = desiredType;

            // A disabled scenario is kept as null, so nothing plays for it.
            if (!desiredTypeEnabled) {
                currentMusicType = null;
            }
        }

        // Try to play music if we have something to play and the wait time has passed
        if (currentMusicType != null && !isPlaying && !isFadingOut && isTypeEnabled(currentMusicType) && hasMusicForType(currentMusicType)) {
            // Reached only with a chosen, enabled type that has tracks, nothing playing and no
            // fade running, so configs holds an entry for it.
            MusicConfig config = configs.get(currentMusicType);
            long timeSinceLastMusic = System.currentTimeMillis() - lastMusicEndTime;
            // Seconds from the config become milliseconds, e.g. 30 gives 30000.
            long waitTime = config.getTimeBetweenSongs() * 1000L;

            if (timeSinceLastMusic >= waitTime) {
                LOGGER.info("Time to play new music. Wait time: {}ms, Time since last: {}ms", waitTime, timeSinceLastMusic);
                playRandomTrack(currentMusicType);
            } else {
                // Log only every 5 seconds to reduce spam
                long timeRemaining = waitTime - timeSinceLastMusic;
                // True only when the remaining time lies within 50 ms past a multiple of 5000:
                // 10030 leaves 30 and logs, 14020 leaves 4020 and does not.
                if (timeRemaining % 5000 < 50) {
                    LOGGER.debug("Waiting {}ms before next song", timeRemaining);
                }
            }
        }
    }

    /**
     * Priority order: any boss bar, then MENU when f_91073_ is null, then the nether, the end,
     * overworld day or night, and DAY for any other dimension.
     */
    private static MusicType determineCurrentMusicType() {
        Minecraft mc = Minecraft.m_91087_();

        // Check for boss bar first (highest priority)
        if (hasBossBar()) {
            return MusicType.BOSS;
        }

        if (mc.f_91073_ == null) {
            return MusicType.MENU;
        }

        ResourceLocation dimension = mc.f_91073_.m_46472_().m_135782_();

        if (dimension.m_135827_().equals("minecraft") && dimension.m_135815_().equals("the_nether")) {
            return MusicType.NETHER;
        }

        if (dimension.m_135827_().equals("minecraft") && dimension.m_135815_().equals("the_end")) {
            return MusicType.END;
        }

        if (dimension.m_135827_().equals("minecraft") && dimension.m_135815_().equals("overworld")) {
            // Time is reduced to one 24000-tick cycle: 37000 gives 13000, which is night; 47500
            // gives 23500, which is day again.
            long dayTime = mc.f_91073_.m_46468_() % 24000;

            if (dayTime >= NIGHT_START && dayTime < DAY_START) {
                return MusicType.NIGHT;
            } else {
                return MusicType.DAY;
            }
        }

        return MusicType.DAY;
    }

    private static boolean hasBossBar() {
        Minecraft mc = Minecraft.m_91087_();

        if (mc.f_91065_ != null && mc.f_91065_.m_93090_() != null) {
            try {
                Class<?> bossOverlayClass = mc.f_91065_.m_93090_().getClass();
                Field bossInfosField = null;

                // Candidate names are tried in order and the first field the class declares is
                // used.
                String[] possibleFieldNames = {"events", "f_93702_", "f_168824_", "bossBars"};

                for (String fieldName : possibleFieldNames) {
                    try {
                        bossInfosField = bossOverlayClass.getDeclaredField(fieldName);
                        break;
                    } catch (NoSuchFieldException e) {
                        // Try next field name
                    }
                }

                if (bossInfosField != null) {
                    bossInfosField.setAccessible(true);
                    // The field is cast to a Map; any non-empty map counts as an active boss bar.
                    Map<?, ?> bossInfos = (Map<?, ?>) bossInfosField.get(mc.f_91065_.m_93090_());

                    if (bossInfos != null && !bossInfos.isEmpty()) {
                        LOGGER.debug("Boss bar detected: {} bars active", bossInfos.size());
                        return true;
                    }
                } else {
                    // Fallback when no candidate name matches: every declared Map-typed field is
                    // read, and the first non-empty one counts as a boss bar.
                    Field[] fields = bossOverlayClass.getDeclaredFields();
                    for (Field field : fields) {
                        if (Map.class.isAssignableFrom(field.getType())) {
                            field.setAccessible(true);
                            Map<?, ?> possibleBossMap = (Map<?, ?>) field.get(mc.f_91065_.m_93090_());

                            if (possibleBossMap != null && !possibleBossMap.isEmpty()) {
                                LOGGER.debug("Boss bar detected via field search: {} bars active", possibleBossMap.size());
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // The error is logged and the optional overlay check below still runs.
                LOGGER.error("Error checking for boss bars: ", e);
            }

            try {
                // Optional overlay class from another mod, looked up by name; when it is absent
                // the ClassNotFoundException is ignored.
                Class<?> miniBossBarOverlay = Class.forName("com.github.elrol.minibosses.client.gui.BossBarOverlay");

                try {
                    Method getInstance = miniBossBarOverlay.getDeclaredMethod("getInstance");
                    // getInstance is invoked statically, then hasBossBars on the result; a null
                    // Boolean counts as no bars.
                    Object instance = getInstance.invoke(null);

                    if (instance != null) {
                        Method hasBars = miniBossBarOverlay.getDeclaredMethod("hasBossBars");
                        Boolean result = (Boolean) hasBars.invoke(instance);

                        if (result != null && result) {
                            LOGGER.debug("Mini-bosses mod boss bar detected");
                            return true;
                        }
                    }
                } catch (NoSuchMethodException e) {
                    LOGGER.debug("Mini-bosses mod detected but couldn't check for active bars");
                }
            } catch (ClassNotFoundException e) {
                // Mini-bosses not installed
            } catch (Exception e) {
                LOGGER.debug("Error checking mini-bosses mod: {}", e.getMessage());
            }
        }

        return false;
    }

    private static boolean hasMusicForType(MusicType type) {
        // False for null, for a type initialize never loaded, and for a type whose folder held no
        // .ogg files.
        return type != null && musicTracks.containsKey(type) && !musicTracks.get(type).isEmpty();
    }

    private static boolean isTypeEnabled(MusicType type) {
        if (type == null) return false;
        MusicConfig config = configs.get(type);
        // False before initialize has run, since configs is then empty.
        return config != null && config.isEnabled();
    }

    // Public wrapper around isTypeEnabled
    public static boolean isTypeEnabledPublic(MusicType type) {
        return isTypeEnabled(type);
    }

    private static void playRandomTrack(MusicType type) {
        List<MusicTrack> tracks = musicTracks.get(type);
        if (tracks == null || tracks.isEmpty()) {
            return;
        }

        MusicTrack track;

        // For single tracks, just play it
        if (tracks.size() == 1) {
            track = tracks.get(0);
        }
        // For small sets, use pure random with exclusion of current track
        else if (tracks.size() <= 3) {
            // With two or three tracks, the track just played is dropped from the candidates when
            // it belongs to this type, so two tracks alternate.
            List<MusicTrack> availableTracks = new ArrayList<>(tracks);
            if (currentTrack != null && currentTrack.getType() == type) {
                availableTracks.remove(currentTrack);
            }
            if (availableTracks.isEmpty()) {
                availableTracks.addAll(tracks);
            }
            track = availableTracks.get(random.nextInt(availableTracks.size()));
        }
        // For larger sets, use shuffle-without-repeat
        else {
            // Initialize history for this type if needed
            List<MusicTrack> history = playHistory.computeIfAbsent(type, k -> new ArrayList<>());

            // Find tracks we haven't played yet
            List<MusicTrack> availableTracks = new ArrayList<>();
            // History is kept per type across calls, so each track is picked once per round; only
            // tracks not yet in the history are candidates.
            for (MusicTrack t : tracks) {
                if (!history.contains(t)) {
                    availableTracks.add(t);
                }
            }

            // If we've played everything, reset and use all tracks
            if (availableTracks.isEmpty()) {
                LOGGER.info("All tracks played for {}, resetting shuffle", type.getFolderName());
                // Example with A, B, C, D played as A, C, D, B: the history is full, it is
                // cleared, B is dropped as just played, and the pick comes from A, C, D before
                // going into the new history.
                history.clear();
                availableTracks.addAll(tracks);

                // Remove current track to avoid immediate replay
                if (currentTrack != null && currentTrack.getType() == type) {
                    availableTracks.remove(currentTrack);
                    // If removing current track leaves empty list, add it back
                    if (availableTracks.isEmpty()) {
                        availableTracks.addAll(tracks);
                    }
                }
            }

            // Pick random from available tracks
            track = availableTracks.get(random.nextInt(availableTracks.size()));

            // Add to history
            history.add(track);
        }

        playTrack(track);
    }

    private static void playTrack(MusicTrack track) {
        try {
            // Other music is stopped first so the custom track does not overlap it.
            stopVanillaMusic();

            currentPlayer = new CustomMusicPlayer(track);
            // The volume was taken from the config when the track was loaded.
            currentPlayer.setVolume(track.getVolume());

            if (shouldFadeIn(track.getType())) {
                currentPlayer.playWithFadeIn(2.0f);
                LOGGER.info("Playing track with fade-in: {} ({}) at {}% volume",
                        track.getFileName(), track.getType().getFolderName(), (int)(track.getVolume() * 100));
            } else {
                currentPlayer.play();
                LOGGER.info("Playing track: {} ({}) at {}% volume",
                        track.getFileName(), track.getType().getFolderName(), (int)(track.getVolume() * 100));
            }

            // State is set only after starting succeeds; on an exception isPlaying stays false
            // and, with lastMusicEndTime unchanged, the next tick tries again.
            currentTrack = track;
            isPlaying = true;

        } catch (Exception e) {
            LOGGER.error("Failed to play track: " + track.getFileName(), e);
        }
    }

    private static void stopVanillaMusic() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            // Both calls are null-guarded and any exception is swallowed, so this step never stops
            // playback from starting.
            if (mc.m_91397_() != null) {
                mc.m_91397_().m_120186_();
            }
            if (mc.m_91106_() != null) {
                mc.m_91106_().m_120386_(null, SoundSource.MUSIC);
            }
        } catch (Exception e) {
            // Silently handle
        }
    }

    private static boolean shouldFadeIn(MusicType type) {
        // Boss and menu music start at once; other types fade in using the same 2.0f as fade-outs.
        return type != MusicType.BOSS && type != MusicType.MENU;
    }

    /**
     * Stops at once without a fade and resets the playback flags; a fade thread already running
     * still writes isFadingOut and lastMusicEndTime when it ends.
     */
    private static void stopCurrentMusic() {
        if (currentPlayer != null) {
            currentPlayer.stop();
            currentPlayer = null;
        }
        isPlaying = false;
        isFadingOut = false;
        currentTrack = null;
    }

    public static void reload() {
        // Playback stops before initialize rebuilds the maps; clearing playHistory restarts every
        // shuffle round, while currentMusicType and lastMusicEndTime are kept.
        stopCurrentMusic();
        musicTracks.clear();
        configs.clear();
        playHistory.clear();
        initialize();
    }
}
