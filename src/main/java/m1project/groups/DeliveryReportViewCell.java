/*
 * Renders one recipient row of the delivery report. On the first non-empty update it loads
 * contacts_cell.fxml with itself as the controller, and it reuses that loaded layout on later
 * updates. It fills in the name, avatar and a read or unread status line, sets the online-state
 * icon and sizes itself to the list width minus 20. Empty updates clear the row.
 */
package m1project.groups;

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

public class DeliveryReportViewCell extends ListCell<DeliveryContactInfo> {

    @SuppressWarnings("unused")
    @FXML
    private Label     fx_lbContactName;

    @SuppressWarnings("unused")
    @FXML
    private Label     fx_lbContactStatus;

    @SuppressWarnings("unused")
    @FXML
    private ImageView fx_ivAvatar;

    @SuppressWarnings("unused")
    @FXML
    private ImageView fx_ivState;

    @SuppressWarnings("unused")
    @FXML
    private HBox      fx_RootPane;

    private FXMLLoader mLLoader;

    private DeliveryReportController deliveryRportController;

    private DeliveryContactInfo contactInfo;

    public DeliveryReportViewCell(
            DeliveryReportController deliveryRportController)
    {
        this.deliveryRportController = deliveryRportController;
    }

    @Override
    protected void updateItem(DeliveryContactInfo contactInfo, boolean empty) {
        super.updateItem(contactInfo, empty);

        // Kept in a field so setState can read the current entry.
        this.contactInfo = contactInfo;

        // Cells are recycled, so an empty update must clear both the text and the graphic, or the
        // previous row would stay on screen.
        if (empty || contactInfo == null) {
            setText(null);
            setGraphic(null);
        } else {
            if (mLLoader == null) {
                mLLoader = new FXMLLoader(getClass().getResource("/resources/fxml/contacts_cell.fxml"));
                mLLoader.setController(this);

                try {
                    mLLoader.load();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            fx_lbContactName.setText(contactInfo.info.getName());

            Image img = ClientApplication.getInstance().getImageCache()
                    .getContactAvatar(contactInfo.info);
            fx_ivAvatar.setImage(img);

            // Only a positive value counts as read with a time. Both 0 (a party missing from the
            // status report) and the -1 default show chat_noread.
            if( contactInfo.delivered>0 )
            {
                 // If the lookup or date formatting fails, the error is logged and the label keeps
                 // its previous text.
                 try {
                     fx_lbContactStatus.setText(deliveryRportController.getResources().getString("chat_read")+" "+ClientApplication.getInstance().getDateString(contactInfo.delivered));
                 }
                 catch (Exception e)
                 {
                     ClientApplication.errorToLog(e);
                 }
            }
            else
            {
                fx_lbContactStatus.setText(deliveryRportController.getResources().getString("chat_noread"));
            }

            setState();
            // For example, a list 300 pixels wide gives a preferred width of 280; USE_PREF_SIZE
            // caps the maximum width at that value.
            prefWidthProperty().bind(
                    deliveryRportController.getListView().widthProperty()
                            .subtract(20));
            setMaxWidth(Control.USE_PREF_SIZE);

            setText(null);
            setGraphic(fx_RootPane);
        }
    }

    /**
     * Needs the FXML fields, so it only works after the first non-empty updateItem.
     */
    public void updateAvatar(Image image) {
        fx_ivAvatar.setImage(image);
    }

    /**
     * Unapproved contacts get no state icon. Approved ones show the SVG for their state, or no
     * icon if none exists. Managed stays true in every branch, so the icon keeps its layout slot
     * even while hidden.
     */
    public void setState() {
        if (ClientApplication.getInstance().isContactApproved(contactInfo.info) == false) {
            if (fx_ivState.isVisible()) {
                fx_ivState.setVisible(false);
                fx_ivState.setManaged(true);
            }
        } else {

            int state = contactInfo.info.getState();
            Image bm = ClientApplication.getInstance()
                    .getResourceOnLineStateSvg(state);

            if (bm != null) {
                if (fx_ivState.isVisible() == false) {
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
}
