// Stand-in for the maker's com.smile.sound.WaveParser: reads a WAV header through javax.sound.
package com.smile.sound;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class WaveParser {
    public InputStream parseWavHeader(InputStream in, wavFormatHeader header) throws Exception {
        AudioInputStream ais = AudioSystem.getAudioInputStream(in.markSupported() ? in : new BufferedInputStream(in));
        header.setAudioFormat(new WavAudioFormat(ais.getFormat()));
        long frames = ais.getFrameLength();
        header.setDataLength(frames < 0 ? 0 : (int) (frames * ais.getFormat().getFrameSize()));
        return ais;
    }
}
