// Stand-in for the maker's com.smile.telephony.AudioConverter: converts audio data through javax.sound.
package com.smile.telephony;

import com.smile.sound.WavAudioFormat;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AudioConverter {
    public InputStream getInputStream(InputStream in, WavAudioFormat from, WavAudioFormat[] to) throws Exception {
        AudioFormat src = from.getAudioFormat();
        AudioInputStream ais = in instanceof AudioInputStream ? (AudioInputStream) in
                : new AudioInputStream(in, src, AudioSystem.NOT_SPECIFIED);
        for (WavAudioFormat target : to) {
            AudioFormat dst = target.getAudioFormat();
            if (AudioSystem.isConversionSupported(dst, src)) {
                return readAll(AudioSystem.getAudioInputStream(dst, ais));
            }
            AudioFormat pcm = new AudioFormat(src.getSampleRate(), 16, src.getChannels(), true, false);
            if (AudioSystem.isConversionSupported(pcm, src) && AudioSystem.isConversionSupported(dst, pcm)) {
                return readAll(AudioSystem.getAudioInputStream(dst, AudioSystem.getAudioInputStream(pcm, ais)));
            }
        }
        throw new IllegalArgumentException("no conversion from " + src);
    }

    private InputStream readAll(AudioInputStream ais) throws Exception {
        return new ByteArrayInputStream(ais.readAllBytes());
    }
}
