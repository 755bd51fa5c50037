/*
 * Slides a contact-search panel in and out, and runs contact searches on a background thread.
 * showPane and hidePane start the grow or shrink transition only when neither one is running, so a
 * call made during an animation is ignored. Pressing Enter in the text field or clicking the
 * search icon calls searchContacts, which fetches up to 20 matches on a new thread and posts every
 * list change through Platform.runLater. Picking a row stores selectedContact and hides the panel.
 * When the hide animation finishes, the fragment controller drops its last pane and opens the
 * picked contact's profile.
 */
package m1project.mainmenu.findcontact;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;
import javafx.util.Duration;

import m1project.M1Project;
import m1project.connector.ClientApplication;
import m1project.fragments.FragmentController;
import m1project.utils.image.ImageCache;

import smile.cti.client.ContactInfo;

public class FindContactController implements Initializable {

    /**
     * Full panel width that both transitions animate to and from, starting at
     * ImageCache.startWidth.
     */
    private int expandedWidth = ImageCache.startWidth;
    private ResourceBundle bundles;
    private ContactInfo selectedContact;
    /**
     * Shrinks the panel over 250 ms. With a width of 300 at frac 0.5, the pref width is 150 and
     * translateX is -150, so the panel narrows while sliding left. Its onFinished handler is set
     * in initialize.
     */
    final Animation hideSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(250));
        }

        protected void interpolate(double frac) {
            final double curWidth = expandedWidth * (1.0 - frac);
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };

    /**
     * Grows the panel over 500 ms, the reverse of hideSidebar. At frac 0 the width is 0 and
     * translateX is -expandedWidth; at frac 1 the width is full and translateX is 0.
     */
    final Animation showSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(500));
        }

        protected void interpolate(double frac) {
            final double curWidth = expandedWidth * frac;
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };
    private FragmentController fragmentController;
    @FXML
    private StackPane fx_sbMainMenuPanel;
    @FXML
    private ImageView fx_ivBack;
    @FXML
    private ImageView fx_ivSearch;
    @FXML
    private TextField fx_tfContact;
    @FXML
    private StackPane fx_spAccounts;
    @FXML
    private ListView x_lvAccounts;
    @FXML
    private ListView<ContactInfo> fx_lvAccounts;

    public FindContactController(FragmentController fragmentController) {
        this.fragmentController = fragmentController;
    }

    /**
     * The panel is made visible before the animation plays so it can be seen while it grows.
     * Nothing happens if it is already visible or either animation is running.
     */
    public void showPane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
                && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            if (!fx_sbMainMenuPanel.isVisible()) {
                fx_sbMainMenuPanel.setVisible(true);

                showSidebar.play();
            }
        }
    }

    /**
     * Plays the shrink only when the panel is visible and no animation runs. The panel is not made
     * invisible here; what follows is left to hideSidebar's finish handler.
     */
    public void hidePane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
                && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            if (fx_sbMainMenuPanel.isVisible()) {
                hideSidebar.play();
            }
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.bundles = rb;
        // Binding both the accounts pane and the list to the panel's pref height keeps them as
        // tall as the panel whenever its height changes.
        fx_spAccounts.prefHeightProperty().bind(fx_sbMainMenuPanel.prefHeightProperty());
        fx_lvAccounts.prefHeightProperty().bind(fx_sbMainMenuPanel.prefHeightProperty());
        // When the cache returns null, the view keeps whatever image it already had.
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_arrow_back_white.svg");
        if (img != null) {
            fx_ivBack.setImage(img);
        }
        fx_ivBack.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                hidePane();
            }
        });
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_search_white.svg");
        if (img != null) {
            fx_ivSearch.setImage(img);
        }
        fx_ivSearch.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                searchContacts();
            }
        });

        // Only Enter starts a search; all other keys type into the field as usual.
        fx_tfContact.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                if (ke.getCode().equals(KeyCode.ENTER)) {
                    searchContacts();
                }
            }
        });

        // Each cell gets this controller so it can bind its width to the list through getListView.
        // Every cell the factory creates is also kept in accountsCells.
        fx_lvAccounts.setCellFactory(new Callback<ListView<ContactInfo>, ListCell<ContactInfo>>() {
            @Override
            public ListCell<ContactInfo> call(ListView<ContactInfo> listView) {
                FindContactViewCell cell = new FindContactViewCell(FindContactController.this);
                accountsCells.add(cell);
                return cell;
            }
        });

        // Every selection change, including a change to null, goes to onAddContactCall, which
        // stores the value and starts hiding the panel.
        fx_lvAccounts.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ContactInfo>() {
            @Override
            public void changed(ObservableValue<? extends ContactInfo> observable, ContactInfo oldValue, ContactInfo newValue) {
                onAddContactCall(newValue);
            }
        });

        // Runs after the shrink ends. The fragment controller first removes its last pane; then,
        // if a contact was picked, its profile is opened with true as the second argument.
        hideSidebar.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                fragmentController.removeLastPane();
                if (selectedContact != null) {
                    if (selectedContact.getUsername().startsWith("@")) {
                        fragmentController.onContactProfileCall(selectedContact, true);
                    } else {
                        fragmentController.onContactProfileCall(selectedContact, true);
                    }
                }
            }
        });
    }

    /**
     * Removes the panel's last child. Throws IndexOutOfBoundsException when the panel has no
     * children.
     */
    public void removeLastPane() {
        fx_sbMainMenuPanel.getChildren().remove(fx_sbMainMenuPanel.getChildren().size() - 1);
    }

    /**
     * The contact stored here is read later by hideSidebar's finish handler.
     */
    private void onAddContactCall(ContactInfo contactInfo) {
        selectedContact = contactInfo;
        this.hidePane();
    }

    /**
     * The whole search runs on a new thread so the network call does not block the FX thread.
     * Changes to the list view are passed back through Platform.runLater.
     */
    private void searchContacts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ContactInfo> finded = null;
                try {
                    String name = fx_tfContact.getText();
                    System.err.println("findContacts name=" + name);

                    // An empty query ends the search without clearing the earlier results.
                    if (name.isEmpty()) {
                        return;
                    }

                    // olAccouns is cleared first, so the offset passed below, olAccouns.size(), is
                    // 0 and each search asks for the first 20 matches.
                    olAccouns.clear();
                    Platform.runLater(() -> fx_lvAccounts.getItems().clear());
                    finded = ClientApplication.getInstance().getClientConnector().findContacts(name, olAccouns.size(), 20);
                    ClientApplication.toLog(toString(), "Search finded=" + finded);
                    // Nothing found, or only the current user himself
                    if (finded == null || finded.isEmpty() || finded.size() == 1 && finded.contains(ClientApplication.getInstance().getClientConnector().getUserInfo(false))) {
                        // The alert text comes from the searchNotFound key of the bundle given to
                        // initialize.
                        M1Project.showAlert(bundles.getString("searchNotFound"));
                        return;
                    }

                    olAccouns.addAll(finded);
                    // The rows are copied before runLater so the FX thread adds a fixed snapshot
                    // instead of reading olAccouns later.
                    final List<ContactInfo> rows = new ArrayList<>(olAccouns);
                    Platform.runLater(() -> fx_lvAccounts.getItems().addAll(rows));
                } catch (Exception e) {
                    // Any exception thrown during the search is logged and its message shown as an
                    // alert.
                    ClientApplication.errorToLog(e);
                    String mess = e.getMessage();
                    M1Project.showAlert(mess);
                }
            }
        }).start();
    }

    public ListView getListView() {
        return fx_lvAccounts;
    }

    /**
     * Latest search results; cleared at the start of each non-empty search.
     */
    private ObservableList<ContactInfo> olAccouns = FXCollections.observableArrayList();
    /**
     * Every cell the factory has created, in creation order.
     */
    private List<FindContactViewCell> accountsCells = new ArrayList<>();
}
