/*
 * Drives a sliding panel that lists contacts with checkboxes and passes the checked ones to a
 * GroupController. initialize installs the cell factory, wires the back and save icons, and fills
 * the list from the client's contacts. Saving collects the checked contacts in list order and
 * calls setContacts with the admin flag. Both icons close the panel through hidePane. When the
 * hide animation finishes, the GroupController removes its last pane. All cells share one
 * checkedContacts set, and updateAvatars reaches the cells through the list of every cell created.
 */
package m1project.addcontacts;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;
import javafx.util.Duration;

import m1project.connector.ClientApplication;
import m1project.groups.GroupController;
import m1project.utils.image.ImageCache;

import smile.cti.client.ContactInfo;

public class AddContactsController implements Initializable {
    /**
     * Full panel width. Both animations interpolate the width between 0 and this value.
     */
    private int expandedWidth = ImageCache.startWidth;
    private List < AddContactsListViewCell > contactsCells = new ArrayList < AddContactsListViewCell > ();
    private Set < ContactInfo > checkedContacts = new HashSet < ContactInfo > ();
    private GroupController groupController;
    private boolean isAdmin;
    @FXML
    private StackPane fx_sbMainMenuPanel;
    @FXML
    private ImageView fx_ivBack;
    @FXML
    private ImageView fx_ivSave;
    @FXML
    private ListView < ContactInfo > fx_lvContacts;
    private ObservableList < ContactInfo > olContacts;

    /**
     * Over 250 ms, this shrinks the preferred width to 0 and moves the panel left by the width
     * lost. For example, with expandedWidth 300 at frac 0.5, the width is 150 and translateX is
     * -150; at frac 1 the panel sits fully at -300.
     */
    final Animation hideSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(250));
        }
        protected void interpolate(double frac) {
            double curWidth = expandedWidth * (1.0 - frac);
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };
    /**
     * Reverse of hideSidebar, over 500 ms: the width grows from 0 to expandedWidth while
     * translateX returns from -expandedWidth to 0.
     */
    final Animation showSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(500));
        }
        protected void interpolate(double frac) {
            double curWidth = expandedWidth * frac;
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };

    public AddContactsController(GroupController groupController, boolean isAdmin) {
        this.groupController = groupController;
        this.isAdmin = isAdmin;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        olContacts = FXCollections.observableArrayList();
        fx_lvContacts.setCellFactory(new Callback < ListView < ContactInfo > , ListCell < ContactInfo >> () {
            @Override
            public ListCell < ContactInfo > call(ListView < ContactInfo > listView) {
                // Every cell the ListView creates is kept in contactsCells and never dropped.
                // updateAvatars walks these cells; the checks are kept per contact in
                // checkedContacts, which all cells share.
                AddContactsListViewCell cell = new AddContactsListViewCell(checkedContacts);
                // The width follows the session list of the fragment controller, not
                // fx_lvContacts, less 20.
                cell.prefWidthProperty().bind(groupController.getFragmentController().getSessionListView().widthProperty().subtract(20));
                contactsCells.add(cell);
                return cell;
            }
        });

        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_arrow_back_white.svg");
        if (img != null) {
            fx_ivBack.setImage(img);
        }
        fx_ivBack.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler < MouseEvent > () {
            @Override
            public void handle(MouseEvent event) {
                hidePane();
            }
        });
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_check_white.svg");
        if (img != null) {
            fx_ivSave.setImage(img);
        }
        fx_ivSave.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler < MouseEvent > () {
            @Override
            public void handle(MouseEvent event) {
                List < ContactInfo > contacts = new ArrayList < ContactInfo > ();
                // Iterating olContacts keeps the result in list order and drops checked contacts
                // that are no longer listed.
                for (ContactInfo contactInfo: olContacts) {
                    if (checkedContacts.contains(contactInfo)) {
                        contacts.add(contactInfo);
                    }
                }
                groupController.setContacts(contacts, isAdmin);
                hidePane();
            }
        });
        // The pane is removed only after the hide animation completes, so the slide-out stays
        // visible until then.
        hideSidebar.setOnFinished(new EventHandler < ActionEvent > () {
            @Override
            public void handle(ActionEvent event) {
                groupController.removeLastPane();
            }
        });
        updateContacts();
    }

    /**
     * Keeps only contacts that have a name and user id, a status other than STATUS_NONE, and a
     * name not starting with "@". The list is cleared only after filtering succeeds, so an
     * exception before that point leaves the shown items unchanged.
     */
    private void updateContacts() {
        final List < ContactInfo > shownContacts = new ArrayList < ContactInfo > ();
        try {
            List < ContactInfo > contacts = ClientApplication.getInstance().getContacts();
            for (int i = 0; i < contacts.size(); i++) {
                ContactInfo contactInfo = contacts.get(i);
                // skip incomplete contacts, those with status STATUS_NONE and names starting with "@"
                if (contactInfo.getName() == null || contactInfo.getUserId() == null || contactInfo.getStatus() == ContactInfo.STATUS_NONE || contactInfo.getName().startsWith("@")) {
                    continue;
                }
                shownContacts.add(contactInfo);
            }
            ClientApplication.toLog(this.getClass().getSimpleName(), "----------- Contacts Update doInBackground ----------" + "contacts=" + contacts.size() + "------- ");
            olContacts.clear();
            olContacts.addAll(shownContacts);
            // Setting null first makes the second call a real change even though olContacts is the
            // same instance, so the ListView rebuilds its cells.
            fx_lvContacts.setItems(null);
            fx_lvContacts.setItems(olContacts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The map must hold a String under "contactId" and an Image under "image". Each cell whose
     * current contact has that user id gets the image. Empty cells hold null and are skipped.
     */
    public void updateAvatars(Map data) {
        String contactId = (String) data.get("contactId");
        for (AddContactsListViewCell cell: contactsCells) {
            ContactInfo contactInfo = cell.getContactInfo();
            if (contactInfo != null && contactInfo.getUserId().equals(contactId)) {
                cell.updateAvatar((Image) data.get("image"));
            }
        }
    }

    /**
     * The panel starts showing only when it is hidden and neither animation is running, so calls
     * made during an animation are ignored.
     */
    public void showPane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED && !fx_sbMainMenuPanel.isVisible()) {
            fx_sbMainMenuPanel.setVisible(true);
            showSidebar.play();
        }
    }

    /**
     * Like showPane, this plays only when the panel is visible and no animation runs. The
     * visibility flag itself is not cleared here.
     */
    public void hidePane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED && fx_sbMainMenuPanel.isVisible()) {
            hideSidebar.play();
        }
    }

}
