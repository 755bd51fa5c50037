// Stand-in for the maker's com.smile.sound.WavAudioFormat: the audio format of a WAV file's data.
package com.smile.sound;

import javax.sound.sampled.AudioFormat;

public class WavAudioFormat {
    public static final WavAudioFormat PCM_LINEAR16 = new WavAudioFormat(new AudioFormat(8000, 16, 1, true, false));

    private final AudioFormat format;

    public WavAudioFormat(AudioFormat format) {
        this.format = format;
    }

    public AudioFormat getAudioFormat() {
        return format;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WavAudioFormat && format.matches(((WavAudioFormat) o).format)
                && ((WavAudioFormat) o).format.matches(format);
    }

    @Override
    public int hashCode() {
        return format.getEncoding().hashCode() + (int) format.getSampleRate() + format.getSampleSizeInBits() + format.getChannels();
    }

    @Override
    public String toString() {
        return format.toString();
    }
}
