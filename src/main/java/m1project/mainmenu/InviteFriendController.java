/*
 * Shows a slide-in panel with the user's referral link and a button that copies the link to the
 * system clipboard. initialize builds the link from a fixed prefix plus the MD5 hex of the
 * connector's user id, and setLink can replace that text later. Opening and closing use the same
 * width transitions and guards as the drawer menu. When the hide slide finishes, however, the pane
 * is removed through fragmentController.removeLastPane instead of just being hidden. digest and
 * byteArrayToHex are public static helpers for hashing and hex encoding.
 */
package m1project.mainmenu;

import java.net.URL;
import java.security.MessageDigest;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import m1project.connector.ClientApplication;
import m1project.fragments.FragmentController;
import m1project.utils.image.ImageCache;

public class InviteFriendController implements Initializable {

    /**
     * Open width that both transitions scale by their progress fraction, as in the drawer menu.
     */
    private int expandedWidth = ImageCache.startWidth;
    private ResourceBundle bundles;

    final Animation hideSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(250.0));
        }

        @Override
        protected void interpolate(double frac) {
            double curWidth  = expandedWidth * (1.0 - frac);
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };

    final Animation showSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(500.0));
        }

        @Override
        protected void interpolate(double frac) {
            double curWidth = expandedWidth * frac;
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };

    private FragmentController fragmentController;

    @FXML
    private Pane fx_pMenu;

    @FXML
    private StackPane fx_sbMainMenuPanel;

    @FXML
    private ImageView fx_ivBack;

    /**
     * Holds the referral link; the copy button copies whatever text this label has at click time.
     */
    @FXML
    private Label fx_cbCountry;

    @FXML
    private Button fx_bGetPhoto;

    public InviteFriendController(FragmentController fragmentController_) {
        fragmentController = fragmentController_;
    }

    public void setLink(String link) {
        fx_cbCountry.setText(link);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        bundles = rb;
        initImages();
        fx_pMenu.prefHeightProperty().bind(fx_sbMainMenuPanel.prefHeightProperty());
        // The link wraps within the panel's preferred width, which the label follows while the
        // panel animates.
        fx_cbCountry.prefWidthProperty().bind(fx_sbMainMenuPanel.prefWidthProperty());
        fx_cbCountry.setWrapText(true);

        // MD5 gives 16 bytes, so the prefix is followed by 32 lowercase hex characters.
        String link = "http://bonus.referral.example/referal_link/"
                + md5(ClientApplication.getInstance().getClientConnector().getUserId());
        fx_cbCountry.setText(link);
    }

    public void showPane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
                && hideSidebar.statusProperty().get() == Animation.Status.STOPPED
                && !fx_sbMainMenuPanel.isVisible()) {
            fx_sbMainMenuPanel.setVisible(true);
            showSidebar.play();
        }
    }

    public void hidePane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
                && hideSidebar.statusProperty().get() == Animation.Status.STOPPED
                && fx_sbMainMenuPanel.isVisible()) {
            hideSidebar.play();
        }
    }

    private void initImages() {
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_arrow_back_white.svg");
        if (img != null) {
            fx_ivBack.setImage(img);
        }

        fx_ivBack.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                hidePane();
            }
        });

        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_add_file_big.svg");
        if (img != null) {
            ImageView iv = new ImageView(img);
            iv.setFitHeight(ImageCache.iconsOnButtons);
            iv.setFitWidth(ImageCache.iconsOnButtons);
            fx_bGetPhoto.setGraphic(iv);
        }
        // Copies the label's current text, so a link set through setLink is what gets copied; the
        // pane then slides closed.
        fx_bGetPhoto.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                final Clipboard clipboard = Clipboard.getSystemClipboard();
                final ClipboardContent content = new ClipboardContent();
                content.putString(fx_cbCountry.getText());
                clipboard.setContent(content);
                hidePane();
            }
        });

        // Finishing the hide removes this pane through fragmentController instead of setting the
        // panel invisible.
        hideSidebar.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                fragmentController.removeLastPane();
            }
        });
    }

    /**
     * Hashes the UTF-8 bytes of s with the named algorithm and returns lowercase hex. An unknown
     * algorithm is logged and s is returned unhashed; if UTF-8 encoding fails, the bytes in the
     * platform default charset are hashed instead.
     */
    public static String digest(String s, String algorithm) {
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance(algorithm);
        } catch (Exception e) {
            ClientApplication.errorToLog(e);
            return s;
        }

        try {
            m.update(s.getBytes("UTF-8"));
        } catch (Exception e) {
            ClientApplication.errorToLog(e);
            m.update(s.getBytes());
        }
        return byteArrayToHex(m.digest());
    }

    private static String md5(String s) {
        return digest(s, "MD5");
    }

    public static String byteArrayToHex(byte[] array) {
        String s = "";
        for (int i = 0; i < array.length; i++) {
            // The + is applied before the &, which turns a signed byte into 0..255: e.g. -1
            // becomes (-1+256)&0xff = 255, whose high and low nibbles are both 15, giving "ff".
            int di = array[i] + 256 & 0xff;
            s = s + hextable[(di >> 4) & 0xf] + hextable[di & 0xf];
        }

        return s;
    }

    /**
     * Lowercase hex digit for each nibble value from 0 to 15.
     */
    private static char[] hextable = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
}
