// Stand-in sound device for javax.sound: lists one mixer when m1.sound.capture names a WAV file and m1.sound.playback a file.
package standin.sound;

import java.io.File;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Lists the mixer only if capture names an existing file and playback is set; getMixer shares one
 * instance.
 */
public class FileMixerProvider extends MixerProvider {
    public static final String CAPTURE = "m1.sound.capture";
    public static final String PLAYBACK = "m1.sound.playback";
    private static FileMixer mixer;

    @Override
    public Mixer.Info[] getMixerInfo() {
        String capture = System.getProperty(CAPTURE);
        if (capture == null || !new File(capture).isFile() || isEmpty(System.getProperty(PLAYBACK))) {
            return new Mixer.Info[0];
        }
        return new Mixer.Info[] {FileMixer.INFO};
    }

    @Override
    public synchronized Mixer getMixer(Mixer.Info info) {
        if (!isMixerSupported(info)) {
            throw new IllegalArgumentException("not supported: " + info);
        }
        if (mixer == null) {
            mixer = new FileMixer();
        }
        return mixer;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
