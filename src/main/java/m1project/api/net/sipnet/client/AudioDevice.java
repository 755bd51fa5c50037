/*
 * Implements the phone's AudioSystem on top of Java Sound. The constructor scans every mixer into
 * name-keyed tables of data lines and volume controls, then binds the first mixer that offers a
 * playback line, and a capture line if it can. Two worker threads move the audio: Player reads 8
 * kHz 16-bit frames from the stream given to startPlayback, processes them and upsamples to 48 kHz
 * for the source line, and Recorder does the reverse from the target line into the stream given to
 * startCapture. The threads poll shared fields (input, output, playing, recording, mute) and open
 * or close their lines themselves as those fields change. Volume levels are exposed as fractions
 * of each FloatControl's range.
 */
package m1project.api.net.sipnet.client;

import com.smile.telephony.PipeInputStream;
import com.smile.telephony.audio.SignalProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import smile.cti.phone.audio.AudioSystem;

import static smile.util.ResourceStore.error;
import static smile.util.ResourceStore.toLog;

public class AudioDevice implements AudioSystem {

    /**
     * Main audio line.
     */
    public static final int MAIN_LINE = 0;
    /**
     * Paging line.
     */
    public static final int PAGING_LINE = 1;
    /**
     * Low-level noise, filled by the static block and played in place of a frame when the input
     * has nothing to read. Its 300000 bytes hold exactly 1875 frames of 160 bytes, so the Player's
     * copy never runs past the end before wrapping.
     */
    private static byte[] GAUSSIAN = new byte[300000];
    /**
     * Mixer names in discovery order, as cleaned by checkName; the constructor tries them in this
     * order.
     */
    private Vector lines;
    /**
     * Each table is keyed by mixer name, with trailing spaces added until the key is unused. So a
     * second "Mixer" entry is stored as "Mixer ". These keys are the names the line setters
     * accept.
     */
    private Hashtable slines;
    private Hashtable tlines;
    /**
     * Values are Vectors of volume controls; the level getters and setters use the first element
     * of the entry matched to the current line name.
     */
    private Hashtable scontrols;
    private Hashtable tcontrols;
    private AudioFormat format;
    private SourceDataLine sLine;
    private TargetDataLine tLine;
    private String sLineName;
    private String tLineName;
    private String pLineName;
    private Player player;
    private Recorder recorder;
    /**
     * Loop flags the worker threads poll; startPlayer and startRecorder set them before starting a
     * thread, and the stop methods clear them and then join.
     */
    boolean playing, recording;
    /**
     * Line buffer sizes in milliseconds, turned into bytes when a thread starts. At 48 kHz 16-bit
     * mono, 120 ms gives 120 * 2 * 48 = 11520 bytes. A change takes effect only for a thread
     * started later.
     */
    private int sbufSize = 120;
    private int tbufSize = 120;
    /**
     * Frame length in milliseconds; both inner threads declare their own copy with the same value.
     */
    private int frameTime = 10;
    /**
     * Set by startPlayback and startCapture and cleared to null to make the threads idle; the
     * threads read them on every loop pass.
     */
    private InputStream input;
    private OutputStream output;
    private boolean released = false;
    private boolean mute = false;
    /**
     * Mode values handed to the SignalProcessor when AGC is switched on; switching AGC off passes
     * 0 instead.
     */
    private int agcPlaybackMode = 3;
    private int agcRecordMode = 3;
    private boolean agcPlayback, agcRecord;
    // false when echo cancellation was set to -1
    private boolean aecEnabled;
    // default echo cancellation stream delay, ms
    private int stream_delay_ms = 140;

    /**
     * Create new AudioDevice
     */
    public AudioDevice() {
        // 48 kHz is exactly six times the 8 kHz stream rate, which is why the Player sizes its
        // resampled buffer as six times the input frame.
        int sampleRate = 8000 * 6;
        format = new AudioFormat(sampleRate, 16, 1,
                true,
                false);
        // frameTime * 8 = 80 samples, one 10 ms frame at 8000 Hz; both processors convert between
        // that rate and the line rate.
        spRecord = SignalProcessor.getInstance(
                frameTime * 8, 8000, sampleRate);
        spPlayback = SignalProcessor.getInstance(
                frameTime * 8, 8000, sampleRate);
        findAudioDevices();
        // setTargetLine runs only after setSourceLine succeeds on the same mixer, and the loop
        // stops at the first mixer whose source line was bound. This holds even if that mixer's
        // target line then failed.
        for (int i = 0; i < lines.size(); i++) {
            String name = (String) lines.get(i);
            try {
                setSourceLine(name);
                setTargetLine(name);
            } catch (Exception e) {
                e.printStackTrace();
                toLog(name + ": " + e);
            }
            if (sLine != null) {
                break;
            }
        }
        // When no mixer supplied both lines together, the capture line is taken from the first
        // mixer that has one, on its own.
        if (tLine == null) {
            for (int i = 0; i < lines.size(); i++) {
                String name = (String) lines.get(i);
                try {
                    setTargetLine(name);
                    break;
                } catch (Exception e) {
                    toLog(name + ": " + e);
                }
            }
        }
        pLineName = sLineName;
        // Stored so the Recorder can restore this fraction to the mixer control each time it opens
        // the line. It is -1 when there is no record control, and then that restore does nothing.
        recordlevel = getCaptureLevel();
    }

    @Override
    public void finalize() {
        // Each stop call joins its thread, so this returns only after both run loops have finished
        // and released their lines.
        stopPlayer();
        stopRecorder();
    }

    /**
     * Returns source line name.
     *
     * @return source line name.
     */
    public String getSourceLineName() {
        return sLineName;
    }

    /**
     * Returns target line name.
     *
     * @return target line name.
     */
    public String getTargetLineName() {
        return tLineName;
    }

    /**
     * Returns paging line name.
     *
     * @return paging line name.
     */
    public String getPagingLineName() {
        return pLineName;
    }

    /**
     * Set source audio line.
     *
     * @param name line name.
     *
     * @throws LineUnavailableException
     */
    public void setSourceLine(String name) throws LineUnavailableException {
        // The lookup needs an exact key, including any trailing spaces, and fails for mixers that
        // had no SourceDataLine.
        SourceDataLine line = (SourceDataLine) slines.get(name);
        if (line == null) {
            throw new LineUnavailableException(name + " source line not available");
        }
        // A running Player is stopped before the line is swapped, because its run loop reads sLine
        // directly. After the swap player is null, so the check below starts a fresh thread on the
        // new line. Choosing the line already in use leaves a running Player alone.
        if (line != sLine) {
            if (sLine != null) {
                stopPlayer();
            }
            sLine = line;
        }
        if (player == null) {
            startPlayer();
        }
        sLineName = name;
        toLog("setSourceLine " + name + " line=" + sLine);
    }

    /**
     * Set target audio line.
     *
     * @param name line name.
     *
     * @throws LineUnavailableException
     */
    public void setTargetLine(String name) throws LineUnavailableException {
        TargetDataLine line = (TargetDataLine) tlines.get(name);
        if (line == null) {
            throw new LineUnavailableException(name + " target line not available");
        }
        if (line != tLine) {
            if (tLine != null) {
                stopRecorder();
            }
            tLine = line;
        }
        if (recorder == null) {
            startRecorder();
        }
        tLineName = name;
        toLog("setTargetLine " + name + " line=" + tLine);
    }

    /**
     * Set paging audio line.
     *
     * @param name line name.
     *
     * @throws LineUnavailableException
     */
    public void setPagingLine(String name) throws LineUnavailableException {
        // Only records the name; no line is opened or checked.
        pLineName = name;
        toLog("setPagingLine " + name);
    }

    /**
     * Starts player thread.
     *
     * @throws LineUnavailableException
     */
    public void startPlayer() throws LineUnavailableException {
        // Creates a new thread on every call, so any previous Player must be stopped first, as
        // setSourceLine does. playing is set before start so the run loop is entered.
        player = new Player();
        player.setPriority(Thread.MAX_PRIORITY);
        playing = true;
        released = false;
        player.start();
        toLog("startPlayback line=" + sLine);
    }

    /**
     * Stop player thread.
     */
    public void stopPlayer() {
        // Clearing the flag first lets the run loop exit. The idle wait checks it every frameTime
        // ms, and join then waits for the final drain and close of the line.
        playing = false;
        if (player != null) {
            try {
                player.join();
            } catch (InterruptedException e) {
            }
        }
        player = null;
    }

    /**
     * Start recorder thread.
     *
     * @throws LineUnavailableException
     */
    public void startRecorder() throws LineUnavailableException {
        // Same pattern as startPlayer; the Recorder sets up its processor when its run method
        // starts.
        recorder = new Recorder();
        recorder.setPriority(Thread.MAX_PRIORITY);
        recording = true;
        released = false;
        recorder.start();
    }

    /**
     * Stop recorder thread.
     */
    public void stopRecorder() {
        // join waits for the Recorder's cleanup, which resets the record processor and closes the
        // target line.
        recording = false;
        if (recorder != null) {
            try {
                recorder.join();
            } catch (InterruptedException e) {
            }
        }
        recorder = null;
    }

    /**
     * Returns the minimum playback level.
     *
     * @return the minimum playback level.
     */
    public float getPlaybackMinLevel() {
        FloatControl fc = getPlaybackControl();
        if (fc == null) {
            return 0;
        }
        return fc.getMinimum();
    }

    /**
     * Returns the maximum playback level.
     *
     * @return the maximum playback level.
     */
    public float getPlaybackMaxLevel() {
        FloatControl fc = getPlaybackControl();
        if (fc == null) {
            return 0;
        }
        return fc.getMaximum();
    }

    /**
     * Returns the precision of the playback level controls.
     *
     * @return the precision of the playback level controls.
     */
    public float getPlaybackControlPrecision() {
        FloatControl fc = getPlaybackControl();
        if (fc == null) {
            return 0;
        }
        return fc.getPrecision();
    }

    /**
     * Returns the minimum record level.
     *
     * @return the minimum record level.
     */
    public float getRecordMinLevel() {
        // Uses the same control as the capture level, picked by getRecordControl.
        FloatControl micVolume = getRecordControl();
        if (micVolume == null) {
            return 0;
        }
        return micVolume != null ? micVolume.getMinimum() : 0;
    }

    /**
     * Returns the maximum record level.
     *
     * @return the maximum record level.
     */
    public float getRecordMaxLevel() {
        FloatControl micVolume = getRecordControl();
        if (micVolume == null) {
            return 0;
        }
        return micVolume != null ? micVolume.getMaximum() : 0;
    }

    /**
     * Returns the precision of the record level controls.
     *
     * @return the precision of the recording level controls.
     */
    public float getRecordControlPrecision() {
        FloatControl micVolume = getRecordControl();
        if (micVolume == null) {
            return 0;
        }
        return micVolume != null ? micVolume.getPrecision() : 0;
    }

    /**
     * Turn on or off mic mute.
     *
     * @param state turn on mute when true.
     */
    public void setMute(boolean state) {
        // Read by the Recorder on each frame; while set, captured audio is never written out
        // except for periodic silence frames.
        mute = state;
    }

    /**
     * Return mute status.
     *
     * @return mute status.
     */
    public boolean getMute() {
        return mute;
    }

    /**
     * Set playback audio line buffer size.
     *
     * @param millis millis buffer size.
     */
    public void setPlaybackBuffer(int millis) {
        sbufSize = millis;
    }

    /**
     * Set record audio line buffer size.
     *
     * @param millis millis buffer size.
     */
    public void setRecordBuffer(int millis) {
        tbufSize = millis;
    }

    /**
     * Set record AGC mode.
     *
     * @param mode AGC mode.
     */
    public void setAGCRecordMode(int mode) {
        agcRecordMode = mode;
    }

    /**
     * Set playback AGC mode.
     *
     * @param mode AGC mode.
     */
    public void setAGCPlaybackMode(int mode) {
        agcPlaybackMode = mode;
    }

    /**
     * Set echo cancellation mode.
     *
     * @param value echo cancellation mode.
     */
    public void setAEC(int value) {
        // -1 clears the flag, and 0 is replaced by the 140 ms default delay. Any value, -1
        // included, is passed to the record processor only while a Recorder exists. Recorder.run
        // sets the delay back to stream_delay_ms whenever a Recorder starts.
        aecEnabled = value != -1;
        if (value == 0) {
            value = stream_delay_ms;
        }
        if (recorder != null) {
            recorder.setAEC(value);
        }
    }

    /**
     * Return echo cancellation mode.
     *
     * @return echo cancellation mode.
     */
    public boolean getAEC() {
        return aecEnabled;
    }

    public boolean getAGCPlayback() {
        return agcPlayback;
    }

    public boolean getAGCRecord() {
        return agcRecord;
    }

    @SuppressWarnings("unchecked")
    public Enumeration<String> getCaptureLines() {
        // Keys of the capture table; these are the names openCaptureLine accepts.
        return tlines.keys();
    }

    @SuppressWarnings("unchecked")
    public Enumeration<String> getPlaybackLines() {
        return slines.keys();
    }

    public void openCaptureLine(String linename) throws Exception {
        setTargetLine(linename);
    }

    public void openPlaybackLine(String linename) throws Exception {
        setSourceLine(linename);
    }

    public void closeCaptureLine() {
        stopRecorder();
    }

    public void closePlaybackLine() {
        stopPlayer();
    }

    public void startCapture(OutputStream out) {
        // Only publishes the stream. The Recorder sees it within one frameTime sleep and opens and
        // starts the target line itself.
        output = out;
        toLog("startCapture output=" + output + " tLineStarted=" + tLineStarted);
    }

    public void startPlayback(InputStream in) {
        // The Player picks up the stream on its next idle poll and opens the source line before
        // the first write.
        input = in;
        toLog("startPlayback input=" + input + " sLineStarted=" + sLineStarted);
    }

    public void stopCapture() {
        // Clearing output sends the Recorder to its idle branch. The target line is also stopped
        // and closed here directly, without waiting for the thread.
        output = null;
        tLine.stop();
        tLine.close();
        toLog("stopCapture output=" + output + " tLineStarted=" + tLineStarted);
    }

    public void stopPlayback() {
        toLog("stopPlayback input=" + input + " sLineStarted=" + sLineStarted);
        // The Player sees the null input on its next pass, resets its processor and waits.
        input = null;
        sLine.stop();
        sLine.close();
    }

    public void setCaptureAGC(boolean mode) {
        // The flag is kept either way, but the processor is told only when a Recorder exists;
        // otherwise nothing is sent until this is called again.
        agcRecord = mode;
        if (recorder != null) {
            recorder.setAGC(mode ? agcRecordMode : 0);
        }
    }

    public void setPlaybackAGC(boolean mode) {
        agcPlayback = mode;
        if (player != null) {
            player.setAGC(mode ? agcPlaybackMode : 0);
        }
    }

    public void setVAD(boolean mode) {
    }

    public int getPlaybackStreamLevel() {
        // Last value from getLevel on a played 8 kHz frame; the Player sets it to 0 while idle.
        return playlevel;
    }

    public int getCaptureStreamLevel() {
        return reclevel;
    }

    public boolean getSilentMode() {
        return false;
    }

    public void vibrate() {
    }

    public float getCaptureLevel() {
        FloatControl fc = getRecordControl();
        if (fc == null) {
            return -1;
        }
        // Maps the control value into 0..1. For a range of -10..10 and a value of 5 the result is
        // (5 + 10) / 20 = 0.75. It returns -1 when no record control matched.
        return (fc.getValue() - fc.getMinimum()) / (fc.getMaximum() - fc.getMinimum());
    }

    public void setCaptureLevel(float level) {
        FloatControl fc = getRecordControl();
        if (fc == null) {
            return;
        }
        // Inverse of getCaptureLevel. recordlevel keeps the level as given, a 0..1 fraction.
        float value = level * (fc.getMaximum() - fc.getMinimum()) + fc.getMinimum();
        fc.setValue(value);
        recordlevel = level;
    }

    public void setPlaybackLevel(float level) {
        FloatControl fc = getPlaybackControl();
        if (fc == null) {
            return;
        }
        float value = level;
        // Two input forms. A magnitude below 1 is a fraction of the range: for a range of
        // 0..65536, 0.5 gives 32768. Anything else is a raw control value clamped to the range, so
        // 70000 becomes 65536.
        if (Math.abs(level) < 1.0F) {
            value = level * (fc.getMaximum() - fc.getMinimum()) + fc.getMinimum();
        } else if (level > fc.getMaximum()) {
            value = fc.getMaximum();
        } else if (level < fc.getMinimum()) {
            value = fc.getMinimum();
        }
        fc.setValue(value);
    }

    public float getPlaybackLevel() {
        FloatControl fc = getPlaybackControl();
        if (fc == null) {
            return -1;
        }
        // Same 0..1 mapping as getCaptureLevel, but over the playback control.
        return (fc.getValue() - fc.getMinimum()) / (fc.getMaximum() - fc.getMinimum());
    }

    /**
     * Playback worker. It pulls 10 ms frames from input, processes them and writes them upsampled
     * to sLine, opening and closing the line as input comes and goes.
     */
    class Player extends Thread {

        int frameTime = 10;
        /**
         * Exit code that only reaches the log: 512 after end of stream, 256 after a release.
         */
        private int result = 512;
        /**
         * Set by release to break the idle wait. The next loop pass turns it into result 256 and
         * clears it.
         */
        private boolean termstop;

        public Player() {
        }

        /**
         * terminator stop player
         */
        public void release() {
            termstop = true;
        }

        public void setAGC(int mode) {
            spPlayback.setAGC(mode);
        }

        public void setNoiseSuppression(int mode) {
            spPlayback.setNoiseSuppression(mode);
        }

        public void run() {
            // Line buffer in bytes for sbufSize ms at the line format, e.g. 11520 for 120 ms.
            int linebufsize = (int) ((sbufSize) * (format.getSampleSizeInBits() / 8) * (format.getSampleRate() / 1000.0F));
            SignalProcessor sp = spPlayback;
            // Upsamples 8 kHz to the 48 kHz line rate; noise suppression and VAD are enabled for
            // every new Player.
            sp.setResampler(8000, (int) format.getSampleRate());
            sp.setNoiseSuppression(1);
            sp.setVAD(1);
            // 160 bytes is 80 samples, 10 ms at 8 kHz. The 960-byte datar holds the same 10 ms at
            // 48 kHz.
            int bufsize = frameTime * 16;
            byte[] data = new byte[bufsize];
            byte[] datar = new byte[bufsize * 6];
            byte[] no_data = new byte[bufsize];
            for (int i = 0; i < no_data.length; i++) {
                no_data[i] = 0;
            }
            byte[] no_datar = new byte[bufsize * 6];
            for (int i = 0; i < no_datar.length; i++) {
                no_datar[i] = 0;
            }
            // Read offset into GAUSSIAN, advanced 160 bytes per noise frame.
            int g = 0;
            toLog("Player line thread started"
                    + " sbuf=" + sLine.getBufferSize()
                    + " frameRate=" + sLine.getFormat().getFrameRate()
                    + " frameSize=" + sLine.getFormat().getFrameSize()
                    + " sampleRate=" + sLine.getFormat().getSampleRate());
            // Removed again when this thread ends, so a restarted Player does not add a second one.
            LineListener listener = new LineListener() {
                @Override
                public void update(LineEvent event) {
                    toLog("Player Line update:" + event.getType());
                    if (event.getType() == LineEvent.Type.START) {
                        sLineStarted = true;
                    } else if (event.getType() == LineEvent.Type.STOP) {
                        sLineStarted = false;
                    }
                }
            };
            sLine.addLineListener(listener);
            while (playing) {
                if (termstop) {
                    result = 256;
                    termstop = false;
                }
                try {
                    // Idle state: reset the processor, stop and close the line so the device is
                    // let go, then poll every frameTime ms until a stream arrives, playing is
                    // cleared or release is called.
                    if (input == null) {
                        toLog("Player line input null");
                        sp.reset();
                        if (sLine.isRunning()) {
                            sLine.stop();
                        }
                        sLine.close();
                        toLog("Player line stopped");
                        playlevel = 0;
                        while (playing && !termstop && input == null) {
                            sleep(frameTime);
                        }
                        toLog("Player line continue");
                        continue;
                    }
                    // The line opens lazily on the first frame after a stream appears. The 100 ms
                    // pause follows start before the first write.
                    if (!sLine.isOpen()) {
                        sLine.open(format, linebufsize);
                        sLine.start();
                        sleep(100);
                        toLog("Player line started");
                    }
                    int len;
                    int numBytesRead = 0;
                    // Fills one 160-byte frame. A read of 0 ends the attempt with what has arrived
                    // so far. A -1 marks end of stream even after a partial read, and those
                    // partial bytes are discarded.
                    do {
                        len = input.read(data, numBytesRead, bufsize - numBytesRead);
                        if (len <= 0) {
                            if (len == -1) {
                                numBytesRead = -1;
                            }
                            break;
                        }
                        numBytesRead += len;
                    } while (numBytesRead < bufsize);
                    // End of stream: dropping input makes the next pass go idle and close the
                    // line.
                    if (numBytesRead == -1) {
                        result = 512;
                        input = null;
                        continue;
                    }
                    // Nothing was available, so a noise frame keeps the line fed. g wraps to 0
                    // after 1875 frames.
                    if (numBytesRead == 0) {
                        System.arraycopy(GAUSSIAN, g, data, 0, bufsize);
                        if ((g += bufsize) >= GAUSSIAN.length) {
                            g = 0;
                        }
                    } else if (numBytesRead < bufsize) {
                        sp.resample(data, datar);
                        sLine.write(datar, 0, numBytesRead * 6);
                        continue;
                    }
                    playlevel = getLevel(data);
                    int vad = sp.process(data);
                    // A frame the processor reports as 0 is dropped while the pipe holds more than
                    // its minimum buffer, so a backlog shrinks instead of growing.
                    if ((vad == 0) && input instanceof PipeInputStream && (input.available() > ((PipeInputStream) input).getMinBufferSize())) {
                        continue;
                    }
                    sp.resample(data, datar);
                    sLine.write(datar, 0, datar.length);
                    // The played 8 kHz frame is also given to the record processor, the one whose
                    // echo cancellation setAEC configures.
                    spRecord.render(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any error drops the stream, so the thread goes idle rather than retrying the
                    // same input.
                    input = null;
                }
            }
            if (sLine.isRunning()) {
                // drain lets queued audio finish before the line is stopped and closed.
                sLine.drain();
                sLine.stop();
                sLine.close();
            }
            input = null;
            sp.reset();
            // Input is cleared and the listener removed so a later Player starts from a fresh
            // state.
            sLine.removeLineListener(listener);
            toLog("Player line thread stopped. result=" + result);
        }
    }

    /**
     * Capture worker. It reads 10 ms frames from tLine, downsamples and processes them, and writes
     * the result to output.
     */
    class Recorder extends Thread {

        int frameTime = 10;

        public Recorder() {
        }

        public void setAEC(int value) {
            spRecord.setEchoCancellation(value);
        }

        public void setAGC(int mode) {
            spRecord.setAGC(mode);
        }

        public void setNoiseSuppression(int mode) {
            spRecord.setNoiseSuppression(mode);
        }

        public void run() {
            // The record processor is configured again on every start: VAD, filter, noise
            // suppression, the default echo delay, and 48 kHz down to 8 kHz.
            spRecord.setVAD(1);
            spRecord.setFilter();
            spRecord.setNoiseSuppression(1);
            spRecord.setEchoCancellation(stream_delay_ms);
            spRecord.setResampler((int) format.getSampleRate(), 8000);
            toLog("Recorder line thread started"
                    + " tbuf=" + tLine.getBufferSize()
                    + " frameRate=" + tLine.getFormat().getFrameRate()
                    + " frameSize=" + tLine.getFormat().getFrameSize()
                    + " sampleRate=" + tLine.getFormat().getSampleRate());
            int linebufsize = (int) ((tbufSize) * (format.getSampleSizeInBits() / 8) * (format.getSampleRate() / 1000.0F));
            int bits = format.getSampleSizeInBits();
            int samples = (int) (format.getSampleRate() / 1000.0F);
            // 10 * 16 * 48 / 8 = 960 bytes, one 10 ms frame at 48 kHz. datar's 160 bytes are the
            // same 10 ms at 8 kHz.
            int bufsize = frameTime * bits * samples / 8;
            byte[] data = new byte[bufsize];
            byte[] datar = new byte[frameTime * 16];
            byte[] no_input = new byte[frameTime * 16];
            for (int i = 0; i < no_input.length; i++) {
                no_input[i] = 0;
            }
            // s counts frames since the last write; it paces the silence frames sent while muted
            // or quiet.
            int n, s = 0;
            int numBytesRead;
            // Removed again when this thread ends, so a restarted Recorder does not add a second one.
            LineListener listener = new LineListener() {
                @Override
                public void update(LineEvent event) {
                    toLog("Recorder Line update:" + event.getType());
                    if (event.getType() == LineEvent.Type.START) {
                        tLineStarted = true;
                    } else if (event.getType() == LineEvent.Type.STOP) {
                        tLineStarted = false;
                    }
                }
            };
            tLine.addLineListener(listener);
            while (recording) {
                try {
                    // Idle state: close the line and poll every frameTime ms until a capture
                    // stream is set or recording is cleared.
                    if (output == null) {
                        toLog("Recorder line input null");
                        if (tLine.isOpen()) {
                            tLine.stop();
                            tLine.close();
                        }
                        toLog("Recorder line stopped");
                        reclevel = 0;
                        while (recording && output == null) {
                            sleep(frameTime);
                        }
                        toLog("Recorder line continue");
                        continue;
                    }
                    // On each open the saved level fraction is pushed back to the mixer control.
                    // The flush discards stale data and the reset clears processor state before
                    // the first read.
                    if (!tLine.isOpen()) {
                        tLine.open(format, linebufsize);
                        setCaptureLevel(recordlevel);
                        tLine.start();
                        tLine.flush();
                        spRecord.reset();
                        toLog("Recorder line started");
                    }
                    // TargetDataLine.read blocks until the full frame is read or the line stops. A
                    // 0 result is followed by a short sleep instead of a busy loop.
                    numBytesRead = tLine.read(data, 0, bufsize);
                    if (numBytesRead == 0) {
                        reclevel = 0;
                        try {
                            Thread.sleep(frameTime);
                        } catch (Exception e) {
                        }
                        continue;
                    }
                    spRecord.resample(data, datar);
                    reclevel = getLevel(datar);
                    // output is checked again because stopCapture can clear it while the read is
                    // blocked.
                    if (output == null) {
                        try {
                            Thread.sleep(frameTime);
                        } catch (Exception e) {
                        }
                        continue;
                    }
                    // While muted, only a 160-byte zero frame goes out, once s passes 1000. That
                    // is one frame per 1001 captured frames, about every 10 seconds.
                    if (mute) {
                        s++;
                        if (s > 1000) {
                            s = 0;
                            output.write(no_input, 0, no_input.length);
                        }
                        continue;
                    }
                    // A frame the processor scores 0 is skipped. When s reaches 1000 consecutive
                    // skips, the frame is written anyway and s restarts.
                    n = spRecord.process(datar);
                    if ((n == 0) && (++s < 1000)) {
                        continue;
                    }
                    s = 0;
                    output.write(datar, 0, datar.length);
                    // With AGC mode 1 the processor's level, on a 0..256 scale, drives the mixer
                    // control. For example, 128 sets the fraction 0.5 and is then fed back to the
                    // processor.
                    if (agcRecordMode == 1) {
                        n = spRecord.getSoundCaptureLevel();
                        setCaptureLevel(n / 256.0F);
                        spRecord.setSoundCaptureLevel(n);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // After the loop the processor is reset and the line flushed, stopped and closed.
            // Setting recording false keeps the flag consistent when the loop ended by other
            // means.
            spRecord.reset();
            if (tLine.isRunning()) {
                tLine.flush();
                tLine.stop();
            }
            tLine.close();
            recording = false;
            tLine.removeLineListener(listener);
            toLog("Recorder line thread stopped. rel=" + released);
        }
    }
    /**
     * Rebuilds every table from scratch, so it would also replace lines bound earlier. Each mixer
     * name joins lines even when it has no usable line.
     */
    public void findAudioDevices() {
        lines = new Vector();
        slines = new Hashtable();
        tlines = new Hashtable();
        scontrols = new Hashtable();
        tcontrols = new Hashtable();
        Mixer.Info[] mixerInfo = javax.sound.sampled.AudioSystem.getMixerInfo();
        for (int i = 0; i < mixerInfo.length; i++) {
            String mixName = mixerInfo[i].getName();
            // Fix names
            mixName = checkName(mixName);
            toLog("MIXER " + mixName);
            lines.add(mixName);
            Mixer mixer = javax.sound.sampled.AudioSystem.getMixer(mixerInfo[i]);
            Line.Info[] info = mixer.getSourceLineInfo();
            for (int j = 0; j < info.length; j++) {
                try {
                    Line line = mixer.getLine(info[j]);
                    String key = mixName;
                    // Source-side data lines are stored for playback. Any other source-side line,
                    // such as a port, only contributes its volume controls to the record-control
                    // table.
                    if (line instanceof SourceDataLine) {
                        while (slines.containsKey(key)) {
                            key += " ";
                        }
                        slines.put(key, line);
                        Vector controls = getControls(line, FloatControl.Type.VOLUME);
                        if (!controls.isEmpty()) {
                            scontrols.put(key, controls);
                        }
                        toLog("SourceDataLine: " + info[j] + " controls=" + controls);
                    } else {
                        Vector controls = getControls(line, FloatControl.Type.VOLUME);
                        if (!controls.isEmpty()) {
                            while (tcontrols.containsKey(key)) {
                                key += " ";
                            }
                            tcontrols.put(key, controls);
                        }
                        toLog("SourcePort: " + info[j] + " controls=" + controls);
                    }
                } catch (Exception e) {
                    toLog(e.toString());
                }
            }
            info = mixer.getTargetLineInfo();
            for (int j = 0; j < info.length; j++) {
                try {
                    Line line = mixer.getLine(info[j]);
                    String key = mixName;
                    // Target-side data lines are stored for capture. Ports other than the
                    // microphone contribute their volume controls to the playback-control table.
                    if (line instanceof TargetDataLine) {
                        while (tlines.containsKey(key)) {
                            key += " ";
                        }
                        tlines.put(key, line);
                        Vector controls = getControls(line, FloatControl.Type.VOLUME);
                        if (!controls.isEmpty()) {
                            tcontrols.put(key, controls);
                        }
                        toLog("TargetDataLine: " + info[j] + " controls=" + controls);
                    } else if ((line instanceof Port) && !line.getLineInfo().matches(Port.Info.MICROPHONE)) {
                        Vector controls = getControls(line, FloatControl.Type.VOLUME);
                        if (!controls.isEmpty()) {
                            while (scontrols.containsKey(key)) {
                                key += " ";
                            }
                            scontrols.put(key, controls);
                        }
                        toLog("TargetPort: " + info[j] + " controls=" + controls);
                    }
                } catch (Exception e) {
                    toLog(e.toString());
                }
            }
        }
        toLog("lines=" + lines
                + "\nslines=" + slines
                + "\ntlines=" + tlines
                + "\nscontrols=" + scontrols
                + "\ntcontrols=" + tcontrols);
    }

    /**
     * The line is opened to read its controls. All plain controls of the type are kept, but from
     * compound controls only the first one that has a match contributes, because ca stops further
     * members. Errors are logged and whatever was gathered is returned.
     */
    private Vector getControls(Line line, Control.Type type) {
        Vector controls = new Vector();
        try {
            line.open();
            Control c[] = line.getControls();
            boolean ca = false;
            for (int i = 0; i < c.length; i++) {
                if (c[i] instanceof CompoundControl) {
                    if (!ca) {
                        Control c1[] = ((CompoundControl) c[i]).getMemberControls();
                        for (int j = 0; j < c1.length; j++) {
                            if (c1[j].getType().equals(type)) {
                                controls.addElement(c1[j]);
                                ca = true;
                            }
                        }
                    }
                } else if (c[i].getType().equals(type)) {
                    controls.addElement(c[i]);
                }
            }
            // Data lines, and lines with no matching control, are closed again; any other line
            // with a matching control stays open.
            if (line instanceof DataLine || controls.isEmpty()) {
                line.close();
            }
        } catch (Exception e) {
            error(e.toString());
        }
        return controls;
    }

    /**
     * Returns the first VOLUME or MASTER_GAIN control, looking inside compound controls as well,
     * or null on none or on error.
     */
    private FloatControl getPlaybackControl(Line line) {
        try {
            Control c[] = line.getControls();
            for (int i = 0; i < c.length; i++) {
                if (c[i] instanceof CompoundControl) {
                    Control c1[] = ((CompoundControl) c[i]).getMemberControls();
                    for (int j = 0; j < c1.length; j++) {
                        if (c1[j].getType().equals(FloatControl.Type.VOLUME)
                                || c1[j].getType().equals(FloatControl.Type.MASTER_GAIN)) {
                            return (FloatControl) c1[j];
                        }
                    }
                } else if (c[i].getType().equals(FloatControl.Type.VOLUME)
                        || c[i].getType().equals(FloatControl.Type.MASTER_GAIN)) {
                    return (FloatControl) c[i];
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Matches table keys to the source line name. A key is cut at '[' and trimmed, and it matches
     * if the name contains it. For keys starting "Port ", it also matches if the name contains the
     * rest. So "Port Speakers [x]" matches a line named "Speakers 2".
     */
    private FloatControl getPlaybackControl() {
        if (sLine == null) {
            return null;
        }
        if (sLineName != null) {
            Enumeration en = scontrols.keys();
            while (en.hasMoreElements()) {
                String name = (String) en.nextElement();
                String sname;
                int n = name.indexOf('[');
                sname = n != -1 ? name.substring(0, n).trim() : name;
                if (sLineName.indexOf(sname) != -1
                        || (name.startsWith("Port ") && sLineName.indexOf(sname.substring(5)) != -1)) {
                    Vector controls = (Vector) scontrols.get(name);
                    if (controls == null || controls.isEmpty()) {
                        continue;
                    }
                    // Hashtable enumeration order is unspecified, so with several matches the
                    // first one found is returned.
                    return (FloatControl) controls.get(0);
                }
            }
        }
        // Used when no table entry matched or no source line name is set.
        return (FloatControl) sLine.getControl(FloatControl.Type.MASTER_GAIN);
    }

    /**
     * Unlike the playback lookup, the first non-empty entry is taken even without a name match.
     * Later matching entries replace it, so the last match in enumeration order wins. The result
     * is null only when no line name is set or every entry is empty.
     */
    private FloatControl getRecordControl() {
        if (tLineName == null) {
            return null;
        }
        FloatControl control = null;
        Enumeration en = tcontrols.keys();
        while (en.hasMoreElements()) {
            String name = (String) en.nextElement();
            String tname;
            int n = name.indexOf('[');
            tname = n != -1 ? name.substring(0, n).trim() : name;
            if (control == null || tLineName.indexOf(tname) != -1
                    || (name.startsWith("Port ") && tLineName.indexOf(tname.substring(5)) != -1)) {
                Vector controls = (Vector) tcontrols.get(name);
                if (controls == null || controls.isEmpty()) {
                    continue;
                }
                control = (FloatControl) controls.get(0);
            }
        }
        return control;
    }
    /**
     * Charset names tried in ordered pairs by checkToken, 20 pairs in all. CHAR_RU holds the test
     * characters inChar looks for.
     */
    private static final String[] dec = {"ISO8859_1", "UTF8", "Unicode", "Cp1251", "KOI8_R"};
    private static final String CHAR_RU = new String("\u0420\u00b0\u0420\u00b5\u0420\u0451\u0420\u0455\u0421\u0453\u0421\u040c\u0421\u040b\u0421\u040f");

    /**
     * Slashes become underscores. A token containing any ASCII letter ('@' < c < '[' is A..Z, '`'
     * < c < '{' is a..z) or any CHAR_RU character is kept. Otherwise the first re-encoding across
     * a charset pair that yields a CHAR_RU character is returned, falling back to the token
     * unchanged.
     */
    protected static String checkToken(String name) {
        name = name.replace('/', '_');
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c > '@' && c < '[')
                    || (c > '`' && c < '{')) {
                return name;
            }
        }
        if (inChar(name, CHAR_RU)) {
            return name;
        }
        for (int i = 0; i < dec.length; i++) {
            for (int j = 0; j < dec.length; j++) {
                if (i == j) {
                    continue;
                }
                try {
                    byte[] b = name.getBytes(dec[i]);
                    String converted = new String(b, dec[j]);
                    if (!inChar(converted, CHAR_RU)) {
                        continue;
                    }
                    return converted;
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return name;
    }

    /**
     * Names starting "Primary Sound" collapse to one fixed name. Other names are split on spaces
     * and joined with single spaces after checkToken, so "Line  In/Out" becomes "Line In_Out".
     */
    protected static String checkName(String name) {
        if (name.startsWith("Primary Sound")) {
            return "Primary Sound Device";
        }
        String result = "";
        StringTokenizer stz = new StringTokenizer(name, " ");
        while (stz.hasMoreTokens()) {
            result += checkToken(stz.nextToken().trim()) + " ";
        }
        return result.trim();
    }

    /**
     * True when the lower-cased string contains at least one character of test.
     */
    private static boolean inChar(String str, String test) {
        int n;
        for (int i = 0; i < test.length(); i++) {
            n = str.toLowerCase().indexOf(test.charAt(i));
            if (n != -1) {
                return true;
            }
        }
        return false;
    }
    /**
     * Last frame levels from getLevel, shown by the stream-level getters. recordlevel is the
     * capture fraction the Recorder restores on open.
     */
    private int reclevel, playlevel;
    private float recordlevel;

    /**
     * Sums the absolute values of the little-endian 16-bit samples and divides by the byte count,
     * not the sample count. 160 bytes of samples all equal to 1000 give 80 * 1000 / 160 = 500. It
     * expects an even length.
     */
    private int getLevel(byte[] data) {
        int midvalue = 0;
        for (int i = 0; i < data.length; i += 2) {
            midvalue += Math.abs((data[i + 1] << 8) | (data[i] & 0xff));
        }
        return midvalue / data.length;
    }
    /**
     * spRecord is shared: the Recorder processes with it while the Player renders played frames
     * into it.
     */
    private SignalProcessor spRecord, spPlayback;
    /**
     * Kept current by each thread's LineListener on START and STOP events, and read only for
     * logging.
     */
    private boolean sLineStarted, tLineStarted;

    static {
        // Each sample is round(4 * u) - 2 for a uniform u, so it falls in -2..2. It is stored low
        // byte then high byte, and n >> 8 gives 0 or -1. The even array length lets every pair fit
        // before the loop ends.
        Random random = new Random();
        int max = 4;
        for (int i = 0, n; true;) {
            n = (int) (Math.round(max * random.nextDouble()) - max / 2);
            GAUSSIAN[i++] = (byte) (n & 0xff);
            GAUSSIAN[i++] = (byte) (n >> 8);
            if (i >= GAUSSIAN.length) {
                break;
            }
        }
    }
}
