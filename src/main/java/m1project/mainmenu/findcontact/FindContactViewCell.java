/*
 * List cell that shows one contact from the search list. updateItem loads the contacts_cell FXML
 * once per cell, with the cell as its controller, then fills in the name, avatar and online state
 * and sets the loaded root as the graphic. setState shows the state icon only for approved
 * contacts that have a state image, and updateAvatar lets callers swap the avatar later.
 */
package m1project.mainmenu.findcontact;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import m1project.connector.ClientApplication;

import smile.cti.client.ContactInfo;

public class FindContactViewCell extends ListCell<ContactInfo> {

    private FindContactController findContactController;
    @FXML
    private Label fx_lbContactName, fx_lbContactStatus;
    @FXML
    private ImageView fx_ivAvatar;
    @FXML
    private ImageView fx_ivState;
    @FXML
    private HBox fx_RootPane;
    private FXMLLoader mLLoader;
    private ContactInfo contactInfo;

    public FindContactViewCell(FindContactController findContactController) {
        this.findContactController = findContactController;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    @Override
    protected void updateItem(ContactInfo contactInfo, boolean empty) {
        super.updateItem(contactInfo, empty);
        // Stored before the empty check, so getContactInfo returns null for an empty cell and
        // setState reads the row currently shown.
        this.contactInfo = contactInfo;
        if (empty || contactInfo == null) {

            setText(null);
            setGraphic(null);

        } else {
            // The FXML loads only on the first non-empty update, and a reused cell keeps its
            // loaded nodes. If loading throws IOException, the stack trace is printed and the
            // fields it would inject are not set.
            if (mLLoader == null) {
                mLLoader = new FXMLLoader(getClass().getResource("/resources/fxml/contacts_cell.fxml"));
                mLLoader.setController(this);
                try {
                    mLLoader.load();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            fx_lbContactName.setText(contactInfo.getName());

            Image img = ClientApplication.getInstance().getImageCache().getContactAvatar(contactInfo);
            fx_ivAvatar.setImage(img);
            setState();

            // The width follows the list's width minus 20, and the max width is held to that pref
            // width.
            prefWidthProperty().bind(findContactController.getListView().widthProperty().subtract(20));
            setMaxWidth(Control.USE_PREF_SIZE);

            setText(null);
            setGraphic(fx_RootPane);
        }
    }

    public void updateAvatar(Image image) {
        fx_ivAvatar.setImage(image);
    }

    /**
     * The icon is hidden when the contact is not approved or when no image exists for its state.
     * Otherwise it shows the image for contactInfo.getState().
     */
    public void setState() {
        if (!ClientApplication.getInstance().isContactApproved(contactInfo)) {
            if (fx_ivState.isVisible()) {
                fx_ivState.setVisible(false);
                fx_ivState.setManaged(true);
            }
        } else {
            int state = contactInfo.getState();
            Image stateImage = ClientApplication.getInstance().getResourceOnLineStateSvg(state);
            if (stateImage != null) {
                if (!fx_ivState.isVisible()) {
                    fx_ivState.setVisible(true);
                    fx_ivState.setManaged(true);
                }
                fx_ivState.setImage(stateImage);
            } else {
                fx_ivState.setVisible(false);
                fx_ivState.setManaged(true);
            }
        }
    }

}
