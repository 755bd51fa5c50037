/*
 * Checks files, pictures, voice messages and locations between the program's user and a second
 * user, driven partly through the program's screens and partly through the second user's SDK
 * connector. `start` writes a WAV as the microphone input, points the program's sound properties
 * at files, creates and links the two users through a temporary connector, then starts the program
 * and opens their single chat, keeping its `sessionId`. The tests share that session, so each
 * first counts the file messages already in it and then waits with `lastFile` for that count plus
 * its own files. Row lookups go by message id, because the chat list rebuilds its rows as messages
 * arrive.
 */
package m1project.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import m1project.ProgramTestSupport;
import m1project.connector.ClientApplication;
import m1project.utils.FileLocation;
import m1project.utils.SendRequest;
import m1project.utils.image.ImageCache;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import smile.cti.client.ClientConnector;
import smile.cti.client.ClientEventListener;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** Files, pictures, voice messages and locations in the chat of the program's user with a second user. */
class ChatFilesTest {

    /**
     * Set once in `start` and shared by every test.
     */
    static Stage stage;
    static ClientConnector other;
    static String sessionId;
    static File dir;
    /** The sound the stand-in microphone gives: 0.6 s of 8 kHz samples, each held 6 times in the 48 kHz file. */
    static short[] voice = new short[4800];
    static final FxRobot robot = new FxRobot();

    @BeforeAll
    static void start() throws Exception {
        FxToolkit.registerPrimaryStage();
        dir = Files.createTempDirectory("m1files").toFile();
        // Twelve bytes per sample: six copies of two bytes each, so 4800 samples take 57600 bytes.
        ByteBuffer b = ByteBuffer.allocate(voice.length * 12).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < voice.length; i++) {
            // The two amplitudes add up to at most 8000, which stays inside the range of a short.
            voice[i] = (short) (6000 * Math.sin(i * 0.24) + 2000 * Math.sin(i * 0.9));
            for (int k = 0; k < 6; k++)
                b.putShort(voice[i]);
        }
        File capture = new File(dir, "mic.wav");
        // 48 kHz, 16-bit, mono, signed, little-endian; 28800 frames last 0.6 s.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b.array()),
                new AudioFormat(48000, 16, 1, true, false), voice.length * 6), AudioFileFormat.Type.WAVE, capture);
        // These properties route the program's sound capture and playback through files; `stop`
        // clears them.
        System.setProperty("m1.sound.capture", capture.getPath());
        System.setProperty("m1.sound.playback", new File(dir, "speaker.wav").getPath());

        String login = ProgramTestSupport.newLogin();
        // This connector exists only to sign up, sign in and invite; its listener ignores every
        // event.
        ClientConnector own = new ClientConnector(FileLocation.getStorageDirectory(), quiet(), null);
        Map<String, Object> data = new HashMap<>();
        data.put("login", login);
        data.put("passw", "secret1");
        data.put("email", login + "@example.com");
        data.put("create", true);
        own.signUp(data);
        own.signIn(login, "secret1".toCharArray());
        other = ProgramTestSupport.otherUser(ProgramTestSupport.newLogin(), "secret2");
        // The contact is linked before the program starts, so the program finds one ready session.
        own.inviteContact(own.getContactInfo(other.getUserId()), "hello");
        ProgramTestSupport.waitUntil(() -> other.getContacts().size() == 1);
        other.sendContactAccept(own.getUserId(), "ok");
        // The connection is closed so the program can sign in as this user.
        own.onExit();

        stage = ProgramTestSupport.startProgram();
        ListView<?> sessions = (ListView<?>) ProgramTestSupport.waitForNode(stage, "#fx_lvSessions");
        ProgramTestSupport.waitUntil(() -> sessions.getItems().size() == 1);
        // Exactly one session is awaited, and its id names the chat that every test uses.
        sessionId = ((SessionInfo) sessions.getItems().get(0)).getSessionId();
        // Clicks are repeated inside the poll because rows may be rebuilt before the chat opens;
        // the send icon showing in the scene marks an open chat.
        ProgramTestSupport.waitUntil(() -> {
            for (Node cell : sessions.lookupAll(".list-cell"))
                if (((ListCell<?>) cell).getItem() != null)
                    robot.clickOn(cell);
            Node send = stage.getScene().lookup("#fx_ivSend");
            return send != null && send.isVisible() && send.getScene() != null;
        });
    }

    @AfterAll
    static void stop() {
        System.clearProperty("m1.sound.capture");
        System.clearProperty("m1.sound.playback");
    }

    static ClientEventListener quiet() {
        return (ClientEventListener) Proxy.newProxyInstance(ChatFilesTest.class.getClassLoader(),
                new Class<?>[] {ClientEventListener.class}, (proxy, method, args) -> null);
    }

    static SessionInfo ownSession() {
        return ClientApplication.getInstance().getClientConnector().getSessionInfo(sessionId);
    }

    /** The last file message of a session once its file is there. */
    static FileInfo lastFile(ClientConnector connector, int count) throws Exception {
        // A one-element array carries the result out of the lambda, which can only capture
        // effectively final locals.
        FileInfo[] found = new FileInfo[1];
        ProgramTestSupport.waitUntil(() -> {
            List<MessageInfo> list = connector.getSessionInfo(sessionId).getMessages();
            long files = list.stream().filter(m -> m instanceof FileInfo).count();
            MessageInfo last = list.get(list.size() - 1);
            // Done only when the file-message count matches and the newest message is a file whose
            // local copy exists.
            return files == count && last instanceof FileInfo && (found[0] = (FileInfo) last).getFile() != null;
        });
        return found[0];
    }

    /** The node with the id inside the chat row of a message, once a shown row has it (emptied rows keep their id; the hidden row that measures is passed over). */
    static Node inRow(String messageId, String id) throws Exception {
        Node[] found = new Node[1];
        ProgramTestSupport.waitUntil(() -> {
            // Each message row carries the message's id; the parent visibility check passes over
            // the hidden row the list uses for measuring.
            for (Node row : stage.getScene().getRoot().lookupAll("#" + messageId))
                if (row.getParent().isVisible() && (found[0] = row.lookup(id)) != null)
                    return true;
            return false;
        });
        return found[0];
    }

    /** Clicks the node with the id in a message's row, looking again when a reload of the chat list (as on reaching its top) replaced the row. */
    static void clickInRow(String messageId, String id) throws Exception {
        ProgramTestSupport.waitUntil(() -> {
            // A row replaced between lookup and click makes the click throw NullPointerException;
            // that counts as not done, so the row is looked up again.
            try {
                robot.clickOn(inRow(messageId, id));
                return true;
            } catch (NullPointerException e) {
                return false;
            }
        });
    }

    static short[] samples(File wav) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            // Sent recordings must be at 8 kHz while the microphone file is at 48 kHz, so the
            // program must keep one of every six input samples.
            assertEquals(8000, (int) in.getFormat().getSampleRate());
            ByteBuffer b = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            // Two bytes per 16-bit mono sample.
            short[] s = new short[b.remaining() / 2];
            b.asShortBuffer().get(s);
            return s;
        }
    }

    /** Records through the record pane for a little longer than the microphone sound lasts, then sends. */
    static void recordAndSend() throws Exception {
        robot.clickOn(stage.getScene().lookup("#fx_ivSend"));
        Pane bottom = (Pane) stage.getScene().lookup("#fx_vbBottomContent");
        // Pressing send here opens the record pane as a second child of the bottom content.
        ProgramTestSupport.waitUntil(() -> bottom.getChildren().size() == 2);
        Pane record = (Pane) bottom.getChildren().get(1);
        Node button = record.getChildren().get(1);
        // The robot's click needs the pane laid out, so the method waits for a nonzero height.
        ProgramTestSupport.waitUntil(() -> record.getHeight() > 0);
        robot.clickOn(button);
        // A red style marks recording, a white style stopped; 1.2 s covers the 0.6 s of microphone
        // sound.
        ProgramTestSupport.waitUntil(() -> button.getStyle().contains("red"));
        Thread.sleep(1200);
        robot.clickOn(button);
        ProgramTestSupport.waitUntil(() -> button.getStyle().contains("white"));
        // The record pane's third child sends the recording.
        robot.clickOn(record.getChildren().get(2));
    }

    @Test
    void fileSentIsKeptBySenderAndDownloadedByReceiver() throws Exception {
        File doc = new File(dir, "notes.txt");
        Files.writeString(doc.toPath(), "meeting at noon");
        SendRequest.sendFile(doc, ownSession(), false);
        FileInfo mine = lastFile(ClientApplication.getInstance().getClientConnector(), 1);
        FileInfo theirs = lastFile(other, 1);
        assertEquals("notes.txt", theirs.getContent());
        assertEquals("meeting at noon", Files.readString(mine.getFile().toPath()));
        assertEquals("meeting at noon", Files.readString(theirs.getFile().toPath()));
        // The sender's copy is stored in the Documents folder under the storage directory.
        assertEquals(new File(FileLocation.getStorageDirectory(), "M1project Documents"), mine.getFile().getParentFile());
        assertTrue(inRow(mine.getId(), "#fx_ivFileIcon") instanceof ImageView);
    }

    @Test
    void aFileThatCannotBeSentLeavesItsErrorInTheLog() throws Exception {
        File log = new File(FileLocation.getStorageDirectory(), "log.txt");
        // Only text written after this length is searched, so older entries with the same name do
        // not count.
        int before = Files.readString(log.toPath()).length();
        SendRequest.sendFile(new File(dir, "gone.txt"), ownSession(), false);
        ProgramTestSupport.waitUntil(() -> Files.readString(log.toPath()).substring(before).contains("gone.txt"));
    }

    @Test
    void pictureFromTheOtherUserShowsInTheChat() throws Exception {
        BufferedImage picture = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = picture.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 200, 200);
        File png = new File(dir, "red.png");
        ImageIO.write(picture, "png", png);
        int files = (int) ownSession().getMessages().stream().filter(m -> m instanceof FileInfo).count();
        other.sendFile(png, other.getSessionInfo(sessionId), false);
        FileInfo received = lastFile(ClientApplication.getInstance().getClientConnector(), files + 1);
        assertEquals(new File(FileLocation.getStorageDirectory(), "M1project Images"), received.getFile().getParentFile());
        ImageView view = (ImageView) inRow(received.getId(), "#fx_ivImage");
        // Waits until the image is loaded wider than 100 px before reading pixels.
        ProgramTestSupport.waitUntil(() -> view.getImage() != null && view.getImage().getWidth() > 100);
        Image shown = view.getImage();
        // The centre pixel of the shown picture must be pure red.
        assertEquals(javafx.scene.paint.Color.RED, shown.getPixelReader().getColor((int) shown.getWidth() / 2, (int) shown.getHeight() / 2));
    }

    @Test
    void voiceMessageIsRecordedFromTheMicrophoneAndPlayedWithTheSameSamples() throws Exception {
        int files = (int) ownSession().getMessages().stream().filter(m -> m instanceof FileInfo).count();
        recordAndSend();
        short[] recorded = samples(lastFile(other, files + 1).getFile());
        // The sent recording must hold exactly the microphone samples, one per six input samples.
        assertArrayEquals(voice, recorded);

        // The second user sends the recording back, so the program receives a voice message it can
        // play.
        other.sendFile(lastFile(other, files + 1).getFile(), other.getSessionInfo(sessionId), false);
        FileInfo received = lastFile(ClientApplication.getInstance().getClientConnector(), files + 2);
        File speaker = new File(dir, "played.wav");
        // Playback goes to a new file for this test, set before the play click.
        System.setProperty("m1.sound.playback", speaker.getPath());
        clickInRow(received.getId(), "#fx_ivPlay");
        // A 44-byte header plus six 2-byte copies of each sample; 4800 samples give 57644 bytes.
        ProgramTestSupport.waitUntil(() -> speaker.length() >= 44 + recorded.length * 12);
        ByteBuffer played = ByteBuffer.wrap(Files.readAllBytes(speaker.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        for (int k = 0; k < recorded.length; k++)
            assertEquals(recorded[k], played.getShort(44 + 2 * (6 * k + 5)), "sample " + k);
    }

    @Test
    void clickDuringPlaybackPausesItWhereItIs() throws Exception {
        int files = (int) ownSession().getMessages().stream().filter(m -> m instanceof FileInfo).count();
        File half = new File(dir, "half-minute.wav");
        // 480000 zero bytes are 240000 two-byte frames at 8000 Hz, so 30 s of silence.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[480000]), new AudioFormat(8000, 16, 1, true, false), 240000),
                AudioFileFormat.Type.WAVE, half);
        other.sendFile(half, other.getSessionInfo(sessionId), false);
        FileInfo received = lastFile(ClientApplication.getInstance().getClientConnector(), files + 1);
        Slider slider = (Slider) inRow(received.getId(), "#fx_Slider");
        clickInRow(received.getId(), "#fx_ivPlay");
        // The slider reaching 1 shows playback has moved; the second click must pause it.
        ProgramTestSupport.waitUntil(() -> slider.getValue() >= 1);
        clickInRow(received.getId(), "#fx_ivPlay");
        // Pending FX events run first, so the value read is the one after the pause.
        WaitForAsyncUtils.waitForFxEvents();
        double at = slider.getValue();
        Thread.sleep(2500);
        // After 2.5 s the slider must not have moved.
        assertEquals(at, slider.getValue());
    }

    @Test
    void secondVoiceMessageDoesNotCarryTheFirst() throws Exception {
        int files = (int) ownSession().getMessages().stream().filter(m -> m instanceof FileInfo).count();
        recordAndSend();
        lastFile(other, files + 1);
        recordAndSend();
        // The second recording must hold only its own samples, none left over from the first.
        assertArrayEquals(voice, samples(lastFile(other, files + 2).getFile()));
    }

    @Test
    void locationShowsItsMapAndTheAddressOfItsCoordinates() throws Exception {
        // A location message is the prefix followed by "latitude,longitude".
        other.sendMessage(ClientApplication.LOCATION_PREFIX + "55.7558,-37.6173", other.getSessionInfo(sessionId), false);
        ProgramTestSupport.waitUntil(() -> ownSession().getLastMessage().getContent().endsWith("37.6173"));
        String id = ownSession().getLastMessage().getId();
        // The map image must be `locationSide` minus 10 wide, and the label shows the coordinates
        // with hemispheres: longitude -37.6173 appears as 37.6173 W.
        ProgramTestSupport.waitUntil(() -> ((ImageView) inRow(id, "#fx_ivImage")).getImage().getWidth() == ImageCache.locationSide - 10
                && ((Label) inRow(id, "#fx_lbMessage")).getText().endsWith("55.7558 N, 37.6173 W"));
    }
}
