/*
 * Shows and hides a slide-in call-control pane driven by line state events from the CTI client
 * connector. stateChanged maps each line state to a mode in the static currentMode, initLoader
 * loads the FXML layout for that mode with this object as controller, and initPane wires the nodes
 * and adds the pane to the fragment's base pane, where showPane slides it in. Clicks on the wired
 * nodes come back to handle, which matches the node id to drop, answer or mute the call through
 * the connector, or to toggle a numpad. For a connected audio call, a daemon timer rewrites the
 * duration label each second until timing is cleared. disconnectLine resets the line, the mode,
 * the timer flag and several shared ClientApplication flags.
 */
package m1project.audio;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import javafx.util.Duration;

import m1project.ActionsThread;
import m1project.M1Project;
import m1project.connector.ClientApplication;
import m1project.fragments.FragmentController;
import m1project.fragments.NumpadController;
import m1project.utils.BroadcastContacts;
import m1project.utils.image.ImageCache;

import smile.awt.ScaledImage;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;

/**
 * Serves as the click handler for every wired node as well as the line listener, so handle must
 * tell the clicks apart by the source node's id.
 */
public class AudioPaneController implements EventHandler<Event>, LineEventListener {

    /**
     * Values of currentMode. initLoader uses the connected layout for CONNECTED_CALL and for any
     * other value not listed, including -1, and initPane's final else branch treats those values
     * the same way.
     */
    public static int INCOMING_AUDIO_CALL = 0;
    public static int INCOMING_VIDEO_CALL = 1;
    public static int OUTGOING_CALL = 2;
    public static int CONNECTED_CALL = 3;
    /**
     * Passed as the tag to ClientApplication.toLog.
     */
    private String TAG = "AudioPaneController";
    /**
     * Full width of the open pane, read on every frame by both transitions.
     */
    private int expandedWidth = ImageCache.startWidth;
    private ResourceBundle bundles;
    /**
     * Static, so every instance shares it, including the showSidebar finish handler; -1 means no
     * call and is restored by disconnectLine.
     */
    public static int currentMode = -1;
    /**
     * Replaced on every stateChanged and passed to the connector on drop and answer; null after
     * disconnectLine.
     */
    private LineInfo currentLineInfo;
    private NumpadController numpadController;
    /**
     * Over 250 ms shrinks the pane while sliding it left, keeping its right edge at its current
     * position: with expandedWidth 400 and frac 0.5, width is 200 and translateX is -200; at frac
     * 1, width is 0 and translateX is -400.
     */
    final Animation hideSidebar = new Transition() {
        { setCycleDuration(Duration.millis(250)); }
        @Override protected void interpolate(double frac) {
            final double curWidth = expandedWidth * (1.0 - frac);
            fx_spRootPane.setPrefWidth(curWidth);
            fx_spRootPane.setTranslateX(-expandedWidth + curWidth);
        }
    };

    /**
     * The reverse of hideSidebar: at frac 0 the pane has width 0 and translateX of -expandedWidth,
     * and at frac 1 it has full width at translateX 0.
     */
    final Animation showSidebar = new Transition() {
        { setCycleDuration(Duration.millis(250)); }
        @Override protected void interpolate(double frac) {
            final double curWidth = expandedWidth * frac;
            fx_spRootPane.setPrefWidth(curWidth);
            fx_spRootPane.setTranslateX(-expandedWidth + curWidth);
        }
    };
    private FragmentController fragmentController;

    /**
     * Only attaches the finish handlers; no pane exists until initLoader runs, so the handlers
     * must cope with missing nodes.
     */
    public AudioPaneController(FragmentController fragmentController) {
        this.fragmentController = fragmentController;
        showSidebar.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (currentMode == CONNECTED_CALL) {
                    try {
                        // The new pane is the last child, so index size-2 is the child just
                        // beneath it; with fewer than two children the index is negative, remove
                        // throws, and the catch prints the trace.
                        fragmentController.getBasePane().getChildren().remove(fragmentController.getBasePane().getChildren().size() - 2);//remove previous call control pane after animation
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        hideSidebar.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Marking the pane invisible is what lets showPane's !isVisible check pass for the
                // next pane.
                if (fx_spRootPane != null && fx_spRootPane.isVisible()) {
                    fx_spRootPane.setVisible(false);
                }
            }
        });
    }

    /**
     * Starts only when neither slide is running and the pane is hidden, so a call made during a
     * slide is dropped, not queued. Requires initPane to have set fx_spRootPane, since there is no
     * null check here.
     */
    public void showPane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED && !fx_spRootPane.isVisible()) {
            fx_spRootPane.setVisible(true);
            showSidebar.play();
        }
    }

    /**
     * Before any pane has been loaded, fx_spRootPane is null and nothing happens.
     */
    public void hidePane() {
        if (hideSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED && fx_spRootPane != null && fx_spRootPane.isVisible()) {
            hideSidebar.play();
        }
    }

    /**
     * Removes the topmost child of the base pane, which requires at least one child. Clearing
     * timing makes the running timer task cancel itself on its next tick, within about a second.
     */
    public void removeLastPane() {
        fragmentController.getBasePane().getChildren().remove(fragmentController.getBasePane().getChildren().size() - 1);
        timing=false;
    }

    /**
     * Chooses the layout from currentMode, loads it on the calling thread, and defers the node
     * wiring, insertion and slide-in to the FX thread through Platform.runLater.
     */
    private void initLoader() {
        String resource = "/resources/fxml/call/audioconnect_pane.fxml";

        if (currentMode == INCOMING_AUDIO_CALL) {
            resource = "/resources/fxml/call/audioincoming_pane.fxml";
        } else if (currentMode == INCOMING_VIDEO_CALL) {
            resource = "/resources/fxml/call/audiovideoin_pane.fxml";
        } else if (currentMode == OUTGOING_CALL) {
            resource = "/resources/fxml/call/audiooutgoing_pane.fxml";
        }
        System.err.println("initLoader resource=" + resource);
        final FXMLLoader loader = new FXMLLoader(
                this.getClass().getResource(resource));
        // One controller serves all four layouts; initPane reads the nodes from the loader's
        // namespace by fx:id.
        loader.setController(this);
        loader.setResources(bundles);
        try {
            final StackPane root = loader.load();
            Platform.runLater(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Must run before showPane, because it assigns fx_spRootPane, which
                        // showPane reads.
                        initPane(loader);

                        // Starting hidden makes showPane's !isVisible check pass, so showPane
                        // makes the pane visible and plays the slide-in.
                        root.setVisible(false);
                        // The height follows the base pane so the call pane spans it fully.
                        root.prefHeightProperty().bind(fragmentController.getBasePane().prefHeightProperty());
                        fragmentController.getBasePane().getChildren().add(root);
                        showPane();
                    } catch (Exception ex) {
                        Logger.getLogger(M1Project.class.getName()).log(
                                Level.SEVERE, null, ex);
                    }
                }
            });
        } catch (IOException ex) {
            Logger.getLogger(FragmentController.class.getName()).log(
                    Level.SEVERE, null, ex);
        }
    }

    /**
     * Loads a fresh numpad and a new NumpadController on each call, replacing fx_vbNumpad, with
     * its width bound to the current call pane.
     */
    private void initNumpad() {
        final FXMLLoader loader = new FXMLLoader(
                this.getClass().getResource("/resources/fxml/numpad.fxml"));
        numpadController = new NumpadController(fragmentController.getResource());
        loader.setController(numpadController);
        loader.setResources(bundles);
        try {
            // If loading throws, the catch logs it and fx_vbNumpad keeps its previous value.
            fx_vbNumpad = loader.load();
            fx_vbNumpad.prefWidthProperty().bind(fx_spRootPane.prefWidthProperty());
         
        } catch (IOException ex) {
            Logger.getLogger(FragmentController.class.getName()).log(
                    Level.SEVERE, null, ex);
        }
        ImageView fx_ivBackArrow = (ImageView) loader.getNamespace().get("fx_ivBackArrow");
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_arrow_back_black.svg", true);
        if (img != null) {
            fx_ivBackArrow.setImage(img);
        }
        // Hides the numpad just as a second dial click does, and consumes the click so it does not
        // reach parent nodes.
        fx_ivBackArrow.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                fx_pNumpad.getChildren().clear();
                fx_pNumpad.setMaxHeight(0);
                fx_pNumpad.setMaxWidth(0);
                isNumpadVisible = false;
                event.consume();
            }
        });
// Each width change adds a Line running from x 0 to the new width at y 0 as a top separator.
final Pane pLineTop=(Pane) loader.getNamespace().get("pLineTop");
        pLineTop.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                Line line=new Line();
                line.setStartX(0);
                line.setStartY(0);
                line.setEndX(newValue.doubleValue());
                line.setEndY(0);
                line.setStyle("-fx-stroke: #e4e5e6;-fx-background-color: derive(-fx-control-inner-background,-20%);");
                pLineTop.getChildren().add(line);
            }
        });
        final Pane pLineBottom=(Pane) loader.getNamespace().get("pLineBottom");
        pLineBottom.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                Line line=new Line();
                line.setStartX(0);
                // The bottom separator sits at half the pane's pref height; for example, a pref
                // height of 2 puts it at y 1.
                line.setStartY(pLineBottom.prefHeightProperty().doubleValue()/2);
                line.setEndX(newValue.doubleValue());
                line.setEndY(pLineBottom.prefHeightProperty().doubleValue()/2);
                line.setStyle("-fx-stroke: #e4e5e6;-fx-background-color: derive(-fx-control-inner-background,-20%);");
                pLineBottom.getChildren().add(line);
            }
        });
        
    }

    /**
     * Nodes absent from the loaded layout come back null from the namespace, so nodes specific to
     * one mode are touched only in that mode's branch; the drop-call node is used in every mode.
     */
    private void initPane(FXMLLoader loader) {
        final ObservableMap<String, Object> map = loader.getNamespace();
        fx_spRootPane = (StackPane) map.get("fx_spRootPane");
        fx_pNumpad=(Pane) map.get("fx_pNumpad");
        fx_lbContactName = (Label) map.get("fx_lbContactName");
        fx_lbCallTimer = (Label) map.get("fx_lbCallTimer");
        fx_ivAvatar = (ImageView) map.get("fx_ivAvatar");
        
        final StackPane fx_DropCallPane=(StackPane) map.get("fx_DropCallPane");
        fx_ivDropCall = (ImageView) map.get("fx_ivDropCall");
        fx_ivPickUpCall = (ImageView) map.get("fx_ivPickUpCall");
        StackPane fx_PickUpPane=(StackPane) map.get("fx_PickUpPane");
       
        fx_ivVideoPickupCall = (ImageView) map.get("fx_ivVideoPickupCall");
        StackPane fx_VideoPickUpCallPane=(StackPane) map.get("fx_VideoPickUpCallPane");
        fx_ivVideo = (ImageView) map.get("fx_ivVideo");
        
        fx_ivMute = (ImageView) map.get("fx_ivMute");
        fx_ivSpeaker = (ImageView) map.get("fx_ivSpeaker");
        fx_ivAdd = (ImageView) map.get("fx_ivAdd");
        fx_ivDial = (ImageView) map.get("fx_ivDial");
        fx_ivMore = (ImageView) map.get("fx_ivMore");


        // The caller name comes from LineInfo's own toString.
        fx_lbContactName.setText(currentLineInfo.toString());

        // The avatar is scaled on a separate thread to the avatar view's size, read here on the FX
        // thread, and the result is set on the FX thread. Any exception is swallowed. An empty
        // contact list throws on next(), which leaves the avatar unchanged.
        final int boundWidth = (int) fx_ivAvatar.getBoundsInParent().getWidth();
        final int boundHeight = (int) fx_ivAvatar.getBoundsInParent().getHeight();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Iterator iterator = currentLineInfo.getContacts().iterator();
                    ContactInfo contactInfo = (ContactInfo) iterator.next();
                    if (contactInfo != null && contactInfo.getImageFile() != null) {
                        ScaledImage simage = new ScaledImage(contactInfo.getImageFile(), boundWidth, boundHeight, 0, true);
                        Image image = simage.getImage();
                        Platform.runLater(() -> fx_ivAvatar.setImage(image));
                    } else {
                        Platform.runLater(() -> fx_ivAvatar.setImage(ClientApplication.getInstance().getImageCache().getDefaultContactImage()));
                    }
                } catch (Exception ex) {
                }
            }
        };
        // The avatar thread starts before the buttons are wired, and the image arrives whenever
        // scaling finishes.
        Thread thread = new Thread(runnable);
        thread.start();
        // The handlers are registered only when the icon resolves. The icon's id is set here; the
        // pane's id comes from the layout. handle matches on both ids.
        WritableImage img = ClientApplication.getInstance().getImageCache().getRezisedSvgImage("ic_call_big.svg", 24, 24);
        if (img != null) {
            fx_ivDropCall.setImage(img);
             fx_ivDropCall.setId("fx_ivDropCall");
        fx_ivDropCall.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
        fx_DropCallPane.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
        }
       
        // Incoming audio call: only answering without video is wired, and the duration label stays
        // hidden until the call connects.
        if (currentMode == INCOMING_AUDIO_CALL) {
            img = ClientApplication.getInstance().getImageCache().getRezisedSvgImage("ic_call_answer_big.svg", 24, 24);
            if (img != null) {
                fx_ivPickUpCall.setImage(img);
            }
            fx_ivPickUpCall.setId("fx_ivPickUpCall");
            fx_ivPickUpCall.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
            fx_PickUpPane.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
            fx_lbCallTimer.setVisible(false);
        } else if (currentMode == INCOMING_VIDEO_CALL) {
            img = ClientApplication.getInstance().getImageCache().getRezisedSvgImage("ic_call_answer_big.svg", 24, 24);
            if (img != null) {
                fx_ivPickUpCall.setImage(img);
            }
            fx_ivPickUpCall.setId("fx_ivPickUpCall");
            fx_ivPickUpCall.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
            fx_PickUpPane.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
            img = ClientApplication.getInstance().getImageCache().getRezisedSvgImage("ic_video_big_white.svg", 24, 24);
            if (img != null) {
                fx_ivVideoPickupCall.setImage(img);
            }
            fx_ivVideoPickupCall.setId("fx_ivVideoPickupCall");
            fx_ivVideoPickupCall.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
            fx_VideoPickUpCallPane.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
            fx_lbCallTimer.setVisible(false);
        } else if (currentMode == OUTGOING_CALL) {
            fx_lbCallTimer.setVisible(false);
        } else {
            img = ClientApplication.getInstance().getImageCache().getRezisedSvgImage("ic_video_big_black.svg", 24, 24);
            if (img != null) {
                fx_ivVideo.setImage(img);
            }
            fx_ivVideo.setId("fx_ivVideo");
            fx_ivVideo.addEventHandler(MouseEvent.MOUSE_CLICKED, this);

            img = ClientApplication.getInstance().getImageCache().getRezisedSvgImage("ic_microphon_big_white.svg", 24, 24);
            if (img != null) {
                fx_ivMute.setImage(img);
            }
            fx_ivMute.setId("fx_ivMute");
            fx_ivMute.addEventHandler(MouseEvent.MOUSE_CLICKED, this);

            img = ClientApplication.getInstance().getImageCache().getRezisedSvgImage("ic_dinamic_big_black.svg", 24, 24);
            if (img != null) {
                fx_ivSpeaker.setImage(img);
            }
            fx_ivSpeaker.setId("fx_ivSpeaker");
            fx_ivSpeaker.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
            img = ClientApplication.getInstance().getImageCache().getRezisedSvgImage("ic_contact_add_big.svg", 24, 24);
            if (img != null) {
                fx_ivAdd.setImage(img);
            }
            fx_ivAdd.setId("fx_ivAdd");
            fx_ivAdd.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
            img = ClientApplication.getInstance().getImageCache().getRezisedSvgImage("ic_dialpad_big_white.svg", 24, 24);
            if (img != null) {
                fx_ivDial.setImage(img);
            }
            fx_ivDial.setId("fx_ivDial");
            fx_ivDial.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
            img = ClientApplication.getInstance().getImageCache().getRezisedSvgImage("ic_more_big_white.svg", 24, 24);
            if (img != null) {
                fx_ivMore.setImage(img);
            }
            fx_ivMore.setId("fx_ivMore");
            fx_ivMore.addEventHandler(MouseEvent.MOUSE_CLICKED, this);

            final Label fx_lbVideo = (Label) map.get("fx_lbVideo");
            fx_lbVideo.setText(fragmentController.getResource().getString("call_video"));
            final Label fx_lbMute = (Label) map.get("fx_lbMute");
            fx_lbMute.setText(fragmentController.getResource().getString("call_mute"));
            final Label fx_lbSpeaker = (Label) map.get("fx_lbSpeaker");
            fx_lbSpeaker.setText(fragmentController.getResource().getString("call_speaker"));
            final Label fx_lbAdd = (Label) map.get("fx_lbAdd");
            fx_lbAdd.setText(fragmentController.getResource().getString("call_add"));
            final Label fx_lbDial = (Label) map.get("fx_lbDial");
            fx_lbDial.setText(fragmentController.getResource().getString("call_numpad"));
            final Label fx_lbMore = (Label) map.get("fx_lbMore");
            fx_lbMore.setText(fragmentController.getResource().getString("call_more"));


            fx_lbCallTimer.setText("00:00");
            fx_lbCallTimer.setVisible(true);
            startTimer();
        }
    }
    private SimpleDateFormat sdf = new SimpleDateFormat("mm:ss:S");
    private String[] split;
    private SimpleStringProperty sspTime = new SimpleStringProperty("00:00:00");
    private long time = System.currentTimeMillis();
    private TimerTask tt;

    /**
     * start timer which tracks call time
     **/
    private void startTimer() {
        // A daemon Timer thread does not keep the JVM alive; a new Timer is created on each
        // connect.
        Timer t = new Timer("Metronome", true);
        // Elapsed time is taken from the wall clock at each tick rather than by counting ticks, so
        // late ticks do not add drift.
        final long startConnect = System.currentTimeMillis();
        // A line reported connected again starts a new timer; the earlier task stops so that only
        // one writes the label.
        if (tt != null) {
            tt.cancel();
        }
        tt = new TimerTask() {

            @Override
            public void run() {
                // timing is cleared by removeLastPane and disconnectLine and set again by
                // stateChanged before a connected pane loads; once cleared, the task cancels
                // itself and stops updating the label.
                if (!timing) {
                    try {
                        tt.cancel();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {
                    final long now = System.currentTimeMillis();
                    final long delta = now - startConnect;
                    final long seconds = (delta + 500L) / 1000; // (add 500 ms for rounding)
                    // Worked example: delta 3,725,400 ms gives seconds 3725, minutes 62 and hours
                    // 1, then seconds_ 5 and minutes_ 2, for a label of 01:02:05; delta 59,600 ms
                    // rounds to 60 s and gives 01:00.
                    final long minutes = seconds / 60;
                    final long hours = minutes / 60;
                    final long seconds_ = seconds - 60 * minutes;
                    final long minutes_ = minutes - 60 * hours;
                    String secondsString = Long.toString(seconds_);
                    if (secondsString.length() < 2) {
                        secondsString = "0" + secondsString;
                    }
                    String minutesString = Long.toString(minutes_);
                    if (minutesString.length() < 2) {
                        minutesString = "0" + minutesString;
                    }
                    // Written on the timer thread into a field and read on the FX thread by the
                    // runnable below.
                    text = minutesString + ":" + secondsString;

                    // The hours part is shown only from one hour on, so the label grows from mm:ss
                    // to hh:mm:ss; 100 or more hours show three digits.
                    if (hours > 0) {
                        String hoursString = Long.toString(hours);
                        if (hoursString.length() < 2) {
                            hoursString = "0" + hoursString;
                        }
                        text = hoursString + ":" + text;
                    }
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                fx_lbCallTimer.setText(text);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
        };
        // The first tick comes after one second, then one tick every second at a fixed rate.
        t.scheduleAtFixedRate(tt, 1000, 1000);
    }
    /**
     * Package-private flag checked by the timer task on each tick; it starts true.
     */
    boolean timing = true;
    private String text;
    private StackPane fx_spRootPane;
    private Label fx_lbContactName;
    private Label fx_lbCallTimer;
    private ImageView fx_ivAvatar;
    private ImageView fx_ivDropCall;
    private ImageView fx_ivPickUpCall;
    private ImageView fx_ivVideoPickupCall;
    private ImageView fx_ivVideo;
    private ImageView fx_ivMute;
    private ImageView fx_ivSpeaker;
    private ImageView fx_ivAdd;
    private ImageView fx_ivDial;
    private ImageView fx_ivMore;
    private VBox fx_vbNumpad;
    private Pane fx_pNumpad;
   
    @Override
    public void handle(Event event) {
        // Event sources are assumed to be either ImageView or StackPane; any other source type
        // fails the cast.
        String id = "";
        if (event.getSource() instanceof ImageView) {
            id = ((ImageView) event.getSource()).getId();
        } else {
            id = ((StackPane) event.getSource()).getId();
        }
        System.err.println("handle id=" + id);
        // Only asks the connector to drop the call; the pane is hidden in stateChanged when a
        // disconnected or idle state arrives.
        if ("fx_ivDropCall".equals(id)||"fx_DropCallPane".equals(id)) {
            ClientApplication.getInstance().getClientConnector().dropCall(currentLineInfo);
        } else if ("fx_ivPickUpCall".equals(id) || "fx_PickUpPane".equals(id)) {
            // The second argument of answerCall is the video flag: false here, true for the video
            // pick-up below.
            ClientApplication.getInstance().getClientConnector().answerCall(currentLineInfo, false);
        } else if ("fx_ivVideoPickupCall".equals(id) || "fx_VideoPickUpCallPane".equals(id)) {
            ClientApplication.getInstance().getClientConnector().answerCall(currentLineInfo, true);
        } else if ("fx_ivVideo".equals(id)) {
        } else if ("fx_ivMute".equals(id)) {
            ClientConnector client = ClientApplication.getInstance().getClientConnector();
            // The new state is the inverse of the connector's own mute state, not a local flag,
            // and the icon shows the result: the off icon when muted.
            boolean mute = !client.getMute();
            client.setMute(mute);
            Image img = ClientApplication.getInstance().getImageCache().getRezisedSvgImage(!mute ? "ic_microphon_big_white.svg" : "ic_microphon_big_off.svg", 24, 24);
            if (img != null) {
                fx_ivMute.setImage(img);
            }
        } else if ("fx_ivSpeaker".equals(id)) {
        } else if ("fx_ivAdd".equals(id)) {
        } else if ("fx_ivDial".equals(id)) {
            // The numpad is rebuilt on every dial click, even a click that hides it.
            initNumpad();
            if (!isNumpadVisible) {
                fx_pNumpad.getChildren().add(fx_vbNumpad);
                StackPane.setAlignment(fx_vbNumpad,Pos.BOTTOM_CENTER);
                // Sizing the holder to the numpad's pref size shows it; the hide branch collapses
                // the empty holder to zero.
                fx_pNumpad.setMaxHeight(fx_vbNumpad.getPrefHeight());
                fx_pNumpad.setMaxWidth(fx_vbNumpad.getPrefWidth());
    
                isNumpadVisible = true;
            } else {
                fx_pNumpad.getChildren().clear();
                fx_pNumpad.setMaxHeight(0);
                fx_pNumpad.setMaxWidth(0);
                isNumpadVisible = false;
            }
        } else if ("fx_ivMore".equals(id)) {
        }
    }
    /**
     * Tracks whether fx_pNumpad holds the numpad; set by both the dial click and the back-arrow
     * handler.
     */
    private boolean isNumpadVisible = false;

    @Override
    public void stateChanged(final LineInfo lineInfo) {
        currentLineInfo = lineInfo;
        ClientApplication.toLog(TAG, "LINE STATE CHANGED lineInfo.getContacts()=" + lineInfo.toString() + " lineInfo.getState()=" + lineInfo.getState() + " FragmentController.currentTab=" + FragmentController.currentTab);
        switch (lineInfo.getState()) {
            case LineInfo.STATE_INCOMING:
                // Whether the line has video enabled decides between the video and audio incoming
                // layouts.
                currentMode = lineInfo.isVideoEnabled() ? INCOMING_VIDEO_CALL : INCOMING_AUDIO_CALL;
                initLoader();
                break;
            case LineInfo.STATE_OUTGOING:
                // A pane opens only when this is not a push call, the live TV tab is not current,
                // and it is not the contacts tab while isLiveTv is set.
                if (!ClientApplication.IS_PUSH_CALL && FragmentController.currentTab != FragmentController.LIVETV_TAB && (FragmentController.currentTab != FragmentController.CONTACTS_TAB || !FragmentController.isLiveTv)) {
                    currentMode = OUTGOING_CALL;
                    initLoader();
                }
                break;
            case LineInfo.STATE_CONNECTED:
            case 10: // transfer offered
                // Expects at least one contact: with an empty list, next() throws and the method
                // ends there.
                final ContactInfo contactInfo = lineInfo.getContacts().iterator().next();
                ClientApplication.toLog(TAG, "LINE STATE CONNECTED lineInfo.toString()=" + lineInfo.toString() + " contact.status=" + (contactInfo != null ? contactInfo.getStatus() : "null") + " lineInfo.isVideoEnabled()=" + lineInfo.isVideoEnabled());
                // A connected video call is handed to the fragment controller's video pane; an
                // audio call loads the connected audio pane.
                if (lineInfo.isVideoEnabled()) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Whether the contact is a live TV channel is passed as the flag to
                                // ceateVideoPane. The audio pane then slides out.
                                fragmentController.ceateVideoPane(lineInfo, contactInfo.getStatus() == ContactInfo.STATUS_CHANNEL);
                                hidePane();
                            } catch (IOException ex) {
                                Logger.getLogger(AudioPaneController.class.getName()).log(
                                        Level.SEVERE, null, ex);
                            }
                        }
                    });
                } else {
                   
                    // currentLineInfo was assigned at the top of the method, so this branch is
                    // decided by IS_PUSH_CALL alone.
                    if (currentLineInfo != null && !ClientApplication.IS_PUSH_CALL) {
                        timing = true;
                        currentMode = CONNECTED_CALL;
                        initLoader();
                    } else {
                        // For a push call, no pane is shown; instead PUSH_CALL_CONNECTED is queued
                        // with the line under the key "lineInfo".
                        ClientApplication.IS_PUSH_CALL = true;
                        currentLineInfo = lineInfo;
                         HashMap hashMap = new HashMap<String, Object>();
                           hashMap.put("lineInfo", currentLineInfo);
                           ActionsThread.addAction(BroadcastContacts.PUSH_CALL_CONNECTED, hashMap);
                    }

                }
                break;
            case LineInfo.STATE_DISCONNECTED:
                // Shared state is reset before the pane is hidden; the video flag decides whether
                // the audio pane or the video pane goes.
                disconnectLine(lineInfo);
                if (!lineInfo.isVideoEnabled()) {
                    hidePane();
                } else {
                    fragmentController.hideVideoPane();
                }
                if (!ClientApplication.IS_VIDEO_CHANNEL_SHOW) {
                }
                break;
            // Idle and 18 only slide the pane out; the line, the mode and the timer flag are left
            // as they are.
            case LineInfo.STATE_IDLE:
            case 18:
                hidePane();
                break;
        }
    }

    /**
     * Clears at most one video-channel flag per call, with VIEW checked first, so when both are
     * set SHOW stays set. A push call is ended by clearing its flag and queuing
     * PUSH_CALL_DISCONNECTED with an empty map. The line, the mode and the timer flag are then
     * reset.
     */
    public void disconnectLine(LineInfo lineInfo) {
          if (ClientApplication.IS_VIDEO_CHANNEL_VIEW) {
                        ClientApplication.IS_VIDEO_CHANNEL_VIEW = false;
                    } else if (ClientApplication.IS_VIDEO_CHANNEL_SHOW) {
                        ClientApplication.IS_VIDEO_CHANNEL_SHOW = false;
                    }
        if (ClientApplication.IS_PUSH_CALL) {
            ClientApplication.IS_PUSH_CALL = false;
           ActionsThread.addAction(BroadcastContacts.PUSH_CALL_DISCONNECTED, new HashMap<String, Object>());
        }
        currentLineInfo = null;
        currentMode = -1;
        timing = false;
    }
}
