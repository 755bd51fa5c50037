/*
 * Renders one call history entry in a JavaFX list. The cell loads its FXML layout once, with
 * itself as controller, then refills the name with call count, the status message, time and avatar
 * on each non-empty update. The status line and presence icon come from the first contact of the
 * history, judged by ClientApplication's approval, membership and block checks. The owning
 * FragmentController supplies the text bundle and the list whose width the cell follows.
 */
package m1project.fragments;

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

import smile.cti.client.CallHistory;
import smile.cti.client.ContactInfo;

public class NumpadListViewCell extends ListCell<CallHistory> {

    private FragmentController fragmentContaroller;

    @FXML
    private Label fx_lbCallName;
    @FXML
    private Label fx_lbCallMessage;
    @FXML
    private Label fx_lbCallTime;
    @FXML
    private ImageView fx_ivAvatar;
    @FXML
    private ImageView fx_ivState;
    @FXML
    private HBox fx_RootPane;

    private FXMLLoader mLLoader;
    /**
     * The item of the latest updateItem call, null for an empty cell.
     */
    private CallHistory callHistory;

    public NumpadListViewCell(FragmentController fragmentContaroller) {
        this.fragmentContaroller = fragmentContaroller;
    }

    public CallHistory getCallHistory() {
        return callHistory;
    }

    @Override
    protected void updateItem(CallHistory item, boolean empty) {
        super.updateItem(item, empty);
        this.callHistory = item;
        if (!empty && item != null) {
            // Loaded only on the first non-empty update; the same controls are reused afterwards.
            if (mLLoader == null) {
                mLLoader = new FXMLLoader(getClass().getResource("/resources/fxml/numpad_cell.fxml"));

                mLLoader.setController(this);
                try {
                    mLLoader.load();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Requires at least one contact in the history; the first one drives the status and
            // the icon.
            ContactInfo contactInfo = item.getContacts().get(0);
            // Several calls put a count after the party name: three calls to Bob give "Bob (3)", a
            // single call just "Bob". A null name shows as "null".
            String value = String.valueOf(item.getPartyName())
                    + (item.getCalls().size() > 1 ? " (" + item.getCalls().size() + ")" : "");
            fx_lbCallName.setText(value);
            setState(contactInfo);
            try {

                ClientApplication.toLog(toString(), "Numpad " + contactInfo + " status=" + contactInfo.getStatus() + " state=" + contactInfo.getState() + " isCustom="
                        + contactInfo.isCustom());
                // Approved or member contacts show the member text with the date of the last call.
                // Blocked or formerly blocked contacts show the blocked text and no time; all
                // others show the non-member text with the date. An exception is logged, and any
                // label not yet set keeps its earlier text.
                if (ClientApplication.getInstance().isContactApproved(contactInfo) || ClientApplication.getInstance().ifContactMember(contactInfo)) {
                    String mess = fragmentContaroller.getResource().getString("calls_member");
                    fx_lbCallMessage.setText(mess);
                    fx_lbCallTime.setText(ClientApplication.getInstance().getDateWithMonthString(item.getLastTimestamp()));

                } else {
                    if (ClientApplication.getInstance().ifContactBlocked(contactInfo) || ClientApplication.getInstance().ifContactWasBlocked(contactInfo)) {
                        fx_lbCallMessage.setText(fragmentContaroller.getResource().getString("contact_blocked"));
                        fx_lbCallTime.setText("");
                    } else {
                        String mess = fragmentContaroller.getResource().getString("calls_not_member");
                        fx_lbCallMessage.setText(mess);
                        fx_lbCallTime.setText(ClientApplication.getInstance().getDateWithMonthString(item.getLastTimestamp()));
                    }
                }
            } catch (Exception e) {
                ClientApplication.errorToLog(e);

            }

            Image img = ClientApplication.getInstance().getImageCache().getNumpadAvatar(item);
            fx_ivAvatar.setImage(img);

            // The cell's width follows the session list minus 20, e.g. 300 gives 280; the graphic
            // is attached immediately.
            this.prefWidthProperty().bind(fragmentContaroller.getSessionListView().widthProperty().subtract(20));
            this.setMaxWidth(Control.USE_PREF_SIZE);
            this.setGraphic(fx_RootPane);
        } else {
            this.setText(null);
            this.setGraphic(null);

        }
    }

    /**
     * Changes only the avatar; the other labels keep their text.
     */
    public void updateAvatar(Image image) {
        fx_ivAvatar.setImage(image);
    }

    /**
     * The icon is hidden when the given contact is not approved, or when there is no image for its
     * state. Otherwise it shows that state's image. Hidden icons stay managed, so the row keeps
     * their space.
     */
    public void setState(ContactInfo contactInfo) {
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

}
