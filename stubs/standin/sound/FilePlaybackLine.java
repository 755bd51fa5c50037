// Stand-in sound device for javax.sound: a playback line that writes what it is given, in real time, to the m1.sound.playback WAV file.
package standin.sound;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.wavFormatHeader;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * write appends frames to the file, rewrites the WAV header after each write, and blocks while
 * more than a buffer's worth is ahead of the wall clock; reopening in the same format appends to
 * the data already written.
 */
class FilePlaybackLine extends FileLine implements SourceDataLine {
    private RandomAccessFile file;
    private AudioFormat written;
    private long dataLength;
    private long deadline;

    FilePlaybackLine(DataLine.Info info) {
        super(info);
    }

    void openFile() throws IOException {
        file = new RandomAccessFile(System.getProperty(FileMixerProvider.PLAYBACK), "rw");
        if (written == null || !written.matches(format) || file.length() < 44) {
            written = format;
            file.setLength(0);
            dataLength = 0;
        } else {
            dataLength = file.length() - 44;
        }
        writeHeader();
        deadline = System.nanoTime();
    }

    void closeFile() {
        try {
            file.close();
        } catch (IOException e) {
        }
    }

    public int write(byte[] b, int off, int len) {
        int fs = format.getFrameSize();
        len -= len % fs;
        synchronized (this) {
            if (!open) {
                return 0;
            }
            try {
                file.write(b, off, len);
                dataLength += len;
                writeHeader();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            frames += len / fs;
            deadline = Math.max(deadline, System.nanoTime()) + nanosOf(len / fs);
        }
        long ahead = nanosOf(bufferSize / fs);
        while (open && deadline - System.nanoTime() > ahead && !Thread.currentThread().isInterrupted()) {
            pause();
        }
        return len;
    }

    public void drain() {
        while (open && deadline - System.nanoTime() > 0 && !Thread.currentThread().isInterrupted()) {
            pause();
        }
    }

    public synchronized void flush() {
        deadline = System.nanoTime();
    }

    public int available() {
        return bufferSize - (int) queued() * format.getFrameSize();
    }

    public long getLongFramePosition() {
        return frames - queued();
    }

    private long queued() {
        return framesOf(Math.max(0, deadline - System.nanoTime()));
    }

    private void writeHeader() throws IOException {
        wavFormatHeader header = new wavFormatHeader(new WavAudioFormat(written));
        header.setDataLength((int) dataLength);
        file.seek(0);
        file.write(header.toByteArray());
        file.seek(file.length());
    }
}
