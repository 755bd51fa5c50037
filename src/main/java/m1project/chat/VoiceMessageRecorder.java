/*
 * Records phone-device audio into a temporary WAV file, possibly over several rounds that append
 * to the same file, and keeps the total recording time. startRecord opens the file in append mode,
 * and stopRecord adds the elapsed time of the round to duration. getFile puts a header for the
 * chosen format in front of the recorded bytes. reset stops any recording, deletes the file and
 * clears the counters, so the next startRecord creates a new file.
 */
package m1project.chat;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.wavFormatHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import smile.cti.phone.PhoneDevice;

public class VoiceMessageRecorder {
    public VoiceMessageRecorder(PhoneDevice device) {
        this.device = device;
    }

    public void setWavFormat(WavAudioFormat format) {
        this.format = format;
    }

    public void reset() throws Exception {
        if (recording) stopRecord();
        if (file != null) file.delete();
        file = null;
        duration = 0;
        headerLength = 0;
    }

    public void startRecord() throws Exception {
        if (file == null) file = File.createTempFile("rec", ".wav");
        // Append mode lets a later round continue the same file. After a getFile, new bytes land
        // after the header, which the next getFile skips using headerLength.
        fos = new FileOutputStream(file, true);
        device.startRecord(fos, null);
        startTime = System.currentTimeMillis();
        recording = true;
    }

    public void stopRecord() throws Exception {
        device.stopRecord(null);
        recording = false;
        duration += System.currentTimeMillis() - startTime;
        fos.close();
    }

    public long getDuration() {
        // While recording, the result includes the time of the running round.
        return recording ? duration + System.currentTimeMillis() - startTime : duration;
    }

    /**
     * Stops any running round, then rewrites the file as a header for the current format followed
     * by all recorded bytes; the header of an earlier call is not taken as recorded bytes. Returns
     * null before the first record.
     */
    public File getFile() throws Exception {
        if (file == null) return null;
        if (recording) stopRecord();

        InputStream stream = new FileInputStream(file);
        stream.skip(headerLength);
        int dataLength = stream.available();
        byte[] buffer = new byte[dataLength];
        stream.read(buffer);
        stream.close();

        FileOutputStream fos = new FileOutputStream(file);
        wavFormatHeader hdr = new wavFormatHeader(format);
        hdr.setDataLength(dataLength);
        byte[] header = hdr.toByteArray();
        // Remembered so the next getFile skips this header instead of counting it as audio.
        headerLength = header.length;
        fos.write(header);
        fos.write(buffer);
        fos.close();

        return file;
    }

    private PhoneDevice device;
    private File file;
    private FileOutputStream fos;
    private boolean recording;
    private long startTime;
    private long duration;
    private int headerLength;
    /**
     * Used only for the header getFile writes. setWavFormat does not change what the device
     * records.
     */
    private WavAudioFormat format = WavAudioFormat.PCM_LINEAR16;
}
