/*
 * Drives a call or live-TV video pane: initialize sets up control icons and sizing, then builds a
 * Swing VideoPanel on the Swing thread, wraps it in a SwingNode added on the JavaFX thread, and
 * starts video through the client connector. For calls it also shows the contact and an
 * elapsed-time label updated by a daemon timer. The shared timing flag links these threads:
 * removeLastPane clears it on the JavaFX thread, which stops the timer and keeps video from
 * starting, then stopVideo releases the panel. Two transitions animate the root pane's width for
 * showing and hiding it.
 */
package m1project.video;

import java.awt.Dimension;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.embed.swing.SwingNode;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import javax.swing.SwingUtilities;

import m1project.connector.ClientApplication;
import m1project.fragments.FragmentController;
import m1project.utils.image.ImageCache;

import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;

/**
 * One instance serves both as the FXML controller and as the click handler registered on the icons
 * and their panes.
 */
public class VideoPaneController implements Initializable, EventHandler {

    private LineInfo lineInfo;
    private FragmentController fragmentController;
    /**
     * Holds ImageCache.startWidth until initialize replaces it with the base pane's preferred
     * width minus that amount; both sidebar transitions animate between zero and this value.
     */
    private int expandedWidth = ImageCache.startWidth;
    private VideoPanel videoPanel;
    /**
     * When true, the microphone and camera controls, the contact name and the call timer are
     * hidden, no timer runs, and the local picture is not shown.
     */
    private boolean isLiveTv;

    /**
     * Takes the fragment whose base pane sets the size and whose content pane holds this view;
     * nothing is built until FXML loading calls initialize.
     */
    public VideoPaneController(FragmentController fragmentController, LineInfo lineInfo, boolean isLiveTv) {
        this.lineInfo = lineInfo;
        this.fragmentController = fragmentController;
        this.isLiveTv = isLiveTv;
    }

    @FXML
    private Label fx_lbContactName;

    @FXML
    private Label fx_lbCallTimer;

    @FXML
    private ImageView fx_ivVideoStop;

    @FXML
    private ImageView fx_ivMicrophoneStop;

    @FXML
    private ImageView fx_ivDropCall;

    @FXML
    private StackPane fx_VideoStopPane;

    @FXML
    private StackPane fx_MicrophoneStopPane;

    @FXML
    private StackPane fx_DropCallPane;

    @FXML
    private StackPane fx_spRootPane;

    @FXML
    private Pane fx_BackgroundPane;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Queued to the Swing thread, so it returns at once and the video panel does not exist yet
        // while the rest of this method runs.
        createAndSetSwingContent();

        WritableImage img = ClientApplication.getInstance().getImageCache().getRezisedSvgImage("ic_call_big.svg", 24, 24);
        // A missing icon leaves that control with no image and no click handlers; the same holds
        // for the other two icons.
        if (img != null) {
            fx_ivDropCall.setImage(img);
            fx_ivDropCall.setId("fx_ivDropCall");
            fx_ivDropCall.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
            fx_DropCallPane.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
        }

        if (!isLiveTv) {
            img = ClientApplication.getInstance().getImageCache().getRezisedSvgImage("ic_microphon_big_white.svg", 24, 24);
            if (img != null) {
                fx_ivMicrophoneStop.setImage(img);
                fx_ivMicrophoneStop.setId("fx_ivMicrophoneStop");
                fx_ivMicrophoneStop.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
                fx_MicrophoneStopPane.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
            }

            img = ClientApplication.getInstance().getImageCache().getRezisedSvgImage("ic_video_big_black.svg", 24, 24);
            if (img != null) {
                fx_ivVideoStop.setImage(img);
                fx_ivVideoStop.setId("fx_ivVideoStop");
                fx_ivVideoStop.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
                fx_VideoStopPane.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
            }
            // The line's own string form is the shown name.
            fx_lbContactName.setText(lineInfo.toString());
            startTimer();
        }else{
            // Setting max width to 0 along with hiding keeps these panes from taking width in the
            // layout.
            fx_MicrophoneStopPane.setVisible(false);
            fx_MicrophoneStopPane.setMaxWidth(0);
            fx_VideoStopPane.setVisible(false);
            fx_VideoStopPane.setMaxWidth(0);
            fx_lbContactName.setVisible(false);
            fx_lbCallTimer.setVisible(false);
        }

        // Example: a base pane 1000 wide and a startWidth of 300 give 700, the same width the
        // Swing panel is sized to.
        expandedWidth = ((int) fragmentController.getBasePane().getPrefWidth()) - expandedWidth;
        fx_spRootPane.setPrefWidth(expandedWidth);

        // Binding keeps both heights following the base pane, while the width is set only once
        // here.
        fx_spRootPane.prefHeightProperty().bind(fragmentController.getBasePane().prefHeightProperty());
        fx_BackgroundPane.prefHeightProperty().bind(fragmentController.getBasePane().prefHeightProperty());

    }

    /**
     * Runs on the Swing thread because VideoPanel is a Swing component; the SwingNode is then
     * handed to the JavaFX thread, where scene-graph children must be changed.
     */
    private void createAndSetSwingContent() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                SwingNode swingNode = new SwingNode();
                videoPanel = new VideoPanel(VideoPaneController.this, isLiveTv);

                // Same formula as expandedWidth in initialize, so the panel and the root pane
                // start at equal widths.
                double width = fragmentController.getBasePane().getPrefWidth() - ImageCache.startWidth;
                double height = fragmentController.getBasePane().getPrefHeight();

                fx_BackgroundPane.prefWidth((int) width);
                fx_BackgroundPane.prefHeight((int) height);

                videoPanel.setPreferredSize(new Dimension((int) width, (int) height));

                swingNode.setContent(videoPanel);
                Platform.runLater(new Runnable() {
                    public void run() {
                        fx_BackgroundPane.getChildren().add(swingNode);
                    }
                });
                // Blocks the Swing thread for 200 ms after queuing the add. Video then starts
                // without waiting for the node to actually appear, unless removeLastPane has
                // cleared timing meanwhile.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    Logger.getLogger(VideoPaneController.class.getName()).log(Level.SEVERE, null, ex);
                }
                if (timing) {
                    startVideo();
                }
            }
        });
    }

    /**
     * Removes whatever is last in the content pane, taking that to be this view; with an empty
     * content pane the index -1 throws on the JavaFX thread.
     */
    public void removeLastPane() {
        Platform.runLater(new Runnable() {
            public void run() {
                fragmentController.getContentPane().getChildren().remove(
                        fragmentController.getContentPane().getChildren().size() - 1);
                // Clearing this makes the timer task cancel itself on its next tick, and keeps a
                // video that has not started yet from starting.
                timing = false;
                stopVideo();
            }
        });
    }

    /**
     * Shows the local picture only for calls, points the capture channel at the camera named by
     * the Camera device property and the display channel at the panel, then starts. A failure to
     * set the capture channel is only printed, and video still starts.
     */
    private void startVideo() {
        videoPanel.setCapturing(true);
        videoPanel.setDisplay(true);
        videoPanel.setLocalPicture(!isLiveTv);

        try {
            ClientApplication.getInstance().getClientConnector().setCaptureChannel((String) ClientApplication.getInstance().getClientConnector().getProperty("Camera device"), false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ClientApplication.getInstance().getClientConnector().setDisplayChannel(videoPanel);
        ClientApplication.getInstance().getClientConnector().startVideo();

    }

    /**
     * Nulling videoPanel makes any later call return at once; it also stops the connector when the
     * panel exists but video never started.
     */
    private void stopVideo() {
        if (videoPanel == null) {
            return;
        }

        videoPanel.setCapturing(false);
        videoPanel.setDisplay(false);
        videoPanel = null;

        ClientApplication.getInstance().getClientConnector().setLocalView(null);
        ClientApplication.getInstance().getClientConnector().setDisplayChannel(null);
        ClientApplication.getInstance().getClientConnector().stopVideo();
    }

    /**
     * Any source that is not an ImageView is cast to StackPane, since only those two kinds of node
     * are registered with this handler.
     */
    @Override
    public void handle(Event event) {
        String id = "";
        if (event.getSource() instanceof ImageView) {
            id = ((ImageView) event.getSource()).getId();
        } else {
            id = ((StackPane) event.getSource()).getId();
        }

        System.err.println("handle id=" + id);
        // Pane ids are not set in this class, so fx_DropCallPane matches only if the FXML gives
        // the pane that id.
        if ("fx_ivDropCall".equals(id) || "fx_DropCallPane".equals(id)) {
            ClientApplication.getInstance().getClientConnector().dropCall(lineInfo);
        } else if ("fx_ivMicrophoneStop".equals(id)) {
            ClientConnector client = ClientApplication.getInstance().getClientConnector();
            // Flips the connector's current mute state; the icon then shows the off microphone
            // when muted and the white one when not.
            boolean mute = !client.getMute();
            client.setMute(mute);
            Image img = ClientApplication.getInstance().getImageCache().getRezisedSvgImage(!mute?"ic_microphon_big_white.svg":"ic_microphon_big_off.svg", 24, 24);
            if (img != null) {
                fx_ivMicrophoneStop.setImage(img);
            }
        } else if ("fx_ivVideoStop".equals(id)) {

        } else if ("fx_VideoStopPane".equals(id)) {

        }
    }

    /**
     * Ends the call for this line without a click, as the drop-call control does.
     */
    public void dropCall() {
        ClientApplication.getInstance().getClientConnector().dropCall(lineInfo);
    }

    private SimpleDateFormat sdf = new java.text.SimpleDateFormat("mm:ss");
    private String[] split;
    private SimpleStringProperty sspTime = new SimpleStringProperty("00:00:00");
    private long time = System.currentTimeMillis();
    private TimerTask tt;
    boolean timing = true;

    private String text;

    /**
     * Runs on a daemon timer named Metronome, with the first tick after one second and then one
     * every second, measured from this call.
     */
    private void startTimer() {
        Timer t = new Timer("Metronome", true);
        final long startConnect = System.currentTimeMillis();
        tt = new TimerTask() {
            public void run() {
                // Once timing is false, the task cancels itself instead of updating the label.
                if (!timing) {
                    try {
                        tt.cancel();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {
                    long now = System.currentTimeMillis();
                    long delta = now - startConnect;
                    // Adding 500 rounds to the nearest second. Example: a delta of 3725400 ms
                    // gives 3725 s, 62 min and 1 h, then 5 s and 2 min after subtracting, shown as
                    // 01:02:05; under one hour only mm:ss appears.
                    long seconds = (delta + 500) / 1000;
                    long minutes = seconds / 60;
                    long hours = minutes / 60;
                    seconds = seconds - minutes * 60;
                    minutes = minutes - hours * 60;

                    String secondsString = Long.toString(seconds);
                    if (secondsString.length() < 2) {
                        secondsString = "0" + secondsString;
                    }
                    String minutesString = Long.toString(minutes);
                    if (minutesString.length() < 2) {
                        minutesString = "0" + minutesString;
                    }
                    text = minutesString + ":" + secondsString;
                    if (hours > 0) {
                        String hoursString = Long.toString(hours);
                        if (hoursString.length() < 2) {
                            hoursString = "0" + hoursString;
                        }
                        text = hoursString + ":" + text;
                    }

                    // The label is a JavaFX node, so it is set on the JavaFX thread; the shared
                    // text field carries the latest value across.
                    Platform.runLater(new Runnable() {
                        public void run() {
                            try {
                                fx_lbCallTimer.setText(text);
                            } catch (Exception ex) {

                            }

                        }
                    });
                }
            }
        };
        t.scheduleAtFixedRate(tt, 1000L, 1000L);
    }

    /**
     * Over 100 ms, width shrinks from expandedWidth to zero while translateX moves from 0 to
     * -expandedWidth; with 700 at frac 0.5, the pane is 350 wide at -350.
     */
    final Animation hideSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(100));
        }

        @Override
        protected void interpolate(double frac) {
            final double curWidth = expandedWidth * (1.0 - frac);
            fx_spRootPane.setPrefWidth(curWidth);
            fx_spRootPane.setTranslateX(-expandedWidth + curWidth);
        }
    };

    /**
     * Reverse of hideSidebar over 250 ms: width grows from zero to expandedWidth while translateX
     * returns from -expandedWidth to 0.
     */
    final Animation showSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(250));
        }

        @Override
        protected void interpolate(double frac) {
            final double curWidth = expandedWidth * frac;
            fx_spRootPane.setPrefWidth(curWidth);
            fx_spRootPane.setTranslateX(-expandedWidth + curWidth);
        }
    };

}
