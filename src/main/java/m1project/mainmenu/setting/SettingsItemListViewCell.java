/*
 * List cell that shows one Trunk as a label and a check box, for lists owned by a
 * SipAccountController. updateItem loads the account_cell FXML once per cell, with the cell as its
 * controller, and shows the trunk's toString and checked flag. It also wires the box so that a
 * click sends the new state for the trunk's oid. The cell's width follows the controller's list
 * view minus 20.
 */
package m1project.mainmenu.setting;

import java.io.IOException;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

import m1project.connector.ClientApplication;
import m1project.mainmenu.sipaccount.SipAccountController;
import m1project.mainmenu.sipaccount.Trunk;

public class SettingsItemListViewCell extends ListCell<Trunk> {

    private SipAccountController sipAccountController;
    @FXML
    private Label fx_lbAccountName;
    @FXML
    private CheckBox fx_cbAccount;
    @FXML
    private HBox fx_RootPane;
    private FXMLLoader mLLoader;
    private Trunk trunk;

    public SettingsItemListViewCell(SipAccountController sipAccountController) {
        this.sipAccountController = sipAccountController;
    }

    public Trunk getTrunk() {
        return trunk;
    }

    @Override
    protected void updateItem(Trunk item, boolean empty) {
        super.updateItem(item, empty);
        // Stored first, so getTrunk returns null for an empty cell.
        this.trunk = item;
        if (empty || trunk == null) {

            setText(null);
            setGraphic(null);

        } else {
            // Loaded only on the first non-empty update; a reused cell keeps the nodes it already
            // loaded.
            if (mLLoader == null) {
                mLLoader = new FXMLLoader(getClass().getResource("/resources/fxml/account_cell.fxml"));
                mLLoader.setController(this);
                try {
                    mLLoader.load();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                }
            });

            fx_lbAccountName.setText(trunk.toString());
            fx_cbAccount.setSelected(trunk.isChecked());

            // Checking sends 1 and clearing sends 0. Each click makes the call on a new thread,
            // and a failure only prints its stack trace. Only a click on the box fires its action
            // (setSelected above does not), and setting it again replaces the one set when the
            // cell showed an earlier row.
            fx_cbAccount.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // Read on the FX thread before the new thread starts, so the value sent
                    // matches the click.
                    final boolean new_val = fx_cbAccount.isSelected();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ClientApplication.getInstance().getClientConnector().setSIPAccountState(trunk.getOid(), new_val ? 1 : 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                }
            });

            // Binding again on each update replaces the previous binding of this property.
            prefWidthProperty().bind(sipAccountController.getListView().widthProperty().subtract(20));
            setMaxWidth(Control.USE_PREF_SIZE);

            setText(null);
            setGraphic(fx_RootPane);
        }
    }

}
