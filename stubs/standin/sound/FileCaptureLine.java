// Stand-in sound device for javax.sound: a capture line that delivers the m1.sound.capture WAV file in real time, then silence.
package standin.sound;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * read waits until ready counts enough frames due by the wall clock since the last flush, then
 * zero-fills whatever lies past the file's end.
 */
class FileCaptureLine extends FileLine implements TargetDataLine {
    private AudioInputStream in;
    private long clockNanos;
    private long clockFrames;

    FileCaptureLine(DataLine.Info info) {
        super(info);
    }

    void openFile() throws Exception {
        AudioInputStream src = AudioSystem.getAudioInputStream(new File(System.getProperty(FileMixerProvider.CAPTURE)));
        AudioFormat f = src.getFormat();
        if (!f.matches(format)) {
            if (!AudioSystem.isConversionSupported(format, f)) {
                src = AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false), src);
            }
            src = AudioSystem.getAudioInputStream(format, src);
        }
        in = src;
        flush();
    }

    void closeFile() {
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    public int read(byte[] b, int off, int len) {
        int fs = format.getFrameSize();
        len -= len % fs;
        while (running && ready() < len / fs && !Thread.currentThread().isInterrupted()) {
            pause();
        }
        synchronized (this) {
            if (!running) {
                return 0;
            }
            int n = 0;
            try {
                for (int r; n < len && (r = in.read(b, off + n, len - n)) > 0; n += r) {
                }
            } catch (IOException e) {
            }
            Arrays.fill(b, off + n, off + len, (byte) 0);
            frames += len / fs;
            return len;
        }
    }

    public void drain() {
    }

    public synchronized void flush() {
        clockNanos = System.nanoTime();
        clockFrames = frames;
    }

    public int available() {
        return (int) ready() * format.getFrameSize();
    }

    public long getLongFramePosition() {
        return frames;
    }

    private synchronized long ready() {
        long n = framesOf(System.nanoTime() - clockNanos) + clockFrames - frames;
        long max = bufferSize / format.getFrameSize();
        // Caps the due frames at the buffer size by moving the clock back; unlike a real capture
        // line, which discards overrun input, no file audio is lost.
        if (n > max) {
            clockFrames -= n - max;
            n = max;
        }
        return n;
    }
}
