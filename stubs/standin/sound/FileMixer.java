// Stand-in sound device for javax.sound: a mixer with one capture line and one playback line backed by files.
package standin.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Offers one playback line and one capture line, both in 48 kHz 16-bit mono signed little-endian
 * PCM. getLine hands out the same line object on every request, and close closes both lines.
 */
public class FileMixer implements Mixer {
    static final Mixer.Info INFO = new Mixer.Info("File Sound Device", "stand-in",
            "Captures from the m1.sound.capture WAV file, plays into the m1.sound.playback file", "1.0") {
    };
    static final AudioFormat FORMAT = new AudioFormat(48000, 16, 1, true, false);
    private static final DataLine.Info SOURCE_INFO = new DataLine.Info(SourceDataLine.class, FORMAT);
    private static final DataLine.Info TARGET_INFO = new DataLine.Info(TargetDataLine.class, FORMAT);
    private static final Line.Info MIXER_INFO = new Line.Info(Mixer.class);
    private final FilePlaybackLine playback = new FilePlaybackLine(SOURCE_INFO);
    private final FileCaptureLine capture = new FileCaptureLine(TARGET_INFO);
    private boolean open;

    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] {SOURCE_INFO};
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[] {TARGET_INFO};
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isSource(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return isTarget(info) ? getTargetLineInfo() : new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info) {
        return isSource(info) || isTarget(info);
    }

    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (isSource(info)) {
            return playback;
        }
        if (isTarget(info)) {
            return capture;
        }
        throw new IllegalArgumentException("not supported: " + info);
    }

    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? 1 : 0;
    }

    public Line[] getSourceLines() {
        return playback.isOpen() ? new Line[] {playback} : new Line[0];
    }

    public Line[] getTargetLines() {
        return capture.isOpen() ? new Line[] {capture} : new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("synchronization not supported");
    }

    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("synchronization not supported");
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    public Line.Info getLineInfo() {
        return MIXER_INFO;
    }

    public void open() {
        open = true;
    }

    public void close() {
        playback.close();
        capture.close();
        open = false;
    }

    public boolean isOpen() {
        return open;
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
    }

    public void removeLineListener(LineListener listener) {
    }

    private static boolean isSource(Line.Info info) {
        return info.getLineClass().isAssignableFrom(SourceDataLine.class);
    }

    private static boolean isTarget(Line.Info info) {
        return !isSource(info) && info.getLineClass().isAssignableFrom(TargetDataLine.class);
    }
}
