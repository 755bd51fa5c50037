/*
 * Signs up and signs in a fresh user through the SDK and gives its phone a fake audio system, so
 * call tests can check what audio travels and which line states arrive. The constructor wires the
 * connector, the fake sound and a line listener. The listener writes `line` and `states` on the
 * SDK's thread while tests read them. `Sound` sends a steady tone from one thread and collects the
 * bytes it plays on another, and `level` measures how strong one frequency is in the collected
 * bytes.
 */
package m1project.calls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import m1project.ProgramTestSupport;
import m1project.utils.FileLocation;

import smile.cti.client.ClientConnector;
import smile.cti.client.ClientEventListener;
import smile.cti.client.LineInfo;
import smile.cti.phone.PhoneDevice;
import smile.cti.phone.audio.AudioSystem;

/** A user signed in through the SDK whose phone sends a tone and keeps what it plays, and who records its line states. */
class CallTestSupport {

    /**
     * Each instance gets its own new login, so users never collide between tests.
     */
    final String login = ProgramTestSupport.newLogin();
    final ClientConnector connector;
    final Sound sound = new Sound();
    /**
     * A copy-on-write list, because the line listener appends while the test thread iterates.
     */
    final List<Integer> states = new CopyOnWriteArrayList<>();
    volatile LineInfo line;

    /** In the folder of the program's own user when program is true, so that the program signs in as this user. */
    CallTestSupport(boolean program) throws Exception {
        // A listener whose handler answers every call with null, so the connector can be built
        // without a real event listener.
        ClientEventListener quiet = (ClientEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ClientEventListener.class}, (proxy, method, args) -> null);
        // Other users get their own "other-<login>" subfolder, so their stored settings do not mix
        // with the program user's folder.
        File folder = program ? FileLocation.getStorageDirectory() : new File(FileLocation.getStorageDirectory(), "other-" + login);
        connector = new ClientConnector(folder, quiet, new PhoneDevice(sound));
        Map<String, Object> data = new HashMap<>();
        data.put("login", login);
        data.put("passw", "secret1");
        data.put("email", login + "@example.com");
        data.put("create", true);
        connector.signUp(data);
        connector.signIn(login, "secret1".toCharArray());
        // Keeps the latest line and appends each reported state in order, so tests can check the
        // whole sequence of states.
        connector.addLineListener(l -> {
            line = l;
            states.add(l.getState());
        });
    }

    /** A phone that captures a 1000 Hz tone and keeps the bytes it is given to play. */
    static class Sound implements AudioSystem {
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        /**
         * Volatile, because the stop methods run on the caller's thread and the worker loops read
         * these flags.
         */
        private volatile boolean capturing, playing;

        public void openCaptureLine(String name) {
        }

        public void openPlaybackLine(String name) {
        }

        public void startCapture(OutputStream out) {
            capturing = true;
            new Thread(() -> {
                byte[] frame = new byte[160];
                // Each pass sends 80 samples (160 bytes, 16-bit little-endian), which is 10 ms at
                // 8000 Hz. That matches the sleep and keeps the tone at about real time. A 1000 Hz
                // tone repeats every 8 samples at amplitude 8000.
                for (int n = 0; capturing; n += 80) {
                    for (int i = 0; i < 80; i++) {
                        short v = (short) (8000 * Math.sin(2 * Math.PI * 1000 * (n + i) / 8000));
                        frame[2 * i] = (byte) v;
                        frame[2 * i + 1] = (byte) (v >> 8);
                    }
                    try {
                        out.write(frame);
                        Thread.sleep(10);
                    } catch (Exception e) {
                        return;
                    }
                }
            }).start();
        }

        public void stopCapture() {
            capturing = false;
        }

        public void startPlayback(InputStream in) {
            playing = true;
            new Thread(() -> {
                byte[] b = new byte[1600];
                try {
                    while (playing) {
                        int n = in.read(b, 0, b.length);
                        // End of stream ends the playback thread.
                        if (n < 0)
                            return;
                        // Locked because played() copies the buffer from the test thread while
                        // this thread appends to it.
                        synchronized (played) {
                            played.write(b, 0, n);
                        }
                        // Waits 5 ms only when nothing was read, so an empty stream does not spin
                        // the thread.
                        Thread.sleep(n == 0 ? 5 : 0);
                    }
                } catch (Exception e) {
                }
            }).start();
        }

        public void stopPlayback() {
            playing = false;
        }

        byte[] played() {
            synchronized (played) {
                return played.toByteArray();
            }
        }
    }

    /** The strength of a frequency in 16-bit little-endian mono samples. */
    static double level(byte[] pcm, float rate, double freq) {
        // Goertzel recurrence: k = 2cos(2πf/rate). For 1000 Hz at 8000 Hz, k = √2. An odd trailing
        // byte is ignored.
        double k = 2 * Math.cos(2 * Math.PI * freq / rate), s1 = 0, s2 = 0;
        int n = pcm.length / 2;
        for (int i = 0; i < n; i++) {
            double s0 = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)) + k * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        // Dividing by n makes the result roughly half the tone's amplitude: about 4000 for the
        // captured tone above. Math.max keeps empty input at 0 and guards against small negative
        // rounding errors.
        return Math.sqrt(Math.max(0, s1 * s1 + s2 * s2 - k * s1 * s2)) / Math.max(1, n);
    }
}
