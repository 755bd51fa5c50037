/*
 * Plays a WAV file through the client's phone device and keeps a slider and two time labels in
 * step with playback. initialize decodes the file once to estimate its length, sets the slider
 * maximum in seconds and shows the total time. It also wires the play icon to toggle between
 * startPlayback and stopPlayback. startPlayback opens a fresh stream, skips to the slider position
 * and starts a thread that runs progress. progress moves the slider each second until it passes
 * the end or playing turns false; stopPlayback wakes it from its wait. Widget updates from the
 * helper methods go through Platform.runLater.
 */
package m1project.chat;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.AudioConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

import m1project.connector.ClientApplication;

import smile.cti.phone.PhoneDevice;

public class AudioPlayerController implements Initializable {
    public AudioPlayerController(File file) throws Exception {
        device = ClientApplication.getInstance().getClientConnector().getPhoneDevice();
        this.file = file;
    }

    /**
     * Each start reopens and decodes the file, so playback can begin at any slider position.
     */
    private void startPlayback() {
        if (playing)
            stopPlayback();

        try {
            stream = getAudioStream(new FileInputStream(file));
            // The skip assumes 16000 bytes per second, the same rate initialize uses. For example,
            // a slider at 5 seconds skips 80000 bytes.
            double skip = fx_Slider.getValue() * 16000;
            if (skip > 0) stream.skip((long) skip);
            device.startPlayback(stream, null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // show pause icon while playing
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_pause.svg", true);
        if (img != null) fx_ivPlay.setImage(img);
        playing = true;

        // progress runs on its own thread, so its one-second waits do not block the FX thread.
        Thread thread = new Thread() {
            public void run() {
                progress();
            }
        };
        thread.start();
    }

    /**
     * Synchronized with stopPlayback. wait releases the monitor, which lets stopPlayback enter,
     * clear playing and notify.
     */
    private synchronized void progress() {
        double seconds = fx_Slider.getValue();
        while (playing) {
            setTimeValue(seconds);
            // The comparison uses the value before the increment. With max 10, starting from 0,
            // the ticks show 0 through 11, and the stop happens on the tick that shows 11.
            if (seconds++ > fx_Slider.getMax()) {
                stopPlayback();
                setTotalTime();
                break;
            }
            try {
                // Returns early when stopPlayback calls notify, so a stop is seen without waiting
                // out the full second.
                this.wait(1000);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Resets the play icon and slider, closes the stream and wakes the progress loop so it sees
     * playing is false. The icon and slider change on the FX thread, as progress calls this from
     * its own thread.
     */
    protected synchronized void stopPlayback() {
        playing = false;
        device.stopPlayback(null);
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_play_arrow.svg", true);
        if (img != null) Platform.runLater(() -> fx_ivPlay.setImage(img));
        setTimeValue(0.0);
        try {
            stream.close();
        } catch (Exception e) {
        }
        this.notify();
    }

    /**
     * Parses the WAV header and returns the sample data. PCM linear 16 passes through unchanged;
     * any other codec is converted to PCM linear 16 by AudioConverter.
     */
    private InputStream getAudioStream(InputStream inputStream) throws Exception {
        WavAudioFormat codec;
        wavFormatHeader header = new wavFormatHeader();
        InputStream voicedata = new WaveParser().parseWavHeader(inputStream, header);
        codec = header.getAudioFormat();

        if (codec.equals(WavAudioFormat.PCM_LINEAR16))
            return voicedata;

        WavAudioFormat[] wav_formats = {WavAudioFormat.PCM_LINEAR16};

        AudioConverter audioConverter = new AudioConverter();
        return audioConverter.getInputStream(voicedata, codec, wav_formats);
    }

    private void setTimeValue(double seconds) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                fx_Slider.setValue(seconds);
                // The long cast applies before multiplying, so fractions of a second are dropped.
                // For example, 75.4 seconds becomes 75000 ms and shows as 01:15.
                fx_lbPlayTime.setText(MMSS.format(new Date((long) seconds * 1000)));
            }
        });
    }

    private void setTotalTime() {
        Platform.runLater(() -> {
            fx_Slider.setValue(0.0);
            fx_lbTotalTime.setText(MMSS.format(new Date(playtime)));
        });
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_play_arrow.svg", true);
        if (img != null)
            fx_ivPlay.setImage(img);
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_message_black.svg", true);
        if (img != null)
            fx_ivMessage.setImage(img);

        fx_ivPlay.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler < MouseEvent > () {
            @Override
            public void handle(MouseEvent event) {
                // A click while playing pauses: the slider stays where it was, and the next play
                // goes on from there.
                if (playing) {
                    double seconds = fx_Slider.getValue();
                    stopPlayback();
                    setTimeValue(seconds);
                } else
                    startPlayback();
                event.consume();
            }
        });

        try {
            InputStream stream = getAudioStream(new FileInputStream(file));
            // The bytes available from the decoded stream are taken as its length. Dividing by 16
            // gives milliseconds: 160000 bytes give playtime 10000 and a slider maximum of 10.
            long bytes = stream.available();
            stream.close();
            playtime = (int)(bytes / 16);
            fx_Slider.setMax((int)(playtime / 1000));
            setTotalTime();
        } catch (Exception ex) {
            Logger.getLogger(AudioPlayerController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private PhoneDevice device;
    private File file;
    private InputStream stream;
    /**
     * Read and written by both the FX thread and the progress thread.
     */
    private boolean playing;
    private long playtime;
    private final SimpleDateFormat MMSS = new SimpleDateFormat("mm:ss");

    @FXML private Slider fx_Slider;
    @FXML private Label fx_lbPlayTime;
    @FXML private Label fx_lbTotalTime;
    @FXML private ImageView fx_ivPlay;
    @FXML private ImageView fx_ivMessage;
}
