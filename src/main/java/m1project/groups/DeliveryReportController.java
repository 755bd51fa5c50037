/*
 * Drives a slide-in side panel that lists the recipients of one message with their delivery times.
 * initialize binds the list height to the panel, sets the back icon, installs
 * DeliveryReportViewCell as the cell factory and makes the end of the hide animation remove the
 * top pane from the chat list's fragment controller. It then starts a background thread that asks
 * the client connector for the message status and builds sorted DeliveryContactInfo entries. Those
 * entries reach the list through Platform.runLater. showPane and hidePane start the two width
 * transitions, each only while no transition is running.
 */
package m1project.groups;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.application.Platform;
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

import m1project.chat.ChatListViewController;
import m1project.connector.ClientApplication;
import m1project.utils.image.ImageCache;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class DeliveryReportController implements Initializable {

    /**
     * Full panel width; both transitions scale the panel's width and offset from this value.
     */
    private int               expandedWidth = ImageCache.startWidth;

    private ResourceBundle    bundles;

    private SessionInfo       sessionInfo;

    /**
     * Over 250 ms, shrinks the preferred width from expandedWidth to 0 while shifting the panel
     * left by the width it has lost; with a width of 300 and frac 0.5 the width is 150 and
     * translateX is -150, reaching -300 at the end.
     */
    final Animation hideSidebar = new Transition() {
                                    {
                                        setCycleDuration(Duration.millis(250));
                                    }

                                    protected void interpolate(double frac) {
                                        final double curWidth = expandedWidth
                                                * (1 - frac);
                                        fx_sbMainMenuPanel.setPrefWidth(curWidth);
                                        fx_sbMainMenuPanel
                                                .setTranslateX(-expandedWidth
                                                        + curWidth);
                                    }
                                };

    /**
     * Reverse of hideSidebar over 500 ms: at frac 0 the width is 0 and translateX is
     * -expandedWidth, and at frac 1 the width is full and translateX is 0.
     */
    final Animation showSidebar = new Transition() {
                                    {
                                        setCycleDuration(Duration.millis(500));
                                    }

                                    protected void interpolate(double frac) {
                                        final double curWidth = expandedWidth
                                                * frac;
                                        fx_sbMainMenuPanel.setPrefWidth(curWidth);
                                        fx_sbMainMenuPanel
                                                .setTranslateX(-expandedWidth
                                                        + curWidth);
                                    }
                                };

    private ChatListViewController     chatListViewController;

    private MessageInfo                      messageInfo;

    public DeliveryReportController(
            ChatListViewController chatListViewController_,
            SessionInfo sessionInfo_,
            MessageInfo messageInfo_)
    {
        chatListViewController = chatListViewController_;
        sessionInfo = sessionInfo_;
        messageInfo = messageInfo_;
    }

    public ResourceBundle getResources() {
        return chatListViewController.getResourceBundle();
    }

    /**
     * Guard on both statuses stops a show from starting in the middle of a hide, or the reverse.
     * Visibility is set before play so the growing panel is drawn from the first frame.
     */
    public void showPane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
                && hideSidebar.statusProperty().get() == Animation.Status.STOPPED)
        {
            if (!fx_sbMainMenuPanel.isVisible()) {
                fx_sbMainMenuPanel.setVisible(true);
                showSidebar.play();
            }
        }
    }

    /**
     * Visibility is not cleared here; the hide transition's finish handler, set in initialize,
     * removes the pane instead.
     */
    public void hidePane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
                && hideSidebar.statusProperty().get() == Animation.Status.STOPPED)
        {
            if (fx_sbMainMenuPanel.isVisible()) {
                hideSidebar.play();
            }
        }
    }

    /**
     * initList runs last, so the cell factory is already installed when items arrive.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.bundles = rb;

        // The list's preferred height follows the panel's preferred height.
        fx_lvMembers.prefHeightProperty().bind(
                fx_sbMainMenuPanel.prefHeightProperty());

        Image img = ClientApplication.getInstance().getImageCache()
                .getSvgImage("ic_arrow_back_white.svg");
        // A missing icon leaves whatever image the FXML gave the view.
        if (img != null) {
            fx_ivBack.setImage(img);
        }

        fx_ivBack.addEventHandler(MouseEvent.MOUSE_CLICKED,
                new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        hidePane();
                    }
                });

        fx_lvMembers
                .setCellFactory(new Callback<ListView<DeliveryContactInfo>, ListCell<DeliveryContactInfo>>() {
                    @Override
                    public ListCell<DeliveryContactInfo> call(
                            ListView<DeliveryContactInfo> listView) {

                        return new DeliveryReportViewCell(
                                DeliveryReportController.this);
                    }
                });

        // The report is discarded, not kept hidden: once the slide-out ends, the chat list's
        // fragment controller drops its last pane.
        hideSidebar.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event)
            {
                chatListViewController.getFragmentController().removeLastPane();
            }
        });
        showSidebar.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event)
            {
            }
        });

        initList();
    }

    /**
     * Removes the panel's last child; with no children, size() - 1 is -1 and the remove throws
     * IndexOutOfBoundsException.
     */
    public void removeLastPane()
    {
        fx_sbMainMenuPanel.getChildren().remove(
                fx_sbMainMenuPanel.getChildren().size() - 1);
    }


    @FXML
    private StackPane fx_sbMainMenuPanel;

    @FXML
    private ImageView fx_ivBack;

    @SuppressWarnings("unused")
    @FXML
    private StackPane fx_vbMessage;

    @FXML
    private ListView<DeliveryContactInfo> fx_lvMembers;

    /**
     * The status lookup and contact resolution run on a new thread, so they do not block the FX
     * thread; only the final list update goes back to it.
     */
    private void initList() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {

                    // Keys are cast to String contact ids and values to Long delivery times. A
                    // wrong type throws ClassCastException, and a null map throws
                    // NullPointerException; the catch below handles both.
                    Map map = ClientApplication.getInstance().getClientConnector().getMessageStatus(messageInfo.getId());
                    ClientApplication.toLog(toString(),
                                            "map=" + map);
                    List<DeliveryContactInfo> list = new ArrayList<DeliveryContactInfo>();
                    List<ContactInfo> reported = new ArrayList<ContactInfo>();
                    Set keys = map.keySet();
                    for( Iterator i = keys.iterator(); i.hasNext(); )
                    {
                        String key = (String)i.next();
                        ContactInfo contactInfo = ClientApplication.getInstance().getClientConnector().getContact(key);
                        // Status entries whose contact cannot be resolved are skipped, so they
                        // never reach the list.
                        if( contactInfo==null )
                        {
                            // TODO где-то что=та не так - нет получателя
                            continue;
                        }
                        list.add( new DeliveryContactInfo( contactInfo, ((Long)map.get(key)).longValue()));
                        reported.add(contactInfo);
                    }
                    // Parties absent from the status map are added with delivered 0; for a map {A:
                    // t} and parties A, B, the list holds A(t) and B(0).
                    for( ContactInfo contactInfo : sessionInfo.getParties() )
                    {
                        if( !reported.contains(contactInfo))
                            list.add( new DeliveryContactInfo( contactInfo, 0));
                    }
                    // Ascending order puts the 0 entries for unreported parties before any
                    // positive delivery times.
                    Collections.sort(list);
                    // Items are first collected in olMembers and then copied into the ListView, on
                    // the FX thread.
                    Platform.runLater(() -> {
                        olMembers.addAll( list );
                        fx_lvMembers.getItems().addAll(olMembers);
                    });
                } catch (Exception e) {
                    ClientApplication.errorToLog(e);
                    String mess = e.getMessage();
                    ClientApplication.getInstance().getM1Project().showAlert(mess);
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Cells bind their preferred width to this view's width.
     */
    public ListView getListView() {
        return fx_lvMembers;
    }

    private ObservableList<DeliveryContactInfo> olMembers = FXCollections.observableArrayList();

}
