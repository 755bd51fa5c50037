// Stand-in for the client SDK's phone lines, a part of its connector (smile.cti.client.ClientConnector):
// places, answers and drops calls on the stand-in server, keeps each LineInfo and tells the line
// listeners its states, answers push calls itself when the "Autoanswer" setting is on, sends the
// phone's captured 8 kHz frames while a line is connected and plays the peer's frames and DTMF digits,
// and hands the video panes to the phone's VideoDevice.
package smile.cti.client;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import com.smile.telephony.PipeInputStream;

import smile.cti.phone.PhoneDevice;
import smile.cti.phone.video.DisplayPane;
import smile.cti.phone.video.VideoDevice;

class Lines {

    private final ClientConnector connector;
    private final Map<String, LineInfo> lines;
    private final List<LineEventListener> listeners;
    private final LinkedBlockingQueue<Object[]> frames = new LinkedBlockingQueue<>();
    private volatile LineInfo audioLine;
    private volatile PipeInputStream playback;
    private volatile boolean mute;

    Lines(ClientConnector connector, Map<String, LineInfo> lines, List<LineEventListener> listeners) {
        this.connector = connector;
        this.lines = lines;
        this.listeners = listeners;
        Thread sender = new Thread(this::sendFrames, "connector-audio");
        sender.setDaemon(true);
        sender.start();
    }

    private Object quiet(String op, Object... args) {
        try {
            return connector.request(op, args);
        } catch (Exception e) {
            System.err.println(op + ": " + e.getMessage());
            return null;
        }
    }

    /** A call to a login, or to the other parties of a session. */
    void makeCall(String number, SessionInfo session, boolean video, boolean push) {
        quiet("makeCall", number, session == null ? null : session.getSessionId(), video, push);
    }

    void makeVideoCall(ContactInfo channel) throws Exception {
        connector.request("makeVideoCall", channel.getUserId());
    }

    void answerCall(LineInfo line, boolean video) {
        quiet("answerCall", line.getLineId(), video);
    }

    void dropCall(LineInfo line) {
        if (line != null)
            quiet("dropCall", line.getLineId());
    }

    /** A DTMF digit on the connected line. */
    void sendDigit(char digit) {
        LineInfo line = audioLine;
        if (line != null)
            quiet("sendDigit", line.getLineId(), String.valueOf(digit));
    }

    void setMute(boolean mute) {
        this.mute = mute;
    }

    boolean getMute() {
        return mute;
    }

    /** Events "line" (a state), "lineAudio" (frames to play), "lineDigit" (a DTMF digit to play). */
    @SuppressWarnings("unchecked")
    void event(String ev, Map<String, Object> e) {
        if (!"line".equals(ev)) {
            LineInfo active = audioLine;
            PipeInputStream pipe = playback;
            if (active == null || pipe == null || !active.getLineId().equals(e.get("lineId")))
                return;
            byte[] data = "lineAudio".equals(ev) ? (byte[]) e.get("data") : tone((String) e.get("digit"));
            if (data != null)
                pipe.write(data);
            return;
        }
        Map<String, Object> m = (Map<String, Object>) e.get("line");
        List<Map<String, Object>> contacts = (List<Map<String, Object>>) m.remove("contacts");
        LineInfo line = lines.computeIfAbsent((String) m.get("lineId"), k -> new LineInfo(m));
        line.update(m);
        List<ContactInfo> list = new ArrayList<>();
        for (Map<String, Object> c : contacts)
            list.add(connector.contact(c));
        line.contacts = list;
        changed(line);
    }

    private void changed(LineInfo line) {
        int state = line.getState();
        if (state == LineInfo.STATE_INCOMING && line.isPushCall() && Boolean.TRUE.equals(connector.getProperty("Autoanswer"))) {
            answerCall(line, false);
            return;
        }
        boolean channel = !line.contacts.isEmpty() && line.contacts.get(0).getStatus() == ContactInfo.STATUS_CHANNEL;
        if (state == LineInfo.STATE_CONNECTED && !channel)
            startAudio(line);
        if (state == LineInfo.STATE_DISCONNECTED) {
            lines.remove(line.getLineId());
            if (line == audioLine)
                stopAudio();
        }
        for (LineEventListener l : listeners)
            l.stateChanged(line);
    }

    /** The connection to the server is lost: every line ends. */
    void disconnected() {
        for (LineInfo line : lines.values()) {
            line.d.put("state", LineInfo.STATE_DISCONNECTED);
            changed(line);
        }
    }

    /** Plays what the peer sends and sends what the phone captures, while the line is connected. */
    private void startAudio(LineInfo line) {
        PhoneDevice phone = connector.getPhoneDevice();
        if (phone == null || audioLine != null)
            return;
        audioLine = line;
        mute = false;
        playback = new PipeInputStream();
        try {
            phone.startPlayback(playback, null);
            phone.startRecord(new OutputStream() {
                @Override
                public void write(int b) {
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    if (!mute && audioLine == line)
                        frames.add(new Object[] {line.getLineId(), Arrays.copyOfRange(b, off, off + len)});
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopAudio() {
        PhoneDevice phone = connector.getPhoneDevice();
        audioLine = null;
        try {
            phone.stopRecord(null);
            phone.stopPlayback(null);
        } catch (RuntimeException e) {
            // a phone without a sound device has no line to stop
        }
        playback.close();
        playback = null;
    }

    private void sendFrames() {
        while (true) {
            try {
                Object[] f = frames.take();
                connector.request("sendAudio", f);
            } catch (Exception e) {
            }
        }
    }

    /** 100 ms of a DTMF digit's two tones, 8 kHz 16-bit mono; null for a key that has none. */
    private static byte[] tone(String digit) {
        int i = digit == null ? -1 : "123A456B789C*0#D".indexOf(digit.toUpperCase());
        if (i < 0)
            return null;
        double low = new double[] {697, 770, 852, 941}[i / 4], high = new double[] {1209, 1336, 1477, 1633}[i % 4];
        byte[] b = new byte[1600];
        for (int n = 0; n < b.length / 2; n++) {
            short v = (short) (6000 * (Math.sin(2 * Math.PI * low * n / 8000) + Math.sin(2 * Math.PI * high * n / 8000)));
            b[2 * n] = (byte) v;
            b[2 * n + 1] = (byte) (v >> 8);
        }
        return b;
    }

    private VideoDevice video() {
        PhoneDevice phone = connector.getPhoneDevice();
        return phone == null ? null : phone.getVideoDevice();
    }

    void setDisplayChannel(Object pane) {
        if (video() != null)
            video().setDisplayChannel((DisplayPane) pane);
    }

    void setLocalView(Object pane) {
        if (video() != null)
            video().setLocalView((DisplayPane) pane);
    }

    void setVideo(boolean on) {
        if (video() != null)
            video().setCapturing(on);
    }
}
