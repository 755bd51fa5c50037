/*
 * Renders one contact as a row in a JavaFX list. On each non-empty update the cell loads its FXML
 * layout once, with itself as controller, then fills the name, avatar, presence icon and status
 * text, and binds its width to the owning controller's session list. updateItem must run before
 * updateAvatar, setState or setStatus, because the injected controls exist only after the first
 * load and the last two read the stored contactInfo. Avatar clicks go back to the
 * FragmentController. A right-click opens a per-cell menu whose delete entry asks for confirmation
 * before SendRequest removes the contact.
 */
package m1project.fragments;

import java.io.IOException;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import m1project.connector.ClientApplication;
import m1project.utils.SendRequest;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ContactsListViewCell extends ListCell<ContactInfo> {

    private FragmentController fragmentController;
    /**
     * One menu per cell, kept across reuse; updateItem clears and refills its items on every fill
     * so no entries from an earlier contact remain.
     */
    private final ContextMenu contextMenu = new ContextMenu();

    @FXML
    private VBox fx_lbContact;
    @FXML
    private Label fx_lbContactName;
    @FXML
    private Label fx_lbContactStatus;
    @FXML
    private ImageView fx_ivAvatar;
    @FXML
    private ImageView fx_ivState;
    @FXML
    private HBox fx_RootPane;

    private FXMLLoader mLLoader;
    /**
     * The item of the latest updateItem call, null for an empty cell; deleteContactInfo, setState
     * and setStatus read it instead of taking a parameter.
     */
    private ContactInfo contactInfo;

    public ContactsListViewCell(FragmentController fragmentContaroller) {
        this.fragmentController = fragmentContaroller;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    @Override
    protected void updateItem(ContactInfo contactInfo, boolean empty) {
        super.updateItem(contactInfo, empty);
        // Stored before the empty check so an emptied cell drops its reference to the former
        // contact.
        this.contactInfo = contactInfo;
        if (!empty && contactInfo != null) {

            // Called on every fill, not only the first, so the controller is handed this cell each
            // time it takes a contact.
            fragmentController.putContactCell(this);
            if (mLLoader == null) {
                mLLoader = new FXMLLoader(getClass().getResource("/resources/fxml/contacts_cell.fxml"));

                // Setting the controller before load makes FXMLLoader inject the fx_ fields of
                // this cell rather than create a separate controller.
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
            setStatus();

            // The cell's width follows the list, e.g. a 300-pixel session list gives a preferred
            // width of 280.
            this.prefWidthProperty().bind(fragmentController.getSessionListView().widthProperty().subtract(20));
            // USE_PREF_SIZE makes the maximum width track the bound preferred width.
            this.setMaxWidth(Control.USE_PREF_SIZE);
            this.setText(null);
            // The row is attached on a later pass of the FX thread; the isEmpty check keeps it
            // from reappearing if the cell was emptied between this update and the run.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    if (!isEmpty())
                        ContactsListViewCell.this.setGraphic(fx_RootPane);
                }

            });

            contextMenu.getItems().clear();

            final MenuItem profile = new MenuItem(fragmentController.getResource().getString("chat_menu_item1"));
            profile.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent event) {
                    fragmentController.onContactProfileCall(contactInfo, false);
                }
            });
            final MenuItem delete = new MenuItem(fragmentController.getResource().getString("chat_group_menu_item7"));
            delete.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent event) {
                    deleteContactInfo();
                }
            });
            contextMenu.getItems().addAll(delete);

            // replaces the handler of a previous item when the cell is reused
            fx_ivAvatar.setOnMouseClicked(new EventHandler<MouseEvent>() {

                @Override
                public void handle(MouseEvent event) {

                    // The secondary button opens the context menu at the pointer's screen
                    // position; any other button opens the profile of the contact captured by this
                    // update. Consuming keeps the click from bubbling to the cell's parents.
                    final MouseButton button = event.getButton();
                    if (button == MouseButton.SECONDARY) {
                        contextMenu.show(fx_ivAvatar, event.getScreenX(), event.getScreenY());
                    } else {
                        fragmentController.onContactProfileCall(contactInfo, false);
                    }
                    event.consume();
                }
            });
        } else {
            // Empty cells show neither text nor the loaded row.
            setText(null);
            setGraphic(null);
        }
    }

    /**
     * Blocks on a YES/CANCEL confirmation; the delete request is sent only for YES, so CANCEL or
     * closing the dialog keeps the contact. It acts on the cell's current contactInfo at the
     * moment the menu item fires.
     */
    private void deleteContactInfo() {

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                fragmentController.getResource().getString("removeContactWarning"), new ButtonType[]{ButtonType.YES, ButtonType.CANCEL});
        alert.setTitle(fragmentController.getResource().getString("main_menu_1"));

        alert.setResizable(true);
        alert.showAndWait();

        if (alert.getResult() == ButtonType.YES) {
            SendRequest.deleteContactInfo(contactInfo);
        }

    }

    /**
     * Swaps the avatar set by updateItem; the FXML must already be loaded.
     */
    public void updateAvatar(Image image) {
        fx_ivAvatar.setImage(image);
        fx_ivAvatar.setManaged(true);
    }

    /**
     * The presence icon is hidden for contacts that are not approved. Otherwise it shows the image
     * for contactInfo.getState(), or is hidden when there is no image for that state. Hidden icons
     * stay managed, so their layout space is kept and the name does not shift when the icon
     * toggles.
     */
    public void setState() {
        if (!ClientApplication.getInstance().isContactApproved(contactInfo)) {
            if (fx_ivState.isVisible()) {
                fx_ivState.setVisible(false);
                fx_ivState.setManaged(true);
            }
        } else {
            int state = contactInfo.getState();
            Image bm = ClientApplication.getInstance().getResourceOnLineStateSvg(state);
            if (bm != null) {
                if (!fx_ivState.isVisible()) {
                    fx_ivState.setVisible(true);
                    fx_ivState.setManaged(true);
                }
                fx_ivState.setImage(bm);
            } else {
                fx_ivState.setVisible(false);
                fx_ivState.setManaged(true);
            }
        }

    }

    /**
     * Uses the first rule that matches, in this order: membership, then the status values, then a
     * non-empty description, then state 4 with a session lookup. If none matches, the status label
     * is removed. A member with a description therefore still shows the member text.
     */
    public void setStatus() {
        if (ClientApplication.getInstance().ifContactMember(contactInfo)) {
            stateVisibility(true);
            fx_lbContactStatus.setText(fragmentController.getResource().getString("contact_member"));
            // if blocked
        } else if (contactInfo.getStatus() == ContactInfo.STATUS_REJECTED) {
            stateVisibility(true);
            fx_lbContactStatus.setText(fragmentController.getResource().getString("contact_blocked_"));
            // if request
        } else if (contactInfo.getStatus() == ContactInfo.STATUS_REQUESTED) {
            stateVisibility(true);
            fx_lbContactStatus.setText(fragmentController.getResource().getString("requestAuth"));
            // if waitingfor
        } else if (contactInfo.getStatus() == ContactInfo.STATUS_WAITING) {
            stateVisibility(true);
            fx_lbContactStatus.setText(fragmentController.getResource().getString("requestWaitingForAuth"));

        } else if (contactInfo.getStatus() == ContactInfo.STATUS_NONE) {
            // Same text as the rejected status.
            stateVisibility(true);
            fx_lbContactStatus.setText(fragmentController.getResource().getString("contact_blocked_"));

        } else if (contactInfo.getStatus() == ContactInfo.STATUS_BLOCKED) {
            stateVisibility(true);
            fx_lbContactStatus.setText(fragmentController.getResource().getString("contact_blocked"));
            // if status exist
        } else if (contactInfo != null && contactInfo.getDescription() != null && contactInfo.getDescription().length() != 0) {
            stateVisibility(true);
            fx_lbContactStatus.setText(contactInfo.getDescription());

        } else if (contactInfo.getState() == 4) {
            stateVisibility(true);
            try {
                // With no session the member text is shown. A session with no messages, or whose
                // last message is not of the removed type, shows the chat-started text; otherwise
                // the blocked_ text is shown. Any exception is logged and the label stays visible
                // with its earlier text.
                SessionInfo sessionInfo = ClientApplication.getInstance().getContactSessionInfo(contactInfo.getUserId());
                if (sessionInfo == null) {
                    fx_lbContactStatus.setText(fragmentController.getResource().getString("contact_member"));
                } else {
                    if (sessionInfo.getMessages().isEmpty() || sessionInfo.getLastMessage().getType() != MessageInfo.TYPE_REMOVED) {
                        fx_lbContactStatus.setText(fragmentController.getResource().getString("contact_chat_started"));
                    } else {
                        fx_lbContactStatus.setText(fragmentController.getResource().getString("contact_blocked_"));
                    }
                }

            } catch (Exception e) {
                ClientApplication.errorToLog(e);

            }

        } else {
            stateVisibility(false);
        }
    }

    /**
     * Adds or removes the status label as the second child of the name box, and repeated calls
     * change nothing. With mode true, a box with one child gets the label appended and a two-child
     * box is left as is. With mode false, only a two-child box loses its last child; other child
     * counts are left alone.
     */
    private void stateVisibility(boolean mode) {
        if (mode) {
            if (fx_lbContact.getChildren().size() == 1) {
                fx_lbContact.getChildren().add(fx_lbContactStatus);
            }
        } else {
            if (fx_lbContact.getChildren().size() == 2) {
                fx_lbContact.getChildren().remove(fx_lbContact.getChildren().size() - 1);
            }
        }

    }

}
