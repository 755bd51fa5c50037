/*
 * Shows the account's SIP credentials in a sliding pane and lets the intercom button place a call
 * to the SIP user id. initialize wires the back icon, the button and the hide-finish handler, then
 * calls initEquipment, which reads the credentials on a background thread and sets the labels on
 * the FX thread. userid is shared between that thread and the button handler. Two Transitions
 * slide the panel by scaling its preferred width and x offset over expandedWidth; showPane and
 * hidePane start them only while neither runs, and removeLastPane runs after hiding.
 */
package m1project.mainmenu;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import m1project.connector.ClientApplication;
import m1project.fragments.FragmentController;

public class SipEquipmentController implements Initializable {

    /**
     * Open width in pixels. For example, halfway through hideSidebar the panel is 347 wide and
     * shifted by -347.
     */
    private int expandedWidth = 694;
    private ResourceBundle bundles;
    /**
     * Written by the initEquipment thread and read on the FX thread by the intercom handler.
     */
    private String userid;

    final Animation hideSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(250));
        }

        @Override
        protected void interpolate(double frac) {
            final double curWidth = expandedWidth * (1.0 - frac);
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };

    final Animation showSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(500));
        }

        @Override
        protected void interpolate(double frac) {
            final double curWidth = expandedWidth * frac;
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };
    private FragmentController fragmentController;

    @FXML
    private BorderPane fx_sbMainMenuPanel;
    @FXML
    private ImageView fx_ivBack;
    @FXML
    private Button fx_bIntercom;
    @FXML
    private Label fx_lbSipAddress;
    @FXML
    private Label fx_lbSipPort;
    @FXML
    private Label fx_lbNumberOfLine;
    @FXML
    private Label fx_lbUserName;
    @FXML
    private Label fx_lbPassword;
    @FXML
    private Label fx_lbStatus;

    @FXML
    private VBox fx_vbBox;

    public SipEquipmentController(FragmentController fragmentController) {
        this.fragmentController = fragmentController;
    }

    /**
     * The call is ignored while either animation runs or while the panel is already visible. The
     * panel is made visible before the show animation so its growth can be seen.
     */
    public void showPane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED && !fx_sbMainMenuPanel.isVisible()) {
            fx_sbMainMenuPanel.setVisible(true);
            showSidebar.play();
        }
    }

    /**
     * The panel stays visible here. The pane is removed by the finish handler set in initialize.
     */
    public void hidePane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED && fx_sbMainMenuPanel.isVisible()) {
            hideSidebar.play();
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        bundles = rb;
        // Keeps the content box as tall as the panel's preferred height.
        fx_vbBox.prefHeightProperty().bind(fx_sbMainMenuPanel.prefHeightProperty());

        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_arrow_back_white.svg");
        if (img != null) {
            fx_ivBack.setImage(img);
        }
        fx_ivBack.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                hidePane();
            }
        });

        fx_bIntercom.setOnAction(event -> {
            // userid is filled by the initEquipment() thread. A call is placed only when
            // SIP_CREDENTIAL_CONN is 1 and userid is set and non-empty.
            if (ClientApplication.SIP_CREDENTIAL_CONN == 1 && userid != null && userid.length() > 0) {
                ClientApplication.toLog(toString(), "onClick userid=" + userid);
                ClientApplication.getInstance().makeCall(userid, false);
            }
        });
        hideSidebar.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                fragmentController.removeLastPane();
            }
        });
        // Credentials are fetched last, after every handler is attached, so the labels may fill in
        // after the pane is already on screen.
        initEquipment();
    }

    private void initEquipment() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception is logged and leaves the labels as the FXML set them, for
                    // example a null map or a value that is not a String. In that case userid also
                    // stays unset.
                    Map cred = ClientApplication.getInstance().getClientConnector().getSIPCredentials(false);
                    userid = (String) cred.get("userid");
                    String passw = (String) cred.get("passw");
                    String ser = (String) cred.get("server");
                    String p = "5060";
                    // The server may carry its port as "host:port"
                    if (ser != null && ser.indexOf(":") != -1) {
                        // indexOf finds the first colon, so "host:5080" gives server "host" and
                        // port "5080", while "host" alone keeps the default 5060.
                        p = ser.substring((ser.indexOf(":") + 1));
                        ser = ser.substring(0, ser.indexOf(":"));
                    }
                    // ser and p are reassigned above, so they are copied into locals that the
                    // inner Runnable can capture.
                    String server = ser;
                    String port = p;
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            fx_lbSipAddress.setText(server);
                            fx_lbSipPort.setText(port);
                            // The line count shown is the fixed text "50", not a value read from
                            // the credentials.
                            fx_lbNumberOfLine.setText("50");
                            fx_lbUserName.setText(userid);
                            fx_lbPassword.setText(passw);
                            // The label uses "sip_label6" when SIP_CREDENTIAL_CONN is 1 and
                            // "sip_label6_" otherwise. The flag is read when this runnable runs on
                            // the FX thread.
                            fx_lbStatus.setText(ClientApplication.SIP_CREDENTIAL_CONN == 1 ? bundles.getString("sip_label6") : bundles.getString("sip_label6_"));
                        }
                    });
                } catch (Exception ex) {
                    ClientApplication.errorToLog(ex);
                }
            }
        }).start();

    }
}
