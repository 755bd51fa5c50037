/*
 * Shows one Trunk per list row as a name label and checkbox from an FXML layout, and sends a
 * checkbox click to the server. updateItem keeps the row's trunk, then loads the layout once per
 * cell with the cell as controller so the @FXML fields get filled. It then sets the label, the box
 * and the click handler. Empty rows show nothing, and filled rows show the root pane sized from
 * the controller's list view.
 */
package m1project.mainmenu.sipaccount;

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

public class SipAccountListViewCell extends ListCell<Trunk> {
    
    private SipAccountController sipAccountController;

    @FXML
    private Label fx_lbAccountName;

    @FXML
    private CheckBox fx_cbAccount;

    @FXML
    private HBox fx_RootPane;

    
    /**
     * Null until the first filled row, so each cell loads its layout once and reuses the same
     * nodes for later rows.
     */
    private FXMLLoader mLLoader;
    private Trunk trunk;

    public SipAccountListViewCell(SipAccountController sipAccountController) {
        this.sipAccountController = sipAccountController;
    }

    public Trunk getTrunk() {
        return trunk;
    }

    @Override
    protected void updateItem(Trunk trunk_, boolean empty) {
        super.updateItem(trunk_, empty);
        // Kept in a field so the checkbox handler reads the cell's current trunk when it fires,
        // not the one it was set for.
        trunk = trunk_;
        if (empty || trunk == null) {
            setText(null);
            setGraphic(null);
        } else {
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
            // Only a click on the box fires its action (setSelected above does not), and setting it
            // again replaces the one set when the cell showed an earlier row.
            fx_cbAccount.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // Read on the FX thread before the worker starts, so the worker never touches
                    // the control.
                    final boolean new_val = fx_cbAccount.isSelected();
                    // The server call runs off the FX thread, and any failure is only printed.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Selected sends 1 and cleared sends 0, the value Trunk.isChecked
                                // reads as checked.
                                ClientApplication.getInstance().getClientConnector().setSIPAccountState(trunk.getOid(), new_val ? 1 : 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            });
            
            // A 300-pixel list gives 280-pixel cells; binding again on each update replaces the
            // earlier binding.
            prefWidthProperty().bind(sipAccountController.getListView().widthProperty().subtract(20));
            setMaxWidth(Control.USE_PREF_SIZE);

            setText(null);
            setGraphic(fx_RootPane);
        }
    }
}
