/*
 * Slides in a panel where the user confirms, or in edit mode changes, a contact email and submits
 * it as a user contact. initialize, run by the FXML loader after field injection, fills the field,
 * sets the icons and wires the back icon and the confirm button. Two transitions animate the
 * panel's width and offset, and their finish handlers ask the fragment controller to drop panes.
 * Confirming removes the previous email contact when one is given, adds the field's email, then
 * slides the panel out.
 */
package m1project.login;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import m1project.connector.ClientApplication;
import m1project.fragments.FragmentController;
import m1project.utils.SendRequest;
import m1project.utils.image.ImageCache;

/**
 * FXML Controller class
 *
 */
public class AddEmailController implements Initializable {

    private FragmentController fragmentController;
    private int expandedWidth = ImageCache.startWidth;
    private String email;
    private String oldemail;
    private boolean isEdit;

    /**
     * Collapses over 250 ms. With expandedWidth 400 and frac 0.5 the width is 200 and translateX
     * is -200; at the end the width is 0 and the offset -400.
     */
    final Animation hideSidebar = new Transition() {
        { setCycleDuration(Duration.millis(250)); }

        protected void interpolate(double frac) {
            final double curWidth = expandedWidth * (1.0 - frac);
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };

    /**
     * Reverse motion over 500 ms; for example, frac 0.25 of 400 gives width 100 and offset -300.
     */
    final Animation showSidebar = new Transition() {
        { setCycleDuration(Duration.millis(500)); }

        protected void interpolate(double frac) {
            final double curWidth = expandedWidth * frac;
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };

    public void showPane() {

        // Ignored while either transition runs, since both write the same width and offset; an
        // already visible panel is not shown again.
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && 
                hideSidebar.statusProperty().get() == Animation.Status.STOPPED ) {
            if (!fx_sbMainMenuPanel.isVisible()) {
                fx_sbMainMenuPanel.setVisible(true);
                showSidebar.play();
            }
        }
    }

    public void hidePane() {

        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && 
                hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            // The panel stays visible after collapsing; its removal is left to hideSidebar's
            // finish handler.
            if (fx_sbMainMenuPanel.isVisible()) {
                hideSidebar.play();
            }
        }
    }

    /**
     * Without a no-arg constructor the FXML loader cannot create this controller itself and must
     * be given this instance. An empty oldemail means nothing is removed on confirm.
     */
    public AddEmailController(FragmentController fragmentController, String email, String oldemail, boolean isEdit) {
        this.fragmentController = fragmentController;
        this.email = email;
        this.oldemail = oldemail;
        this.isEdit = isEdit;
    }


    @FXML
    private BorderPane fx_sbMainMenuPanel;    

    @FXML
    private ImageView fx_ivBack;    
    
    @FXML
    private Button fx_btnSingIn;

    @FXML
    private ImageView fx_ivUserEmail;
  
    @FXML
    private TextField fx_tfUserEmail;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        Image img;
        
        fx_tfUserEmail.setText(email);
        // isEdit decides whether the shown email can be changed before it is sent.
        fx_tfUserEmail.setEditable(isEdit);
        // After the slide-out the fragment controller removes its last pane; after the slide-in it
        // removes the pane below the last.
        hideSidebar.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                fragmentController.removeLastPane ();
            }
        });

        showSidebar.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                fragmentController.removePaneBelowLast ();
            }
        });

        img = ClientApplication.getInstance().getImageCache().
                getSvgImage("ic_arrow_back_black.svg");
        // A missing icon leaves the image view as FXML defined it.
        if(img!=null) {
            fx_ivBack.setImage(img);
        }

        fx_ivBack.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                hidePane();
            }
        });

        img = ClientApplication.getInstance().getImageCache().
                getSvgImage("ic_mail_black.svg");
        if(img!=null) {
            fx_ivUserEmail.setImage(img);
        }
        
        fx_btnSingIn.setOnAction(event -> {
            
            // Only YES is offered, so closing the alert any other way sends nothing.
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, 
                    fragmentController.getResource().getString("reg6_warning2"), 
                    ButtonType.YES);
            alert.setTitle(fragmentController.getResource().getString("main_menu_1"));
            alert.setResizable(true);
            alert.showAndWait();
            if (alert.getResult() == ButtonType.YES) {
                // A failure removing the old contact is printed, and the new one is still added.
                if (oldemail.length() > 0) {
                    try {
                        Map oldContact = new HashMap<>();
                        oldContact.put("email", oldemail);
                        ClientApplication.getInstance().getClientConnector().removeUserContact(oldContact);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // make Map to add
                Map contact = new HashMap<>();
                // Sends the field's email, which in edit mode may differ from the one given.
                contact.put("email", fx_tfUserEmail.getText());
                // Both levels are fixed at 1 for every contact added here.
                contact.put("plevel", 1);
                contact.put("nlevel", 1);
                SendRequest.addUserContact(contact);
                hidePane();
            }
        });
    }    
    
}
