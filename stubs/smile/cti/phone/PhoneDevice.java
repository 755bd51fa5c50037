// Stand-in for the SDK's smile.cti.phone.PhoneDevice: records and plays through an AudioSystem.
package smile.cti.phone;

import java.io.InputStream;
import java.io.OutputStream;

import smile.cti.phone.audio.AudioSystem;
import smile.cti.phone.video.VideoDevice;

public class PhoneDevice {
    private final AudioSystem audio;
    private final VideoDevice video = new VideoDevice();

    public PhoneDevice(AudioSystem audio) {
        this.audio = audio;
    }

    public void startRecord(OutputStream out, String lineName) throws Exception {
        if (lineName != null) {
            audio.openCaptureLine(lineName);
        }
        audio.startCapture(out);
    }

    public void stopRecord(String lineName) {
        audio.stopCapture();
    }

    public void startPlayback(InputStream in, String lineName) throws Exception {
        if (lineName != null) {
            audio.openPlaybackLine(lineName);
        }
        audio.startPlayback(in);
    }

    public void stopPlayback(String lineName) {
        audio.stopPlayback();
    }

    public VideoDevice getVideoDevice() {
        return video;
    }
}
