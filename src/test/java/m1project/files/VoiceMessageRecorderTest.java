/*
 * Checks that the voice recorder's WAV file header tracks all the audio captured over several
 * recording rounds. The sound device is a proxy whose startCapture writes 1600 zero bytes at once,
 * so each round adds exactly 1600 bytes and every length below is known in advance.
 */
package m1project.files;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.sound.sampled.AudioSystem;

import m1project.chat.VoiceMessageRecorder;

import org.junit.jupiter.api.Test;

import smile.cti.phone.PhoneDevice;

class VoiceMessageRecorderTest {

    /** A sound device whose microphone gives 1600 bytes each time capture starts. */
    static PhoneDevice device() {
        // The proxy answers every call of the audio interface with null, and only startCapture
        // does any work: it writes into the stream passed as its first argument.
        return new PhoneDevice((smile.cti.phone.audio.AudioSystem) java.lang.reflect.Proxy.newProxyInstance(
                VoiceMessageRecorderTest.class.getClassLoader(), new Class<?>[] {smile.cti.phone.audio.AudioSystem.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("startCapture"))
                        ((OutputStream) args[0]).write(new byte[1600]);
                    return null;
                }));
    }

    @Test
    void wavHeaderLengthsMatchTheDataOfAllRounds() throws Exception {
        VoiceMessageRecorder recorder = new VoiceMessageRecorder(device());
        recorder.startRecord();
        recorder.stopRecord();
        recorder.startRecord();
        File file = recorder.getFile();
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Two rounds have run by now (start, stop, start), so 2 × 1600 = 3200 data bytes follow
        // the 44-byte header.
        assertEquals(44 + 3200, file.length());
        // The RIFF size at offset 4 counts everything after its own 8 bytes, so it is 36 + 3200,
        // and offset 40 holds the data chunk size.
        assertEquals(36 + 3200, header.getInt(4));
        assertEquals(3200, header.getInt(40));
        // 3200 bytes read as 1600 frames means 2 bytes a frame.
        assertEquals(1600, AudioSystem.getAudioFileFormat(file).getFrameLength());
        // A third start with no stop before it still adds a round: 3 × 1600 = 4800 bytes, or 2400
        // frames.
        recorder.startRecord();
        file = recorder.getFile();
        assertEquals(44 + 4800, file.length());
        assertEquals(2400, AudioSystem.getAudioFileFormat(file).getFrameLength());
        recorder.reset();
    }
}
