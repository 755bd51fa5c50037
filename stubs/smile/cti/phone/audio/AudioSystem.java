// Stand-in for the SDK's smile.cti.phone.audio.AudioSystem: the sound device PhoneDevice drives.
package smile.cti.phone.audio;

import java.io.InputStream;
import java.io.OutputStream;

public interface AudioSystem {
    void openCaptureLine(String linename) throws Exception;

    void openPlaybackLine(String linename) throws Exception;

    void startCapture(OutputStream out);

    void stopCapture();

    void startPlayback(InputStream in);

    void stopPlayback();
}
