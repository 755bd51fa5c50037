/*
 * Backs the edit form for one SIP account, which slides in over the account list. The parent
 * SipAccountController creates it, loads the form, then calls setTrunk and showPane in that order.
 * Saving copies the five text fields into the held Trunk and passes it to the parent's
 * updateTrunk, and deleting passes it to deleteTrunk. Both, like the back arrow, then slide the
 * form out, and when the slide-out ends the parent's removeLastPane drops the form.
 */
package m1project.mainmenu.sipaccount;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.util.Duration;

import m1project.connector.ClientApplication;
import m1project.mainmenu.MyProfileController;
import m1project.utils.image.ImageCache;

public class SipAccountEditController implements Initializable
{

    /**
     * Full form width; the transitions scale the form's width between 0 and this value.
     */
    private int expandedWidth = ImageCache.startWidth;
    private Trunk trunk;
 

    /**
     * Same curve as the parent panel's: over 250 ms the width shrinks as expandedWidth·(1−f) while
     * translateX falls to −expandedWidth.
     */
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
    /**
     * Over 500 ms the width grows as expandedWidth·f while translateX rises from −expandedWidth to
     * 0.
     */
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
    private SipAccountController sipAccountController;


    public SipAccountEditController(SipAccountController parentController)
    {
        sipAccountController = parentController;
    }


    /**
     * Plays only when both transitions are idle and the form is still hidden, which is why
     * onEditCall adds the form invisible.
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
     * Plays only when idle and visible, so a second click on save, delete or back during the
     * slide-out plays nothing more.
     */
    public void hidePane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
                && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            if (fx_sbMainMenuPanel.isVisible()) {
                hideSidebar.play();
            }
        }
    }


    @FXML
    private BorderPane fx_sbMainMenuPanel;
    @FXML
    private ImageView fx_ivBack;

    @FXML
    private ImageView fx_ivSave;



    @FXML
    private Button fx_bDelete;

    @FXML
    private TextField fx_lbSipName;

    @FXML
    private TextField fx_lbSipUser;

    @FXML
    private TextField fx_lbDomain;

    @FXML
    private TextField fx_lbAuth;

    @FXML
    private TextField fx_lbPassword;

    /**
     * Must run after the form is loaded, because it writes to the injected text fields. With null,
     * an empty Trunk is created and the fields keep their form defaults, so saving later treats it
     * as a new account.
     */
    public void setTrunk(Trunk newTrunk)
    {
        trunk = newTrunk;

        if (trunk == null) {
            trunk = new Trunk(new HashMap<String, String>());
        } else {
            fx_lbSipName.setText(trunk.get("name"));
            fx_lbSipUser.setText(trunk.get("user"));
            fx_lbDomain.setText(trunk.get("domain"));
            fx_lbAuth.setText(trunk.get("auth"));
            fx_lbPassword.setText(trunk.get("pass"));
        }
    }

    /**
     * Builds a new map from the five fields under the same keys setTrunk reads, so a load followed
     * by a save round-trips the values.
     */
    private Map getTrunk()
    {
        Map trunk = new HashMap<String, String>();

        trunk.put("name", fx_lbSipName.getText());
        trunk.put("user", fx_lbSipUser.getText());
        trunk.put("domain", fx_lbDomain.getText());
        trunk.put("auth", fx_lbAuth.getText());
        trunk.put("pass", fx_lbPassword.getText());
        return trunk;
    }


    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) 
    {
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
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_check_white.svg");
        if (img != null) 
        {
            fx_ivSave.setImage(img);
        }
        fx_ivSave.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent event)
            {
                Map tr = getTrunk();
                // Read before updateMap so the flag describes the trunk as it was when the editor
                // opened; the parent inserts the trunk at the top of the list only when this flag
                // is true.
                boolean isNiew = trunk.isNew();
                trunk.updateMap(tr);
                System.err.println("trunk="+trunk+" isNiew="+isNiew);
                sipAccountController.updateTrunk(trunk, isNiew);
                hidePane();
            }
        });
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_delete_white.svg");
        if (img != null) {
            ImageView iv = new ImageView(img);
            iv.setFitHeight(ImageCache.iconsOnButtons);
            iv.setFitWidth(ImageCache.iconsOnButtons);
            fx_bDelete.setGraphic(iv);
        }
        fx_bDelete.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e)
            {
                try
                {
                    // Hands the held trunk to the parent, which removes matching entries and sends
                    // the delete. The form slides out only if that call does not throw.
                    sipAccountController.deleteTrunk(trunk);
                    hidePane();
                } catch (Exception ex) {
                    Logger.getLogger(MyProfileController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        // Removes this form from the parent's stack once it has fully slid out.
        hideSidebar.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                sipAccountController.removeLastPane();
            }
        });
    }
}
