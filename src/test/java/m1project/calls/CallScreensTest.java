/*
 * Runs the program against a second user and checks the call screens: dial pad, mute, keypad
 * tones, audio in both directions, video, auto-answered push calls, missed-call history and live
 * TV. Nodes are found by id and count only when they and all their parents are visible. Audio is
 * checked by measuring tone levels in the bytes each side plays.
 */
package m1project.calls;

import static m1project.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import m1project.ProgramTestSupport;
import m1project.audio.AudioPaneController;
import m1project.connector.ClientApplication;
import m1project.video.VideoPanel;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import smile.awt.VideoPane;
import smile.cti.client.CallHistory;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** The program's user calls and is called by a second user signed in through the SDK; the program's sound device is the stand-in. */
class CallScreensTest {

    /**
     * Holds the capture and playback WAV files whose paths start passes to the program through
     * system properties.
     */
    private static final File SOUND = new File(System.getProperty("user.home"), "calls");
    private static final FxRobot robot = new FxRobot();
    private static Stage stage;
    private static CallTestSupport peer;
    private static String me;

    /**
     * The two users become contacts through the SDK, and the first user's own connector is shut
     * down before the program starts. The setup then waits until the program's connector knows the
     * peer.
     */
    @BeforeAll
    static void start() throws Exception {
        SOUND.mkdirs();
        File capture = new File(SOUND, "capture.wav"), playback = new File(SOUND, "playback.wav");
        // Removing the old playback file lets the audio test measure only what this run writes.
        playback.delete();
        // Sixty seconds of 440 Hz, which gives 960000 bytes of samples.
        writeTone(capture, 440, 60);
        System.setProperty("m1.sound.capture", capture.getPath());
        System.setProperty("m1.sound.playback", playback.getPath());
        CallTestSupport user = new CallTestSupport(true);
        me = user.login;
        peer = new CallTestSupport(false);
        user.connector.inviteContact(user.connector.getContactInfo(peer.connector.getUserId()), "hi");
        peer.connector.sendContactAccept(user.connector.getUserId(), "hi");
        user.connector.onExit();
        stage = ProgramTestSupport.startProgram();
        ProgramTestSupport.waitForNode(stage, "#fx_lvSessions");
        waitUntil(() -> connector().getContact(peer.connector.getUserId()) != null);
    }

    @AfterAll
    static void stop() {
        System.clearProperty("m1.sound.capture");
        System.clearProperty("m1.sound.playback");
        peer.connector.onExit();
    }

    /**
     * Re-read on every call, because startProgram replaces the connector.
     */
    private static ClientConnector connector() {
        return ClientApplication.getInstance().getClientConnector();
    }

    /**
     * The program's session with the peer, resolved through the peer's user id.
     */
    private static SessionInfo session() throws Exception {
        return connector().getSession(connector().getContact(peer.connector.getUserId()));
    }

    /** The node with the id that shows, with all its parents, in the program's window (looked up on the FX thread). */
    private static Node shown(String id) {
        if (!Platform.isFxApplicationThread())
            return WaitForAsyncUtils.waitForAsyncFx(20000, () -> shown(id));
        for (Node n : stage.getScene().getRoot().lookupAll(id)) {
            Node p = n;
            while (p != null && p.isVisible())
                p = p.getParent();
            if (p == null && n.getScene() != null)
                return n;
        }
        return null;
    }

    /** Whether the call pane holding the shown node has finished its slide-in (a pane arriving mid-slide stays hidden). */
    private static boolean slidIn(String id) {
        Node p = shown(id);
        while (p != null && !"fx_spRootPane".equals(p.getId()))
            p = p.getParent();
        return p != null && p.getTranslateX() == 0 && ((Pane) p).getWidth() > 360;
    }

    /**
     * Compares against the last state recorded on the peer's side, so earlier states in the list
     * do not satisfy the wait.
     */
    private static void awaitPeer(int state) throws Exception {
        waitUntil(() -> !peer.states.isEmpty() && peer.states.get(peer.states.size() - 1) == state);
    }

    /**
     * The frame count passed to AudioInputStream is the byte count over two, because each mono
     * frame is one 16-bit sample.
     */
    private static void writeTone(File f, double freq, int seconds) throws Exception {
        byte[] pcm = new byte[8000 * 2 * seconds];
        for (int i = 0; i < pcm.length / 2; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * freq * i / 8000));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        try (FileOutputStream out = new FileOutputStream(f)) {
            javax.sound.sampled.AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(pcm), format, pcm.length / 2),
                    javax.sound.sampled.AudioFileFormat.Type.WAVE, out);
        }
    }

    /**
     * Typing the login plus "x", then erasing it with Backspace, checks that the dial field edits
     * correctly before dialling.
     */
    @Test
    void dialPadCallShowsThePanesAndTheKeypadMutesAndSendsTones() throws Exception {
        robot.clickOn(shown("#fx_ivNumpad"));
        robot.clickOn(shown("#tf_Dial")).write(peer.login + "x").type(KeyCode.BACK_SPACE);
        assertEquals(peer.login, ((TextField) shown("#tf_Dial")).getText());
        // With the number entered, clicking the numpad icon again places the call, which the
        // peer's line state then shows.
        robot.clickOn(shown("#fx_ivNumpad"));
        awaitPeer(2);
        waitUntil(() -> AudioPaneController.currentMode == AudioPaneController.OUTGOING_CALL && slidIn("#fx_DropCallPane"));
        peer.connector.answerCall(peer.line, false);
        waitUntil(() -> AudioPaneController.currentMode == AudioPaneController.CONNECTED_CALL && slidIn("#fx_ivMute"));
        robot.clickOn(shown("#fx_ivMute"));
        assertTrue(connector().getMute());
        robot.clickOn(shown("#fx_ivMute"));
        assertFalse(connector().getMute());
        // Finds the call pane root before the keypad opens, because the keypad key and back arrow
        // are looked up under that root.
        Node pane = shown("#fx_ivDial");
        while (!"fx_spRootPane".equals(pane.getId()))
            pane = pane.getParent();
        robot.clickOn(shown("#fx_ivDial"));
        Node key = pane.lookup("#fx_5");
        waitUntil(() -> key != null && key.getScene() != null);
        // Only the bytes the peer plays after the key press are measured.
        int heardBefore = peer.sound.played().length;
        robot.clickOn(key);
        waitUntil(() -> {
            byte[] heard = peer.sound.played();
            heard = Arrays.copyOfRange(heard, heardBefore, heard.length);
            // Digit 5 is the DTMF pair of 770 Hz and 1336 Hz, and both must be heard above level
            // 200.
            return CallTestSupport.level(heard, 8000, 770) > 200 && CallTestSupport.level(heard, 8000, 1336) > 200;
        });
        robot.clickOn(pane.lookup("#fx_ivBackArrow"));
        robot.clickOn(pane.lookup("#fx_DropCallPane"));
        // After the hang-up click, the peer's line must report its end state, and the program must
        // leave call mode with the pane gone.
        awaitPeer(8);
        waitUntil(() -> AudioPaneController.currentMode == -1 && shown("#fx_DropCallPane") == null);
    }

    @Test
    void callAudioReachesTheOtherSidesPlaybackBothWays() throws Exception {
        File playback = new File(System.getProperty("m1.sound.playback"));
        long before = playback.length();
        // Uses the session overload with a null number.
        ClientApplication.getInstance().makeCall(null, session(), false);
        awaitPeer(2);
        int heardBefore = peer.sound.played().length;
        peer.connector.answerCall(peer.line, false);
        // Waits for more than 16000 bytes at the peer and 192000 new bytes in the program's
        // playback file, so both directions carry audio.
        waitUntil(() -> peer.sound.played().length - heardBefore > 16000 && playback.length() - before > 2 * 96000);
        peer.connector.dropCall(peer.line);
        waitUntil(() -> AudioPaneController.currentMode == -1);
        byte[] heard = peer.sound.played();
        heard = Arrays.copyOfRange(heard, heardBefore, heard.length);
        // The peer must hear the 440 Hz capture tone at least ten times louder than 1000 Hz.
        assertTrue(CallTestSupport.level(heard, 8000, 440) > 10 * CallTestSupport.level(heard, 8000, 1000));
        // Reading starts at the earlier file length or at byte 44, the size of a plain WAV header,
        // whichever is larger. This skips the header of a new file.
        byte[] played = new byte[(int) (playback.length() - Math.max(before, 44))];
        try (RandomAccessFile f = new RandomAccessFile(playback, "r")) {
            f.seek(Math.max(before, 44));
            f.readFully(played);
        }
        // The program's playback must be dominated by 1000 Hz over the 440 Hz capture tone.
        assertTrue(CallTestSupport.level(played, 48000, 1000) > 10 * CallTestSupport.level(played, 48000, 440));
    }

    @Test
    void videoCallShowsTheCameraFramesAndHangUpClosesIt() throws Exception {
        double width = stage.getWidth();
        // Places the video call straight through the SDK connector, bypassing
        // ClientApplication.makeCall.
        connector().makeCall(session(), true);
        awaitPeer(2);
        assertTrue(peer.line.isVideoEnabled());
        peer.connector.answerCall(peer.line, true);
        waitUntil(() -> shown("#fx_BackgroundPane") != null && !((Pane) shown("#fx_BackgroundPane")).getChildren().isEmpty());
        // The background pane's first child is a SwingNode hosting the VideoPanel; a positive
        // image width means a camera frame has arrived.
        VideoPanel panel = (VideoPanel) ((SwingNode) ((Pane) shown("#fx_BackgroundPane")).getChildren().get(0)).getContent();
        waitUntil(() -> panel.getImageWidth() > 0);
        assertTrue(shown("#fx_MicrophoneStopPane") != null);
        peer.connector.dropCall(peer.line);
        waitUntil(() -> shown("#fx_BackgroundPane") == null);
        // Closing the video call must not change the window width.
        assertEquals(width, stage.getWidth());
    }

    /**
     * A 160x120 frame scaled to a height of 100 is about 133 pixels wide, leaving a black bar of
     * about 33 pixels on each side of the 200-pixel pane. Point x=10 falls in a bar, and x=100
     * falls in the grey picture.
     */
    @Test
    void aFourByThreeCameraFrameInAWidePaneIsLetterboxed() {
        VideoPane pane = new VideoPane();
        pane.setSize(200, 100);
        byte[] grey = new byte[160 * 120 * 3];
        Arrays.fill(grey, (byte) 0x60);
        // The row stride is 160 pixels times 3 bytes.
        pane.drawImage(grey, 160, 120, 160 * 3, false);
        BufferedImage shown = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        pane.paint(shown.getGraphics());
        assertEquals(0, shown.getRGB(10, 50) & 0xffffff);
        assertEquals(0x606060, shown.getRGB(100, 50) & 0xffffff);
    }

    /**
     * The pick-up pane must never appear, and IS_PUSH_CALL must rise on connect and fall again
     * after the peer hangs up. The finally block turns auto-answer off again so that other tests
     * ring normally.
     */
    @Test
    void pushCallToAnAutoansweringUserConnectsWithoutAClick() throws Exception {
        ClientApplication.getInstance().switchAutoanswer(true);
        try {
            peer.connector.makePushCall(peer.connector.getSession(peer.connector.getContact(connector().getUserId())));
            awaitPeer(3);
            waitUntil(() -> ClientApplication.IS_PUSH_CALL);
            assertEquals(null, shown("#fx_PickUpPane"));
            peer.connector.dropCall(peer.line);
            waitUntil(() -> !ClientApplication.IS_PUSH_CALL);
        } finally {
            ClientApplication.getInstance().switchAutoanswer(false);
        }
    }

    /**
     * The peer calls and hangs up before anyone answers. The dial-pad history for the peer must
     * gain exactly one call, and the chat's last message must be an incoming call record with
     * content "0".
     */
    @Test
    void aMissedCallReachesTheDialPadHistoryAndTheChat() throws Exception {
        @SuppressWarnings("unchecked")
        ListView<CallHistory> list = (ListView<CallHistory>) stage.getScene().lookup("#fx_lvNumpad");
        int before = calls(list);
        peer.connector.makeCall(me, false);
        waitUntil(() -> AudioPaneController.currentMode == AudioPaneController.INCOMING_AUDIO_CALL && shown("#fx_PickUpPane") != null);
        peer.connector.dropCall(peer.line);
        waitUntil(() -> calls(list) == before + 1 && shown("#fx_PickUpPane") == null);
        List<MessageInfo> messages = session().getMessages();
        MessageInfo record = messages.get(messages.size() - 1);
        assertEquals(MessageInfo.TYPE_CALL, record.getType());
        assertEquals(MessageInfo.STATUS_CALL_IN, record.getStatus());
        assertEquals("0", record.getContent());
    }

    /**
     * Iterates over a copy of the items, and returns the call count of the first history entry
     * whose party number is the peer's login, or 0 when there is none.
     */
    private static int calls(ListView<CallHistory> list) {
        if (list.getItems() != null)
            for (CallHistory h : List.copyOf(list.getItems()))
                if (peer.login.equals(h.getPartyNumber()))
                    return h.getCalls().size();
        return 0;
    }

    @Test
    void liveTvListsTheDataFolderChannelsAndWatchesOne() throws Exception {
        // The channel file goes in the server data folder, taken from the m1.server.data property
        // or a default under the home directory. The file is deleted in the finally block.
        File channel = new File(System.getProperty("m1.server.data", System.getProperty("user.home") + "/.m1/server"), "channels/Test TV.ts");
        channel.getParentFile().mkdirs();
        channel.createNewFile();
        try {
            robot.clickOn(shown("#fx_ivContacts"));
            robot.clickOn(shown("#fx_lbLiveTv"));
            @SuppressWarnings("unchecked")
            ListView<ContactInfo> list = (ListView<ContactInfo>) shown("#fx_lvLiveTv");
            waitUntil(() -> list.getItems() != null && list.getItems().stream().anyMatch(c -> "Test TV".equals(c.getName())));
            Node tab = shown("#fx_lbLiveTv");
            // Fires a single click followed by a double click on the live TV tab. After a pause,
            // the list must still hold "Test TV" exactly once.
            robot.interact(() -> {
                for (int i = 1; i <= 2; i++)
                    tab.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, i, false, false, false, false,
                            true, false, false, false, false, true, null));
            });
            Thread.sleep(2000);
            waitUntil(() -> list.getItems() != null && list.getItems().stream().filter(c -> "Test TV".equals(c.getName())).count() == 1);
            robot.clickOn("Test TV");
            waitUntil(() -> shown("#fx_BackgroundPane") != null);
            // A live TV view has no microphone pane.
            assertEquals(null, shown("#fx_MicrophoneStopPane"));
            // The drop pane is looked up next to the video background, under its parent.
            robot.clickOn(shown("#fx_BackgroundPane").getParent().lookup("#fx_DropCallPane"));
            waitUntil(() -> shown("#fx_BackgroundPane") == null);
        } finally {
            channel.delete();
        }
    }
}
