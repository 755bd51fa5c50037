// Stand-in for the maker's com.smile.sound.wavFormatHeader: a WAV (RIFF) header's format and data length.
package com.smile.sound;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

public class wavFormatHeader {
    private WavAudioFormat format;
    private int dataLength;

    public wavFormatHeader() {
        this(WavAudioFormat.PCM_LINEAR16);
    }

    public wavFormatHeader(WavAudioFormat format) {
        this.format = format;
    }

    public WavAudioFormat getAudioFormat() {
        return format;
    }

    void setAudioFormat(WavAudioFormat format) {
        this.format = format;
    }

    public void setDataLength(int length) {
        dataLength = length;
    }

    public byte[] toByteArray() {
        AudioFormat f = format.getAudioFormat();
        AudioFormat.Encoding enc = f.getEncoding();
        int tag = enc.equals(AudioFormat.Encoding.ULAW) ? 7 : enc.equals(AudioFormat.Encoding.ALAW) ? 6
                : enc.equals(AudioFormat.Encoding.PCM_FLOAT) ? 3 : 1;
        int rate = (int) f.getSampleRate();
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) tag).putShort((short) f.getChannels());
        b.putInt(rate).putInt(rate * f.getFrameSize()).putShort((short) f.getFrameSize());
        b.putShort((short) f.getSampleSizeInBits());
        b.put("data".getBytes()).putInt(dataLength);
        return b.array();
    }
}
