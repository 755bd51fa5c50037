// Stand-in for the maker's com.smile.telephony.audio.SignalProcessor: resampling and a level voice detector (AGC, noise and echo settings kept, not applied).
package com.smile.telephony.audio;

public class SignalProcessor {
    private static final int VAD_LEVEL = 16;
    private int vad;
    private int agc;
    private int noiseSuppression;
    private int echoDelay;
    private int captureLevel = 128;
    private int last;

    public static SignalProcessor getInstance(int frameSamples, int streamRate, int lineRate) {
        return new SignalProcessor();
    }

    public void setResampler(int fromRate, int toRate) {
        last = 0;
    }

    public int resample(byte[] in, byte[] out) {
        int n = in.length / 2;
        int m = out.length / 2;
        if (n >= m) {
            for (int i = 0; i < m; i++) {
                int from = i * n / m;
                int to = (i + 1) * n / m;
                int sum = 0;
                for (int j = from; j < to; j++) {
                    sum += sample(in, j);
                }
                put(out, i, sum / Math.max(1, to - from));
            }
        } else {
            for (int i = 0; i < m; i++) {
                double t = (i + 1) * (double) n / m - 1;
                int k = (int) Math.floor(t);
                int a = k < 0 ? last : sample(in, k);
                int b = k + 1 < n ? sample(in, k + 1) : a;
                put(out, i, (int) Math.round(a + (b - a) * (t - k)));
            }
            last = sample(in, n - 1);
        }
        return out.length;
    }

    public int process(byte[] frame) {
        if (vad == 0) {
            return 1;
        }
        long sum = 0;
        for (int i = 0; i < frame.length / 2; i++) {
            sum += Math.abs(sample(frame, i));
        }
        return sum / Math.max(1, frame.length / 2) > VAD_LEVEL ? 1 : 0;
    }

    public void render(byte[] farEnd) {
    }

    public void reset() {
        last = 0;
    }

    public void setVAD(int mode) {
        vad = mode;
    }

    public void setAGC(int mode) {
        agc = mode;
    }

    public void setNoiseSuppression(int mode) {
        noiseSuppression = mode;
    }

    public void setEchoCancellation(int delayMs) {
        echoDelay = delayMs;
    }

    public void setFilter() {
    }

    public int getSoundCaptureLevel() {
        return captureLevel;
    }

    public void setSoundCaptureLevel(int level) {
        captureLevel = level;
    }

    private static int sample(byte[] b, int i) {
        return (b[2 * i + 1] << 8) | (b[2 * i] & 0xff);
    }

    private static void put(byte[] b, int i, int v) {
        v = Math.max(-32768, Math.min(32767, v));
        b[2 * i] = (byte) v;
        b[2 * i + 1] = (byte) (v >> 8);
    }
}
