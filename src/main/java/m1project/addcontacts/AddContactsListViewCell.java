/*
 * List cell that shows a contact's name, avatar, online-state icon and a checkbox, all loaded once
 * from an FXML layout with the cell as its controller. updateItem fills these fields for each item
 * and restores the checkbox from the shared checkedContacts set. A listener on the checkbox adds
 * the shown contact to that set or removes it. setState hides the state icon for contacts that are
 * not approved, or when no icon exists for the state.
 */
package m1project.addcontacts;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import m1project.connector.ClientApplication;

import smile.cti.client.ContactInfo;

public class AddContactsListViewCell extends ListCell < ContactInfo > {
    /**
     * When false, the checkbox is hidden and its selection is never restored from checkedContacts.
     */
    private boolean isCheckedVisibility = true;
    @FXML
    private Label fx_lbContactName;
    @FXML
    private CheckBox fx_cbCheckBox;
    @FXML
    private ImageView fx_ivAvatar;
    @FXML
    private ImageView fx_ivState;
    @FXML
    private HBox fx_RootPane;
    private FXMLLoader mLLoader;
    private ContactInfo contactInfo;
    private boolean isSelected = false;
    /**
     * The checked contacts of the whole list, so a check stays with its contact when the ListView
     * gives this cell another item.
     */
    private Set<ContactInfo> checkedContacts = new HashSet<>();

    /**
     * A cell made this way keeps its own empty set, which no other cell shares.
     */
    public AddContactsListViewCell(boolean isCheckedVisibility) {
        this.isCheckedVisibility = isCheckedVisibility;
    }

    public AddContactsListViewCell(Set<ContactInfo> checkedContacts) {
        this(true);
        this.checkedContacts = checkedContacts;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }
    @Override
    protected void updateItem(final ContactInfo contactInfo, boolean empty) {
        super.updateItem(contactInfo, empty);
        // The contact is stored before anything else, even for an empty cell. That way
        // getContactInfo returns null for empty cells, and the checkbox listener below acts on the
        // new item.
        this.contactInfo = contactInfo;
        if (empty || contactInfo == null) {
            setText(null);
            setGraphic(null);
        } else {
            // The layout is loaded and the listener added only for the first non-empty item this
            // cell receives. Later items reuse both.
            if (mLLoader == null) {
                mLLoader = new FXMLLoader(getClass().getResource("/resources/fxml/getcontacts/addcontacts_cell.fxml"));
                mLLoader.setController(this);
                try {
                    mLLoader.load();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // isSelected mirrors the checkbox so isChecked can report it, and the shown
                // contact is kept in or out of the checked ones with it.
                fx_cbCheckBox.selectedProperty().addListener(new ChangeListener < Boolean > () {
                    @Override
                    public void changed(ObservableValue < ? extends Boolean > ov, Boolean old_val, Boolean new_val) {
                        isSelected = new_val;
                        if (new_val) {
                            checkedContacts.add(getContactInfo());
                        } else {
                            checkedContacts.remove(getContactInfo());
                        }
                    }
                });

            }
            fx_lbContactName.setText(contactInfo.getName());
            Image img = ClientApplication.getInstance().getImageCache().getContactAvatar(contactInfo);
            fx_ivAvatar.setImage(img);
            setState();
            setMaxWidth(Double.NEGATIVE_INFINITY);
            setText(null);
            // The root pane becomes the graphic in a later run on the FX thread, not within this
            // updateItem call.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    setGraphic(fx_RootPane);
                }
            });
            if (!isCheckedVisibility) {
                fx_cbCheckBox.setVisible(false);
            } else {
                // setSelected fires the listener only when the value changes. For example, if a
                // cell showing checked A is reused for unchecked B, the listener removes B, which
                // is not in the set, and A stays checked.
                fx_cbCheckBox.setSelected(checkedContacts.contains(contactInfo));
            }
        }
    }

    public boolean isChecked() {
        return isSelected;
    }

    public void updateAvatar(Image image) {
        fx_ivAvatar.setImage(image);
    }

    /**
     * In every branch the icon stays managed, so a hidden state icon keeps its layout space.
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
