/*
 * Plays one MusicTrack through its own OpenAL source on a background daemon thread, streaming the
 * file in 32768-byte chunks through three rotating buffers. play() or playWithFadeIn() call stop()
 * and then start that thread. The thread polls every 50 ms to refill buffers and reapply gain.
 * fadeOut() and the fade-in run on short-lived threads of their own. They share state with the
 * playback loop through volatile flags (shouldStop, isPlaying, hasFinished, isFading, isFadingIn)
 * and through currentVolume, which is the gain the loop and the fades write to the source.
 */
package mod.fishydish.MusicalTimes;

import com.mojang.blaze3d.audio.OggAudioStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.openal.AL10;

public class CustomMusicPlayer {
    private final MusicTrack track;
    private Thread playbackThread;
    /**
     * Set by stop() and read by every worker thread; each of their loops exits once it is true.
     */
    private volatile boolean shouldStop = false;
    private volatile boolean isPlaying = false;
    private volatile boolean hasFinished = false;
    /**
     * -1 means no source exists, and the cleanup in finally only deletes when it is above 0.
     */
    private volatile int source = -1;
    private float targetVolume = 1.0f;
    /**
     * Starts at 1.0, but the playback thread sets it before the first gain is applied: to 0 for a
     * fade-in, otherwise to targetVolume times the game music level.
     */
    private volatile float currentVolume = 1.0f;
    private volatile boolean isFading = false;
    private volatile boolean isFadingIn = false;

    public CustomMusicPlayer(MusicTrack track) {
        this.track = track;
    }

    public void play() {
        playInternal(false, 0);
    }

    public void playWithFadeIn(float fadeTimeSeconds) {
        playInternal(true, fadeTimeSeconds);
    }

    private void playInternal(boolean fadeIn, float fadeTimeSeconds) {
        // stop() sets shouldStop and waits up to one second for an earlier thread, so the flags
        // are reset only after that; clearing shouldStop first would let the old thread keep
        // running.
        stop();
        shouldStop = false;
        hasFinished = false;

        playbackThread = new Thread(() -> {
            FileInputStream fis = null;
            OggAudioStream oggStream = null;
            // Three buffers are primed and then recycled, so at most three chunks are queued at
            // once.
            int[] buffers = new int[3];
            try {
                MusicalTimes.LOGGER.info("Starting playback thread for: {}", track.getFileName());

                fis = new FileInputStream(track.getFile());
                oggStream = new OggAudioStream(fis);
                AudioFormat format = oggStream.m_6206_();

                MusicalTimes.LOGGER.info("Audio format: {} Hz, {} channels",
                        format.getSampleRate(), format.getChannels());

                source = AL10.alGenSources();
                // A source id of 0 is treated as a creation failure; hasFinished is set so callers
                // polling hasFinished() move on.
                if (source == 0) {
                    MusicalTimes.LOGGER.error("Failed to create OpenAL source");
                    oggStream.close();
                    oggStream = null;
                    hasFinished = true;
                    return;
                }

                // The source is relative and sits at the origin, so the music plays at the
                // listener and does not move with the camera.
                AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
                AL10.alSource3f(source, AL10.AL_POSITION, 0, 0, 0);
                AL10.alSource3f(source, AL10.AL_VELOCITY, 0, 0, 0);

                if (fadeIn) {
                    currentVolume = 0.0f;
                    isFadingIn = true;
                } else {
                    updateGameVolume();
                }
                AL10.alSourcef(source, AL10.AL_GAIN, currentVolume);

                AL10.alGenBuffers(buffers);

                boolean endOfStream = false;
                isPlaying = true;

                // Primes up to three chunks before starting the source. If m_7118_ returns null
                // here, endOfStream skips the main loop and only the drain wait below runs.
                for (int i = 0; i < buffers.length && !endOfStream; i++) {
                    ByteBuffer data = oggStream.m_7118_(32768);
                    if (data == null) {
                        endOfStream = true;
                        break;
                    }

                    int alFormat = getALFormat(format);
                    AL10.alBufferData(buffers[i], alFormat, data, (int) format.getSampleRate());
                    AL10.alSourceQueueBuffers(source, buffers[i]);
                }

                AL10.alSourcePlay(source);
                MusicalTimes.LOGGER.info("Playback started" + (fadeIn ? " with fade-in" : ""));

                if (fadeIn) {
                    startFadeIn(fadeTimeSeconds);
                }

                // Each pass takes 50 ms. For example, 32768 bytes of 16-bit stereo at 44100 Hz is
                // 8192 frames, about 0.19 s, so three buffers hold about 0.56 s, well ahead of the
                // poll.
                while (!shouldStop && !endOfStream) {
                    // The calls short-circuit. While either fade runs, updateGameVolume is not
                    // called, so it cannot overwrite the ramping currentVolume, and the gain is
                    // reapplied every pass.
                    if (isFading || isFadingIn || updateGameVolume()) {
                        AL10.alSourcef(source, AL10.AL_GAIN, currentVolume);
                    }

                    int processed = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
                    // Each played buffer is unqueued, refilled and requeued. On end of stream, the
                    // freed buffer is left unqueued and the refill stops.
                    while (processed > 0) {
                        int freedBuffer = AL10.alSourceUnqueueBuffers(source);
                        ByteBuffer data = oggStream.m_7118_(32768);

                        if (data == null) {
                            endOfStream = true;
                            break;
                        }

                        int alFormat = getALFormat(format);
                        AL10.alBufferData(freedBuffer, alFormat, data, (int) format.getSampleRate());
                        AL10.alSourceQueueBuffers(source, freedBuffer);

                        processed--;
                    }

                    int sourceState = AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE);
                    // The source stops by itself when every queued buffer played before a refill.
                    // It is restarted unless nothing is queued or the stream or playback is over.
                    if (sourceState != AL10.AL_PLAYING) {
                        int queued = AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED);
                        if (queued <= 0 || endOfStream || shouldStop) {
                            MusicalTimes.LOGGER.info("Playback naturally ended");
                            break;
                        }
                        AL10.alSourcePlay(source);
                        MusicalTimes.LOGGER.warn("Buffer underrun detected, restarting playback");
                    }

                    Thread.sleep(50);
                }

                // After the last chunk is queued, waits for the queued audio to play out instead
                // of cutting it off, unless stop() was called.
                if (!shouldStop) {
                    int sourceState = AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE);
                    while (sourceState == AL10.AL_PLAYING && !shouldStop) {
                        Thread.sleep(50);
                        sourceState = AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE);
                    }
                }

                AL10.alSourceStop(source);
                AL10.alDeleteSources(source);
                AL10.alDeleteBuffers(buffers);
                // Resetting to -1 and nulling oggStream keep the finally block from deleting or
                // closing them a second time.
                source = -1;

                oggStream.close();
                oggStream = null;
                MusicalTimes.LOGGER.info("Playback finished for: {}", track.getFileName());

            } catch (IOException e) {
                MusicalTimes.LOGGER.error("IO error during playback: " + track.getFileName(), e);
            } catch (Exception e) {
                MusicalTimes.LOGGER.error("Error during playback: " + track.getFileName(), e);
            } finally {
                // Runs on every exit, so hasFinished becomes true even after an error, and an error
                // leaves no source, buffers or open file behind.
                if (source > 0) {
                    AL10.alSourceStop(source);
                    AL10.alDeleteSources(source);
                    AL10.alDeleteBuffers(buffers);
                    source = -1;
                }
                try {
                    if (oggStream != null) {
                        oggStream.close();
                    } else if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    // Ignorer
                }
                isPlaying = false;
                hasFinished = true;
                isFadingIn = false;
            }
        });

        playbackThread.setName("MusicPlayer-" + track.getFileName());
        // As a daemon, the thread does not keep the JVM alive at shutdown.
        playbackThread.setDaemon(true);
        playbackThread.start();
    }

    /**
     * Ramps the gain linearly from 0 to targetVolume times the game music level, on its own
     * thread, in 50 ms steps. For example, with a 2 s fade and a target of 0.4, the gain is 0.1 at
     * 500 ms. A fade time of 0 skips the loop and jumps straight to the target.
     */
    private void startFadeIn(float fadeTimeSeconds) {
        new Thread(() -> {
            try {
                Minecraft mc = Minecraft.m_91087_();
                float gameVolume = mc.f_91066_.m_92147_(SoundSource.MUSIC);
                float targetVol = targetVolume * gameVolume;

                long startTime = System.currentTimeMillis();
                long fadeDuration = (long) (fadeTimeSeconds * 1000);

                // Quits early if playback stops, the thread ends, or a fade-out starts.
                while (System.currentTimeMillis() - startTime < fadeDuration && !shouldStop && isPlaying && !isFading) {
                    float progress = (float)(System.currentTimeMillis() - startTime) / fadeDuration;
                    currentVolume = targetVol * progress;

                    if (source != -1) {
                        AL10.alSourcef(source, AL10.AL_GAIN, currentVolume);
                    }

                    Thread.sleep(50);
                }

                // Sets the exact target because the last loop step lands below it. A fade-out
                // takes over from wherever the ramp stands.
                if (!shouldStop && isPlaying && !isFading) {
                    currentVolume = targetVol;
                    if (source != -1) {
                        AL10.alSourcef(source, AL10.AL_GAIN, currentVolume);
                    }
                }

                // Clearing the flag lets updateGameVolume resume following the game music level.
                isFadingIn = false;
            } catch (InterruptedException e) {
                isFadingIn = false;
            } catch (Exception e) {
                MusicalTimes.LOGGER.error("Error during fade-in", e);
                isFadingIn = false;
            }
        }).start();
    }

    /**
     * Any channel count other than 1 is handled as stereo, and any sample size other than 16 bits
     * as 8-bit.
     */
    private int getALFormat(AudioFormat format) {
        if (format.getChannels() == 1) {
            return format.getSampleSizeInBits() == 16 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_MONO8;
        } else {
            return format.getSampleSizeInBits() == 16 ? AL10.AL_FORMAT_STEREO16 : AL10.AL_FORMAT_STEREO8;
        }
    }

    /**
     * Recomputes targetVolume times the game music level and returns true only when this moves
     * currentVolume by more than 0.001, so the loop skips redundant gain calls. It returns false
     * during a fade-in or if reading the level throws.
     */
    private boolean updateGameVolume() {
        if (isFadingIn) return false;

        try {
            Minecraft mc = Minecraft.m_91087_();
            float gameVolume = mc.f_91066_.m_92147_(SoundSource.MUSIC);
            float newVolume = targetVolume * gameVolume;

            if (Math.abs(newVolume - currentVolume) > 0.001f) {
                currentVolume = newVolume;
                return true;
            }
        } catch (Exception e) {
            // Ignorer les erreurs de volume
        }
        return false;
    }

    public void setVolume(float volume) {
        // Clamps to 0..1, so 1.5 becomes 1 and -0.2 becomes 0. It takes effect at the next
        // updateGameVolume pass or at the start of a fade-in.
        this.targetVolume = Math.max(0, Math.min(1, volume));
    }

    public void fadeOut(float fadeTimeSeconds) {
        // Set before the thread starts, so the playback loop stops calling updateGameVolume at
        // once.
        isFading = true;
        new Thread(() -> {
            // Fades from whatever the gain is now. For example, from 0.6 over 3 s the gain is 0.3
            // at 1.5 s, and stop() runs once the time is up.
            float startVolume = currentVolume;
            long startTime = System.currentTimeMillis();
            long fadeDuration = (long)(fadeTimeSeconds * 1000);

            while (System.currentTimeMillis() - startTime < fadeDuration && !shouldStop) {
                float progress = (float)(System.currentTimeMillis() - startTime) / fadeDuration;
                currentVolume = startVolume * (1.0f - progress);

                if (source != -1) {
                    AL10.alSourcef(source, AL10.AL_GAIN, currentVolume);
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }

            isFading = false;
            stop();
        }).start();
    }

    /**
     * Waits at most one second for the playback thread, then marks the player finished whether or
     * not that thread has exited.
     */
    public void stop() {
        shouldStop = true;
        if (playbackThread != null && playbackThread.isAlive()) {
            try {
                playbackThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        isPlaying = false;
        hasFinished = true;
        isFadingIn = false;
    }

    public boolean isPlaying() {
        // Returns false between play() and the moment the thread reaches its first alSourcePlay,
        // and again after any stop.
        return isPlaying && !shouldStop && !hasFinished;
    }

    public boolean hasFinished() {
        return hasFinished;
    }

    public MusicTrack getTrack() {
        return track;
    }
}
