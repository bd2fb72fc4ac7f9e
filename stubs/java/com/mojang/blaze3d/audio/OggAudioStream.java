// Stand-in for the game's Ogg Vorbis decoder, decoding for real with stb_vorbis (lwjgl-stb).
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.sound.sampled.AudioFormat;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;

public class OggAudioStream {
    private final InputStream input;
    /** stb_vorbis reads from this buffer for as long as the decoder is open. */
    private final ByteBuffer encoded;
    private final long decoder;
    private final AudioFormat format;

    public OggAudioStream(InputStream input) throws IOException {
        this.input = input;
        byte[] bytes = input.readAllBytes();
        encoded = ByteBuffer.allocateDirect(bytes.length).put(bytes).flip();
        IntBuffer error = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
        decoder = STBVorbis.stb_vorbis_open_memory(encoded, error, null);
        if (decoder == 0) {
            throw new IOException("Not an Ogg Vorbis stream (stb_vorbis error " + error.get(0) + ")");
        }
        try (STBVorbisInfo info = STBVorbisInfo.malloc()) {
            STBVorbis.stb_vorbis_get_info(decoder, info);
            format = new AudioFormat(info.sample_rate(), 16, info.channels(), true, false);
        }
    }

    public AudioFormat m_6206_() {
        return format;
    }

    /** Up to size bytes of interleaved 16-bit PCM, or null at the end of the stream. */
    public ByteBuffer m_7118_(int size) throws IOException {
        int channels = format.getChannels();
        ByteBuffer pcm = ByteBuffer.allocateDirect(size - size % (2 * channels)).order(ByteOrder.nativeOrder());
        int frames = STBVorbis.stb_vorbis_get_samples_short_interleaved(decoder, channels, pcm.asShortBuffer());
        if (frames <= 0) {
            return null;
        }
        pcm.limit(frames * channels * 2);
        return pcm;
    }

    public void close() throws IOException {
        STBVorbis.stb_vorbis_close(decoder);
        input.close();
    }
}
