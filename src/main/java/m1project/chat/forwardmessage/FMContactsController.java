/*
 * Shows a sliding side panel of contacts with checkboxes, so that one message can be forwarded to
 * several contacts at once. initialize fills the list with filtered contacts and wires the two
 * icons. Confirming sends the stored message's content to the session of each checked cell, then
 * hides the panel. Both transitions drive the same panel from expandedWidth, and showPane and
 * hidePane start one only while neither is running. When hiding ends, the fragment controller
 * removes its last pane.
 */
package m1project.chat.forwardmessage;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;
import javafx.util.Duration;

import m1project.connector.ClientApplication;
import m1project.fragments.FragmentController;
import m1project.utils.SendRequest;
import m1project.utils.image.ImageCache;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class FMContactsController implements Initializable {

    private int expandedWidth = ImageCache.startWidth; 
    /**
     * Every cell the factory has created. The list view reuses cells, so one cell may show
     * different contacts over time.
     */
    private List<FMContactsListViewCell> contactsCells = new ArrayList<>(); 

    private FragmentController fragmentController;
    private MessageInfo messageInfo;

    /**
     * With an expandedWidth of 300, frac 0.5 gives width 150 and translateX -150, and frac 1 gives
     * width 0 with the panel moved 300 to the left.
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
     * This is the reverse slide, taking twice as long: frac 0 is width 0 at translateX
     * -expandedWidth, and frac 1 is full width at translateX 0.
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
    @FXML
    private Label fx_lbTitle;
    @FXML
    private StackPane fx_sbMainMenuPanel;
    @FXML
    private ImageView fx_ivBack; 
    @FXML
    private ImageView fx_ivSave; 
    @FXML
    private ListView<ContactInfo> fx_lvContacts;
    private ObservableList<ContactInfo> olContacts;
    
    
    /**
     * Ignored while either transition is running, so repeated clicks cannot overlap slides. The
     * panel is made visible before it starts to grow.
     */
    public void showPane() {
        if ((showSidebar.statusProperty().get() == Animation.Status.STOPPED) && (hideSidebar.statusProperty().get() == Animation.Status.STOPPED)) {
            if (fx_sbMainMenuPanel.isVisible() == false) {          
fx_sbMainMenuPanel.setVisible(true);
showSidebar.play();
            }
        }
    }

    /**
     * Only starts the slide. The panel stays visible, and the onFinished handler set in initialize
     * removes the pane.
     */
    public void hidePane() {
        if ((showSidebar.statusProperty().get() == Animation.Status.STOPPED) && ((hideSidebar.statusProperty().get() == Animation.Status.STOPPED))) {

            if (fx_sbMainMenuPanel.isVisible() == true) {
hideSidebar.play();
            }

        }
    }
    
    public FMContactsController(FragmentController fragmentController_, MessageInfo messageInfo_) {
        this.fragmentController = fragmentController_;
        this.messageInfo = messageInfo_;
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // rb must hold forward_title_menu1, or getString throws and nothing below gets wired.
        fx_lbTitle.setText(rb.getString("forward_title_menu1"));
        olContacts = FXCollections.observableArrayList();     
        fx_lvContacts.setCellFactory(new Callback<ListView<ContactInfo>, ListCell<ContactInfo>>() {
            @Override
            public ListCell<ContactInfo> call(ListView<ContactInfo> listView) {
                FMContactsListViewCell cell = new FMContactsListViewCell(true);
                // The cell's width tracks the session list's width less 20 pixels.
                cell.prefWidthProperty().bind(fragmentController.getSessionListView().widthProperty().subtract(20));
                contactsCells.add(cell);
                return cell;
            }
        });
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_arrow_back_white.svg");
        if(img != null){
            fx_ivBack.setImage(img); 
        }
         fx_ivBack.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                hidePane();
            }
        });
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_check_white.svg");
        if(img != null){
          fx_ivSave.setImage(img);  
          
        } 
        fx_ivSave.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                
                // Relies on updateItem unchecking any cell whose contact changes. A failed session
                // lookup or send is logged for that contact, and the loop goes on to the rest.
                for(FMContactsListViewCell cell : contactsCells)
                {
                    if(cell.isChecked())
                    {
                        try {
                            SessionInfo sessionInfo = ClientApplication.getInstance().getClientConnector().getSession(cell.getContactInfo());
                            SendRequest.sendMessage(messageInfo.getContent(), sessionInfo, false);
                        } catch (Exception ex) {
                            Logger.getLogger(FMContactsController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                     }   
                }
                hidePane();
            }
        });
        hideSidebar.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                fragmentController.removeLastPane();
            }
        });
        updateContacts();
    }
    
    /**
     * Keeps contacts that have a name and a user id, a status other than STATUS_NONE, and a name
     * not starting with "@". An exception is printed and stops the update where it stood.
     */
    private void updateContacts() {
            List cnts = new ArrayList();
            try {
                List contacts = ClientApplication.getInstance().getContacts();
                for (int i = 0; i < contacts.size(); i++) {
                    ContactInfo contactInfo = (ContactInfo) contacts.get(i);
                    if (contactInfo.getName() != null && contactInfo.getUserId() != null
                            && contactInfo.getStatus() != ContactInfo.STATUS_NONE && !contactInfo.getName().startsWith("@")) {
                        cnts.add(contactInfo);
                    }
                }
                ClientApplication.toLog(getClass().getSimpleName(), "----------- Contacts Update doInBackground ----------contacts=" + contacts.size() + "------- ");
                olContacts.clear();
                olContacts.addAll(cnts);
                // Clearing the items first makes the list view rebuild its cells, even though the
                // same list object is set again.
                fx_lvContacts.setItems(null);
                fx_lvContacts.setItems(olContacts);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
    /**
     * data holds the contact id under "contactId" and the Image under "image". Every cell
     * currently showing that contact is updated.
     */
    public void updateAvatars(Map data) {
        String contactId = (String) data.get("contactId");
        for (FMContactsListViewCell cell : contactsCells) {
            ContactInfo contactInfo = cell.getContactInfo();
            if (contactInfo != null && contactInfo.getUserId().equals(contactId)) {
                cell.updateAvatar((Image)data.get ("image"));
            }
        }
    }
}
