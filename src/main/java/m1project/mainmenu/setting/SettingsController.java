/*
 * Controls the settings side panel. It slides in and out with the same grow and shrink transitions
 * as the contact-search panel and sets the icons of the section rows. initialize only calls
 * initImages, which also links the back icon to hidePane and the end of the hide animation to the
 * fragment controller's removeLastPane. showPane and hidePane ignore calls made while either
 * animation runs.
 */
package m1project.mainmenu.setting;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import m1project.connector.ClientApplication;
import m1project.fragments.FragmentController;
import m1project.utils.image.ImageCache;

public class SettingsController implements Initializable {

    private FragmentController fragmentController;
    /**
     * Width the panel grows to and shrinks from.
     */
    private int expandedWidth = ImageCache.startWidth;
    /**
     * Shrinks the panel in 250 ms. The width is expandedWidth*(1-frac), shifted left by the amount
     * lost, so at frac 1 the width is 0 and translateX is -expandedWidth.
     */
    final Animation hideSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(250));
        }

        protected void interpolate(double frac) {
            final double curWidth = expandedWidth * (1.0 - frac);
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };
    /**
     * Grows the panel in 500 ms, twice the hide time. With a width of 400 at frac 0.25, the pref
     * width is 100 and translateX is -300.
     */
    final Animation showSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(500));
        }

        protected void interpolate(double frac) {
            final double curWidth = expandedWidth * frac;
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };
    /**
     * FXMLLoader injects these fields by matching fx:id values; the labels are not used anywhere
     * in this class.
     */
    @FXML
    private StackPane fx_sbMainMenuPanel;
    @FXML
    private ImageView fx_ivBack;
    @FXML
    private ImageView fx_ivAvatar;
    @FXML
    private ImageView fx_ivPrivacyItem;
    @FXML
    private ImageView fx_ivNotificationItem;
    @FXML
    private ImageView fx_ivCallItem;
    @FXML
    private ImageView fx_ivMediaItem;
    @FXML
    private ImageView fx_ivActiveSessionsItem;
    @FXML
    private ImageView fx_ivBackupItem;
    @FXML
    private ImageView fx_ivGeneralItem;
    @FXML
    private Label fx_lbPrivacytem;
    @FXML
    private Label fx_lbNotificationItem;
    @FXML
    private Label fx_lbCallItem;
    @FXML
    private Label fx_lbMediaItem;
    @FXML
    private Label fx_lbActiveSessionsItem;
    @FXML
    private Label fx_lbBackupItem;
    @FXML
    private Label fx_lbGeneralItem;

    public SettingsController(FragmentController fragmentController) {
        this.fragmentController = fragmentController;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        initImages();
    }

    /**
     * The panel is made visible before the animation so it shows while growing. A call made while
     * it is visible or during an animation does nothing.
     */
    public void showPane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
                && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            if (!fx_sbMainMenuPanel.isVisible()) {
                fx_sbMainMenuPanel.setVisible(true);

                showSidebar.play();
            }
        }
    }

    /**
     * Hides only a visible panel, and only while no animation runs. The panel is not made
     * invisible here.
     */
    public void hidePane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
                && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            if (fx_sbMainMenuPanel.isVisible()) {
                hideSidebar.play();
            }
        }
    }

    private void initImages() {
        // Once the shrink ends, the fragment controller removes its last pane.
        hideSidebar.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                fragmentController.removeLastPane();
            }
        });

        // Section icons use getSvgImage with false as the second argument. A null result keeps
        // whatever image the FXML set.
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_lock_open.svg", false);
        if (img != null) {
            fx_ivPrivacyItem.setImage(img);
        }
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_bell.svg", false);
        if (img != null) {
            fx_ivNotificationItem.setImage(img);
        }
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_message_black.svg", false);
        if (img != null) {
            fx_ivCallItem.setImage(img);
        }
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_gallery.svg", false);
        if (img != null) {
            fx_ivMediaItem.setImage(img);
        }
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_session.svg", false);
        if (img != null) {
            fx_ivActiveSessionsItem.setImage(img);
        }

        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_backup.svg", false);
        if (img != null) {
            fx_ivBackupItem.setImage(img);
        }
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_setting_all.svg", false);
        if (img != null) {
            fx_ivGeneralItem.setImage(img);
        }

        // The back icon uses the one-argument call, as the search panel's back icon does.
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_arrow_back_white.svg");
        if (img != null) {
            fx_ivBack.setImage(img);
        }
        fx_ivBack.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                hidePane();
            }
        });
    }
}
