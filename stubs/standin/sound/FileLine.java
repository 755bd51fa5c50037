// Stand-in sound device for javax.sound: the open/start/stop state, format and events its file-backed lines share.
package standin.sound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

/**
 * Holds the open and running flags, the format, the buffer size and the frame count that the
 * capture and playback lines share. open checks the format, sizes the buffer, calls openFile and
 * resets the count, and each open, close, start and stop tells the listeners.
 */
abstract class FileLine implements DataLine {
    private final DataLine.Info info;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    protected AudioFormat format = FileMixer.FORMAT;
    protected int bufferSize;
    protected volatile boolean open;
    protected volatile boolean running;
    protected long frames;

    FileLine(DataLine.Info info) {
        this.info = info;
    }

    abstract void openFile() throws Exception;

    abstract void closeFile();

    public void open() throws LineUnavailableException {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    public void open(AudioFormat fmt) throws LineUnavailableException {
        open(fmt, AudioSystem.NOT_SPECIFIED);
    }

    public synchronized void open(AudioFormat fmt, int size) throws LineUnavailableException {
        if (open) {
            return;
        }
        if (!fmt.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)) {
            throw new LineUnavailableException("only signed PCM: " + fmt);
        }
        format = fmt;
        // A size that is not a whole number of frames is rounded down here, where javax.sound
        // documents IllegalArgumentException; with no size given the buffer holds half a second,
        // 24000 frames of 2 bytes at 48 kHz mono.
        bufferSize = size > 0 ? size - size % fmt.getFrameSize() : (int) (fmt.getFrameRate() / 2) * fmt.getFrameSize();
        try {
            openFile();
        } catch (Exception e) {
            throw (LineUnavailableException) new LineUnavailableException(e.toString()).initCause(e);
        }
        frames = 0;
        open = true;
        fire(LineEvent.Type.OPEN);
    }

    public synchronized void close() {
        if (!open) {
            return;
        }
        stop();
        open = false;
        closeFile();
        fire(LineEvent.Type.CLOSE);
    }

    public void start() {
        if (open && !running) {
            flush();
            running = true;
            fire(LineEvent.Type.START);
        }
    }

    public void stop() {
        if (running) {
            running = false;
            fire(LineEvent.Type.STOP);
        }
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return running;
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1000000L / format.getFrameRate());
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    public Line.Info getLineInfo() {
        return info;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no control " + control);
    }

    public void addLineListener(LineListener listener) {
        listeners.add(listener);
    }

    public void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }

    long nanosOf(long frameCount) {
        return (long) (frameCount * 1e9 / format.getFrameRate());
    }

    long framesOf(long nanos) {
        return (long) (nanos * format.getFrameRate() / 1e9);
    }

    static void pause() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void fire(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, getLongFramePosition());
        for (LineListener l : listeners) {
            l.update(event);
        }
    }
}
