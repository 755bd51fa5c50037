/*
 * Drives the main window: a left column with four lists (chat sessions, call history with a dial
 * pad, contacts, live TV channels) switched by toolbar icons, a content area fx_pbChatLayout that
 * holds a chat, profile, group or video view, and overlay panes stacked onto fx_MainPane. Client
 * events come in through public methods such as messageReceived, imageLoad, updateState and
 * updateDeliveryStatus. These update the list cells registered in the cell maps and lists, and the
 * single shared ChatListViewController. initialize must run before anything else, because it
 * creates the dial pad, chat and drawer controllers that the other methods dereference. The static
 * currentTab and isLiveTv fields publish the chosen tab and contacts sub-tab to other classes.
 */
package m1project.fragments;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import javafx.stage.Stage;
import javafx.util.Callback;

import m1project.M1Project;
import m1project.chat.ChatListViewController;
import m1project.chat.forwardmessage.FMContactsController;
import m1project.connector.ClientApplication;
import m1project.connector.listeners.ClientListener;
import m1project.groups.DeliveryReportController;
import m1project.groups.GroupController;
import m1project.login.AddEmailController;
import m1project.mainmenu.ActiveSessionsController;
import m1project.mainmenu.BalanceController;
import m1project.mainmenu.DraiwerMenuController;
import m1project.mainmenu.InviteFriendController;
import m1project.mainmenu.MyProfileController;
import m1project.mainmenu.SipEquipmentController;
import m1project.mainmenu.findcontact.AddContactProfileController;
import m1project.mainmenu.findcontact.ContactProfileController;
import m1project.mainmenu.findcontact.FindContactController;
import m1project.mainmenu.sipaccount.SipAccountController;
import m1project.utils.NewMessagesControl;
import m1project.utils.SendRequest;
import m1project.utils.image.ImageCache;
import m1project.video.VideoPaneController;

import smile.cti.client.CallHistory;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * One instance serves the main scene. m1Project is kept for scene switches and window width, and
 * bundles is handed to every FXML load and used for combo, title and menu texts.
 */
public class FragmentController {

    /**
     * Tab indices passed to setCurrentTab and stored in currentTab. CONTACTS_TAB and LIVETV_TAB
     * are public so other classes can compare currentTab against them.
     */
    private static final int SESSIONS_TAB = 0;
    private static final int NUMPAD_TAB = 1;
    public static final int CONTACTS_TAB = 2;
    public static final int LIVETV_TAB = 3;
    private ResourceBundle bundles;
    /**
     * Session cells are keyed by session id and contact cells by user id, filled by putSessionCell
     * and putContactCell. HashMap.put replaces an earlier cell for the same key, so a lookup
     * reaches the cell registered last.
     */
    Map<String, SessionsListViewCell> sessionsCells = new HashMap<>();
    Map<String, ContactsListViewCell> contactsCells = new HashMap<>();
    /**
     * The call-history and live TV cell factories append every cell they create. These rows have
     * no key map, so imageLoad scans these lists to find the row an image belongs to.
     */
    List<NumpadListViewCell> numpadCells = new ArrayList<>();
    List<ContactsListViewCell> liveTvCells = new ArrayList<>();
    /**
     * Created once in initialize from chat.fxml and reused for every chat. chatRootPane is its
     * root node and is moved into the content area each time a chat opens.
     */
    private ChatListViewController chatListViewController;
    private BorderPane chatRootPane;
    private DraiwerMenuController draiwerMenuController;
    private MyProfileController myProfileController;
    private FindContactController findContactController;
    private NumpadController numpadController;
    private BalanceController balanceController;
    private SipEquipmentController sipEquipmentController;
    private SipAccountController sipAccountController;
    private AddContactProfileController addContactProfileController;
    private VideoPaneController videoPaneController;
    /**
     * Set by setLoader, but initialize then overwrites it with the drawer menu loader, so after
     * initialize getLoader returns the drawer loader.
     */
    private FXMLLoader loader;
    private M1Project m1Project;

    
    /**
     * Stays -1 until initialize first calls setCurrentTab, then holds the last tab index set. It
     * is static, so every instance and other classes share one value.
     */
    public static int currentTab = -1;
    
    /**
     * True while the live TV sub-tab of the contacts tab is shown and false while the contact list
     * is shown; only setSelectedContactTab writes it.
     */
    public static boolean isLiveTv = false;
    /**
     * Raised by setNewRegistration and read and cleared by the next onMyProfileCall, which then
     * leaves the drawer menu open.
     */
    private boolean isNewRegitration = false;

    
    
    public FragmentController(M1Project m1Project, ResourceBundle bundles) {
        this.bundles = bundles;
        this.m1Project = m1Project;
    }
 
    public void setNewRegistration(){
        isNewRegitration = true;
    }
    
    public Stage getStage(){
        return M1Project.getStage();
    }
    
    public void setLoader(FXMLLoader loader) {
        this.loader = loader;
    }

    public ListView getSessionListView(){
        return fx_lvSessions;
    }
    
    public ResourceBundle getResource() {
        return bundles;
    }

    public FXMLLoader getLoader() {
        return loader;
    }

    /**
     * Routes a loaded image by the key the map holds, checked in this order: messageId goes to the
     * open chat, sessionId to that session's row, contactId to contact or channel rows, and callId
     * to call-history rows. Only the first key found is handled, so a map holding both messageId
     * and sessionId updates only the chat. A map with none of the keys does nothing.
     */
    public void imageLoad(Map data) {
        if (data.containsKey("messageId")) {
            chatListViewController.updateImage(data);
        } else if (data.containsKey("sessionId")) {
            String sessionId = (String) data.get("sessionId");
            SessionsListViewCell cell = sessionsCells.get(sessionId);
            if (cell != null)
                cell.updateAvatar((Image) data.get("image"));
        } else if (data.containsKey("contactId")) {
            String contactId = (String) data.get("contactId");
            // currentTab becomes LIVETV_TAB only through updateLiveTv(false). Picking the live TV
            // sub-tab leaves currentTab at CONTACTS_TAB, so in that case contact images take the
            // else branch and channel rows are not scanned.
            if (currentTab == LIVETV_TAB) {
                for (ContactsListViewCell cell : liveTvCells) {
                    ContactInfo contactInfo = cell.getContactInfo();
                    if (contactInfo != null && contactInfo.getUserId().equals(contactId)) {
                        cell.updateAvatar((Image) data.get("image"));
                    }
                }
            } else {
                ContactsListViewCell ccell = contactsCells.get(contactId);
                if (ccell != null)
                ccell.updateAvatar((Image) data.get("image"));
                // One-to-one sessions with this contact show the contact's picture. Their cells
                // get a session avatar recomputed by the image cache rather than the raw image
                // from the map. Group sessions with more than one party are skipped.
                for (Iterator<SessionsListViewCell> iterator = sessionsCells.values().iterator(); iterator.hasNext();) {
                    SessionsListViewCell cell = iterator.next();
                    SessionInfo sessionInfo = cell.getSessionInfo();
                    if (sessionInfo != null && sessionInfo.getParties().size() == 1 && contactId.equals(sessionInfo.getParties().get(0).getUserId())) {
                        Image image = ClientApplication.getInstance().getImageCache().getSessionAvatar(sessionInfo);
                        cell.updateAvatar(image);
                    }
                }
            }
        } else  if (data.containsKey("callId")) {
            String callId = (String) data.get("callId");
            for (NumpadListViewCell cell : numpadCells) {
                CallHistory callHistory = cell.getCallHistory();
                // Call-history rows are matched by the decimal string of CallHistory.hashCode().
                // For example, an entry whose hash is 12345 matches callId "12345". Every matching
                // row is updated, not just the first.
                if (callHistory != null && String.valueOf(callHistory.hashCode()).equals(callId)) {
                    cell.updateAvatar((Image) data.get("image"));
                }
            }
        } 

    }

    /**
     * Refreshes the presence shown for one contact on every one-to-one session cell whose single
     * party has this user id, and on the contact's own cell if one is registered.
     */
    public void updateState(ContactInfo contact) {
        String userId = contact.getUserId();
        for (Iterator<SessionsListViewCell> iterator = sessionsCells.values().iterator(); iterator.hasNext();) {
            SessionsListViewCell cell = iterator.next();
            SessionInfo sessionInfo = cell.getSessionInfo();
            if (sessionInfo != null && sessionInfo.getParties().size() == 1 && userId.equals(sessionInfo.getParties().get(0).getUserId())) {
                cell.setState();
            }
        }
        ContactsListViewCell ccell = contactsCells.get(contact.getUserId());
        if (ccell != null)
                 ccell.setState();
    }

    /**
     * Refreshes the session row's last message and its status. When the removed message belongs to
     * the chat that is open, it also drops a timed message from the chat's hidden set, redraws the
     * chat, and turns the typing indicator off if the removed message was a typing notice.
     */
    public void messageRemoved(Map data) {
        String sessionId = (String) data.get("sessionId");
    
        SessionInfo sessionInfo = chatListViewController.getSessionInfo();
        if (sessionId != null) {
            SessionsListViewCell cell = sessionsCells.get(sessionId);
            if (cell != null) {
                cell.setLastMessage();
                cell.setLastMessageStatus();
            }
        }
        if (sessionInfo != null && sessionId.equals(sessionInfo.getSessionId())) {
            String id = (String) data.get("id");
            MessageInfo messageInfo = sessionInfo.getMessage(id);
            // A positive lifetime marks a message that messageReceived registered with
            // addHidenMessage, so the matching removal keeps the chat's hidden set in step.
            if (messageInfo != null && messageInfo.getLifetime() > 0) {
                chatListViewController.removeHidenMessage(id);
            }
            chatListViewController.updateChatMessages(false);
            // data must carry an Integer under type, because unboxing a missing value throws a
            // NullPointerException.
            int type = (Integer) data.get("type");
            ClientApplication.toLog(getClass().getSimpleName(), "messageRemoved type=" + type);
            if (type == MessageInfo.TYPE_TYPING) {
                chatListViewController.typeMessage(false);
            }
        }
    }

    /**
     * Updates the session row and keeps the session list ordered. For the chat that is open and on
     * screen, it either shows the typing indicator or acknowledges and renders the new message.
     */
    public void messageReceived(Map data) throws Exception {
        String sessionId = (String) data.get("sessionId");
        ClientApplication.toLog(getClass().getSimpleName(), "messageReceived sessionId=" + sessionId);
        SessionInfo sessionInfo = chatListViewController.getSessionInfo();
        if (sessionId != null) {
            SessionsListViewCell cell = sessionsCells.get(sessionId);
            
            if (cell != null) {
                cell.setLastMessage();
                cell.setLastMessageStatus();

            } 
        }
        int type = (Integer) data.get("type");
        // Typing notices never reorder the list. Other messages re-sort it with SessionsComparator
        // unless they belong to the session already at index 0. For example, a message for the
        // third row triggers a sort, while one for the first row does not.
        if (fx_lvSessions.getItems() != null && !fx_lvSessions.getItems().isEmpty() && type != MessageInfo.TYPE_TYPING) {
            SessionInfo firstSession = fx_lvSessions.getItems().get(0);
            if (sessionId != null && !firstSession.getSessionId().equals(sessionId)) {
                fx_lvSessions.getItems().sort(new SessionsComparator());
            
            }
           
        }
        // The contains check means a session that the chat controller still holds but that is off
        // screen skips the chat updates below. This happens, for example, after a contact profile
        // has replaced the chat in the content area.
        if (sessionInfo != null && sessionId.equals(sessionInfo.getSessionId()) && fx_pbChatLayout.getChildren().contains(chatRootPane)) {
            int status = (Integer) data.get("status");
            if (type == MessageInfo.TYPE_TYPING) {
                chatListViewController.typeMessage(true);
            } else {
                // A message with STATUS_NEW gets a delivery report sent through SendRequest at
                // once. It also plays the notification tone unless the session's nodisturb
                // property is Boolean true; a missing property counts as sound on.
                if (status == MessageInfo.STATUS_NEW && type != MessageInfo.TYPE_TYPING) {
                    SendRequest.sendDeliveryReport(sessionInfo);
                    if (sessionInfo.getProperty("nodisturb") == null || (!(Boolean)sessionInfo.getProperty("nodisturb")))
                           ClientApplication.getInstance().singleTone();
                }

                String id = (String) data.get("id");

                MessageInfo messageInfo = sessionInfo.getMessage(id);
                // Messages with a positive lifetime are registered with the chat so that
                // messageRemoved can later drop them from its hidden set.
                if (messageInfo != null && messageInfo.getLifetime() > 0) {
                    chatListViewController.addHidenMessage(id);

                }
                chatListViewController.updateChatMessages(false);
            }
            
            // Focus returns to the input field after every incoming message or typing notice for
            // the chat on screen.
            chatListViewController.setEditFocus();
        }
       
    }

    /**
     * Acts only when a chat is open and its first party has this user id. The chat then reloads
     * its images, rebuilds its menu and shows the party's state.
     */
    public void updateSessuonStatus(String userId) throws Exception {
        if (chatListViewController==null || chatListViewController.getSessionInfo() == null) {
            return;
        }
        if (!userId.equals(chatListViewController.getSessionInfo().getParties().get(0).getUserId())) {
            return;
        }
        chatListViewController.reinitImages();
        chatListViewController.initMenu();
        chatListViewController.showState();
   
    }

    public void initUser() {
        if (draiwerMenuController != null) {
            draiwerMenuController.initUser();
        }
    }

    /**
     * Applies a delivery status change only to the session open in the chat. Changes for other
     * sessions do not touch their rows here.
     */
    public void updateDeliveryStatus(Map data) {
        if (chatListViewController == null) {
            return;
        }
        String sessionId = (String) data.get("sessionId");
        SessionInfo sessionInfo = chatListViewController.getSessionInfo();
        if (sessionInfo != null && sessionId.equals(sessionInfo.getSessionId())) {
            chatListViewController.updateDeliveryStatus(data);
            SessionsListViewCell cell = sessionsCells.get(sessionId);
            if (cell != null) {
                cell.setLastMessageStatus();
            }
        }
    }

    /**
     * Nodes injected from the main FXML. Overlay panes are appended to fx_MainPane,
     * fx_pbChatLayout is the content area, and fx_pLists gives the four lists their size.
     */
    @FXML
    private StackPane fx_MainPane;
    @FXML
    private Pane fx_DraiwerPane;
    @FXML
    private StackPane fx_pLists;
    @FXML
    private BorderPane fx_FragmentPane;
    @FXML
    private AnchorPane fx_pbChatLayout;
    @FXML
    private Separator fx_lvSeparator;

    @FXML
    private ImageView fx_ivSessions;
    @FXML
    private ImageView fx_ivNumpad;
    @FXML
    private StackPane fx_NumpadButton;
    @FXML
    private ImageView fx_ivContacts;
    @FXML
    private ImageView fx_ivMainMenu;
    @FXML
    private ImageView fx_ivSearch;
    @FXML
    private ImageView fx_ivPopupMenu;
    @FXML
    private Label fx_lbNewMessages;
    /**
     * fx_ComboView and fx_Title are replaced in initialize by controls built in code, and
     * setCurrentTab puts one of them into fx_spTitlePane.
     */
    @FXML
    private ComboBox fx_ComboView;
    @FXML
    private Label fx_Title;
    @FXML
    private StackPane fx_spTitlePane;
    @FXML
    private HBox fx_BottomPane;

    @FXML
    private ListView<SessionInfo> fx_lvSessions;
    /**
     * Backing lists for the four ListViews. Updates clear and refill these same objects rather
     * than replacing them.
     */
    private ObservableList<SessionInfo> olSessions = FXCollections.observableArrayList();

    @FXML
    private VBox fx_vbDialPad;
    @FXML
    private BorderPane fx_vbNumpad;
    @FXML
    private HBox fx_hbNewMessages;
    @FXML
    private ListView<CallHistory> fx_lvNumpad;
    private ObservableList<CallHistory> olNumpad = FXCollections.observableArrayList();

    @FXML
    private ListView<ContactInfo> fx_lvContacts;
    private ObservableList<ContactInfo> olContacts = FXCollections.observableArrayList();

    @FXML
    private ListView<ContactInfo> fx_lvLiveTv;
    private ObservableList<ContactInfo> olLiveTv = FXCollections.observableArrayList();

    @FXML
    private VBox fx_vbToolBar;
    @FXML
    private HBox fx_hbContactsTab;

    @FXML
    private Label fx_lbM1;
    @FXML
    private Pane fx_pM1;
    @FXML
    private Label fx_lbLiveTv;
    @FXML
    private Pane fx_pLiveTv;

    public void initialize() {

        fx_lbNewMessages.setVisible(false);
        // getSvgImage can return null, so each icon is set only when an image came back; otherwise
        // the image from the FXML stays.
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_menu_white.svg", false);
        if (img != null) {
            fx_ivMainMenu.setImage(img);
        }

        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_search_black.svg", false);
        if (img != null) {
            fx_ivSearch.setImage(img);
        }

        fx_ivSearch.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                onFindContactCall();

            }

        });


        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_more_white.svg", false);
        if (img != null) {
            fx_ivPopupMenu.setImage(img);
        }
        fx_ivMainMenu.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                try {
                    showDraiwerMenu();
                } catch (IOException ex) {
                    Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
                }

            }

        });

        // A fresh Label replaces the injected one. setCurrentTab places this instance in the title
        // pane for every tab except sessions.
        fx_Title = new Label();
        fx_Title.setPrefSize(150, 24);
        fx_Title.setStyle("-fx-text-fill: black;"
                + "-fx-font-family: \"Roboto\";"
                + "-fx-font-size: 16px;"
                + "-fx-line-height: 1.19;"
                + "-fx-font-weight: bold");

        fx_ComboView = new ComboBox();
        fx_ComboView.setPrefSize(150, 24);
        fx_ComboView.getItems().addAll(
                bundles.getString("main_menu_1"),
                bundles.getString("main_menu_2"),
                bundles.getString("main_menu_3"),
                bundles.getString("main_menu_4"));
        // Index 0 is selected before the listener is attached, so this first selection does not
        // run the listener. The explicit updateSessionList call below loads the first list
        // instead.
        fx_ComboView.getSelectionModel().select(0);
        // Maps the chosen entry's text back to a session category and reloads the list. Text that
        // matches none of the four entries keeps the previous category but still reloads.
        fx_ComboView.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {

            if (newValue.toString().equals(bundles.getString("main_menu_1"))) {
                M1Project.currentSetSession = M1Project.SET_SESSION_M1;
            } else if (newValue.toString().equals(bundles.getString("main_menu_2"))) {
                M1Project.currentSetSession = M1Project.SET_SESSION_BUSINESS;
            } else if (newValue.toString().equals(bundles.getString("main_menu_3"))) {
                M1Project.currentSetSession = M1Project.SET_SESSION_BONUSES;
            }else if (newValue.toString().equals(bundles.getString("main_menu_4"))) {
                M1Project.currentSetSession = M1Project.SET_SESSION_OTHER;
            }
             updateSessionList("");
        });

        updateSessionList("");

        // Each session row is a SessionsListViewCell given this controller, whose putSessionCell
        // fills the sessionsCells map.
        fx_lvSessions.setCellFactory(new Callback<ListView<SessionInfo>, ListCell<SessionInfo>>() {
            @Override
            public ListCell<SessionInfo> call(ListView<SessionInfo> listView) {
                return new SessionsListViewCell(FragmentController.this);
            }
        });

        // The sessions icon, the unread badge and the badge's box all switch to the sessions tab.
        // Consuming the event keeps it from reaching handlers on parent nodes.
        fx_ivSessions.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                System.out.println("SESSIONS_TAB");
                setCurrentTab(SESSIONS_TAB);
                event.consume();
            }
        });
        fx_lbNewMessages.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                System.out.println("SESSIONS_TAB");
                setCurrentTab(SESSIONS_TAB);
                event.consume();
            }
        });

        fx_hbNewMessages.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                System.out.println("SESSIONS_TAB");
                setCurrentTab(SESSIONS_TAB);
                event.consume();
            }
        });

        updateNumpadList();

        // The dial pad icon doubles as the call button. With an empty number it opens the dial pad
        // tab; otherwise it dials the typed number as an audio call and clears the field.
        fx_ivNumpad.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                System.out.println("NUMPAD_TAB");
                String number = numpadController.getNumber();
                if (number.isEmpty()) {
                    setCurrentTab(NUMPAD_TAB);
                } else {
                    ClientApplication.getInstance().makeCall(number, false);
                    numpadController.setNumber(null);
                }
                event.consume();
            }
        });

        // Cells are appended to numpadCells as they are created, so imageLoad can reach rows by
        // call id.
        fx_lvNumpad.setCellFactory(new Callback<ListView<CallHistory>, ListCell<CallHistory>>() {
            @Override
            public ListCell<CallHistory> call(ListView<CallHistory> listView) {
                NumpadListViewCell cell = new NumpadListViewCell(FragmentController.this);
                numpadCells.add(cell);
                return cell;
            }
        });

        // Clicking a call-history row copies that entry into the dial pad. A click with no
        // selected row passes null, the same value setCurrentTab uses to clear the number.
        fx_lvNumpad.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                System.out.println("CONTACTS_TAB");
                CallHistory callHistory = fx_lvNumpad.getSelectionModel().getSelectedItem();
                numpadController.setNumber(callHistory);
                event.consume();
            }
        });

        // The dial pad controller is built here and attached with setController before load, so it
        // exists even if numpad.fxml fails to load.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/numpad.fxml"));
        numpadController = new NumpadController(this);
        loader.setController(numpadController);
        loader.setResources(bundles);

        try {
            VBox root = loader.<VBox>load();
            // The dial pad follows the main pane's preferred width.
            root.prefWidthProperty().bind(fx_MainPane.prefWidthProperty());
            fx_vbDialPad.getChildren().add(root);
        } catch (IOException ex) {
            Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
        }

        // pLineTop and pLineBottom are looked up by fx:id in the namespace of numpad.fxml.
        Pane pLineTop = (Pane) loader.getNamespace().get("pLineTop");
        // Each width change appends a new horizontal Line at y 0 spanning the new width. For
        // example, a width of 320 gives a line from x 0 to x 320.
        pLineTop.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                final Line line = new Line();
                line.setStartX(0);
                line.setStartY(0);
                line.setEndX(newValue.doubleValue());
                line.setEndY(0);
                line.setStyle("-fx-stroke: #e4e5e6;-fx-background-color: derive(-fx-control-inner-background,-20%);");
                pLineTop.getChildren().add(line);
            }

        });
        // The bottom rule sits at half the pane's preferred height. For example, a preferred
        // height of 10 puts the line at y 5 across the full new width.
        Pane pLineBottom = (Pane) loader.getNamespace().get("pLineBottom");
        pLineBottom.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                final Line line = new Line();
                line.setStartX(0);
                line.setStartY(pLineBottom.prefHeightProperty().doubleValue() / 2);
                line.setEndX(newValue.doubleValue());
                line.setEndY(pLineBottom.prefHeightProperty().doubleValue() / 2);
                line.setStyle("-fx-stroke: #e4e5e6;-fx-background-color: derive(-fx-control-inner-background,-20%);");
                pLineBottom.getChildren().add(line);
            }

        });

        // Runs only after numpadController has been created above, because setCurrentTab calls
        // numpadController.setNumber(null).
        setCurrentTab(SESSIONS_TAB);
        // Contacts load synchronously on this thread, whereas the call history loads on a worker
        // thread.
        updateContacts();

        fx_lvContacts.setCellFactory(new Callback<ListView<ContactInfo>, ListCell<ContactInfo>>() {
            @Override
            public ListCell<ContactInfo> call(ListView<ContactInfo> listView) {
                return new ContactsListViewCell(FragmentController.this);
            }
        });

        fx_lvContacts.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ContactInfo>() {
            @Override
            public void changed(ObservableValue<? extends ContactInfo> observable, ContactInfo oldValue, ContactInfo newValue) {
                // Every selected contact opens its profile in the content area; an empty selection opens nothing.
                if (newValue != null) {
                    onContactProfileCall(newValue, false);
                }

            }
        });

        fx_ivContacts.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                System.out.println("CONTACTS_TAB");
                setCurrentTab(CONTACTS_TAB);
                event.consume();
            }
        });
        // Live TV rows reuse ContactsListViewCell, and each is kept in liveTvCells so imageLoad
        // can update channel avatars.
        fx_lvLiveTv.setCellFactory(new Callback<ListView<ContactInfo>, ListCell<ContactInfo>>() {
            @Override
            public ListCell<ContactInfo> call(ListView<ContactInfo> listView) {
                ContactsListViewCell cell = new ContactsListViewCell(FragmentController.this);
                liveTvCells.add(cell);
                return cell;
            }
        });

        // A click starts a video call to the selected channel only while no video pane is active,
        // which hideVideoPane resets. Any exception, including one from a click with no selection,
        // is swallowed.
        fx_lvLiveTv.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                try {
                    if (videoPaneController == null) {
                        ContactInfo newValue = fx_lvLiveTv.getSelectionModel().getSelectedItem();
                        ClientApplication.getInstance().getClientConnector().makeVideoCall(newValue);
                    }
                } catch (Exception e) {
                }
            }
        });

        // The two sub-tab labels switch the contacts tab between the contact list (mode 0) and the
        // live TV list (mode 1).
        fx_lbM1.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                System.out.println("CONTACTS_TAB");
                setSelectedContactTab(0);
                event.consume();
            }
        });

        fx_lbLiveTv.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                System.out.println("CONTACTS_TAB");
                setSelectedContactTab(1);
                event.consume();
            }
        });

        // A mouse click opens the selected session in the content area. Selection without a click,
        // such as select(0) in updateSessionList, opens nothing because no selection listener
        // exists here.
        fx_lvSessions.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                try {
                    ceateChatPane(fx_lvSessions.getSelectionModel().getSelectedItem());

                } catch (IOException ex) {
                    Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
                }
                event.consume();
            }
        });

        // All four lists bind their preferred size to fx_pLists, so they share one size whichever
        // is visible.
        fx_lvSessions.prefHeightProperty().bind(fx_pLists.prefHeightProperty());
        fx_lvSessions.prefWidthProperty().bind(fx_pLists.prefWidthProperty());
        fx_lvContacts.prefHeightProperty().bind(fx_pLists.prefHeightProperty());
        fx_lvContacts.prefWidthProperty().bind(fx_pLists.prefWidthProperty());
        fx_lvNumpad.prefHeightProperty().bind(fx_pLists.prefHeightProperty());
        fx_lvNumpad.prefWidthProperty().bind(fx_pLists.prefWidthProperty());
        fx_lvLiveTv.prefHeightProperty().bind(fx_pLists.prefHeightProperty());
        fx_lvLiveTv.prefWidthProperty().bind(fx_pLists.prefWidthProperty());

        fx_FragmentPane.prefHeightProperty().bind(fx_MainPane.prefHeightProperty());

        // Unlike the other loaders here, this one gets no setController; the chat controller is
        // read back from the loader after load and given this controller through set.
        if (chatListViewController == null) {
            FXMLLoader chatloader = new FXMLLoader(getClass().getResource("/resources/fxml/chat/chat.fxml"));
            chatloader.setResources(bundles);
            try {
                chatRootPane = chatloader.load();

            } catch (IOException ex) {
                Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
            }

            chatListViewController = chatloader.<ChatListViewController>getController();
            chatListViewController.set(this);

        }

        // The drawer menu is loaded once, hidden, and stacked on fx_MainPane, and showDraiwerMenu
        // later reveals it through its controller. This also assigns the shared loader field.
        if (draiwerMenuController == null) {
            loader = new FXMLLoader(M1Project.getMainClazz().getResource("/resources/fxml/draiwer_menu.fxml"));

            draiwerMenuController = new DraiwerMenuController(this);
            loader.setController(draiwerMenuController);
            loader.setResources(bundles);
            try {
                StackPane rootDriwer = loader.<StackPane>load();
                rootDriwer.setVisible(false);
                rootDriwer.prefHeightProperty().bind(fx_MainPane.prefHeightProperty());
                fx_MainPane.getChildren().add(rootDriwer);

            } catch (IOException ex) {
                Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
        // Popup menu: create a new group, or exit the application
        
        final ContextMenu contextMenu = new ContextMenu();
        

        MenuItem menuItem = new MenuItem(getResource().getString("main_menu_action1"));
        menuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                  onNewGroupCreate();
            }
        });
        contextMenu.getItems().addAll(menuItem);
        
        
        // The second entry calls the connector's onExit(true) and then ends the JVM with
        // System.exit(0).
        menuItem = new MenuItem(getResource().getString("init_error_no"));
        menuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ClientApplication.getInstance().getClientConnector().onExit(true);
                System.exit(0);
            }
        });
        contextMenu.getItems().addAll(menuItem);
        
        // The popup opens at the click's screen coordinates.
        fx_ivPopupMenu.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                   contextMenu.show(fx_ivPopupMenu, event.getScreenX(), event.getScreenY());
                event.consume();
            }
        });
        
    }


    /**
     * Registers a session row under its session id. The cell must already hold a SessionInfo,
     * because getSessionInfo() is dereferenced here.
     */
    public void putSessionCell(SessionsListViewCell cell) {
        sessionsCells.put(cell.getSessionInfo().getSessionId(), cell);
    }

    /**
     * Registers a contact row under its user id. The cell must already hold a ContactInfo, because
     * getContactInfo() is dereferenced.
     */
    public void putContactCell(ContactsListViewCell cell) {
        contactsCells.put(cell.getContactInfo().getUserId(), cell);
    }

    /**
     * true paints the dial button green with the answer icon. false paints it white with the dial
     * pad icon, black when the dial pad tab is current and grey otherwise.
     */
    public void setNumpadButton(boolean mode) {

        if (mode) {
            final Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_call_answer_big.svg");

            fx_NumpadButton.setStyle("-fx-background-color: green");
            fx_ivNumpad.setStyle("-fx-background-color: green");
            fx_ivNumpad.setImage(img);
        } else {
            final Image img = ClientApplication.getInstance().getImageCache().getSvgImage(currentTab == NUMPAD_TAB ? "ic_dialpad_black.svg" : "ic_dialpad_grey.svg");
            fx_NumpadButton.setStyle("-fx-background-color: white");
            fx_ivNumpad.setStyle("-fx-background-color: white");
            fx_ivNumpad.setImage(img);
        }
    }

    /**
     * select(int) takes an index, so this picks the combo entry at the position equal to
     * SET_SESSION_BONUSES. The combo listener then sets M1Project.currentSetSession from that
     * entry's text and reloads the list.
     */
    public void setEventMode() {
        fx_ComboView.getSelectionModel().select(M1Project.SET_SESSION_BONUSES);
        
    }

    /**
     * Same as setEventMode but with the index SET_SESSION_BUSINESS, again resolved through the
     * combo listener.
     */
    public void setBotMode() {
        fx_ComboView.getSelectionModel().select(M1Project.SET_SESSION_BUSINESS);
    
    }

    public void setWaklieTalkieBackground(LineInfo lineInfo,int mode) {
        chatListViewController.setWalkieTokieBackgraund(lineInfo, mode);
    }

    /**
     * Redraws the open chat with argument true once that session's messages have loaded; notices
     * for other sessions are ignored.
     */
    public void setMessagesLoaded(String sessionId) {
        ClientApplication.toLog(getClass().getSimpleName(), "sessionId=" + sessionId + " chatListViewController.getSessionInfo()=" + chatListViewController.getSessionInfo());
        if (sessionId != null && chatListViewController.getSessionInfo() != null && sessionId.equals(chatListViewController.getSessionInfo().getSessionId())) {
            chatListViewController.updateChatMessages(true);
        }
    }

    /**
     * Fetches the sessions matching prefix, sorts them with SessionsComparator, keeps those that
     * belong to the current category, and swaps them into the session list. It changes
     * fx_lvSessions directly, so it belongs on the JavaFX application thread. Without a connector
     * it returns without touching the list.
     */
    public void updateSessionList(String prefix) {

        if (ClientApplication.getInstance().getClientConnector() == null) {
            return;
        }

        // The prefixes "checkNewMessages" and "selected" act as flags, not as filters
        boolean isCheckNewMessages = false;
        boolean isSelected = false;
        if ("checkNewMessages".equals(prefix)) {
            isCheckNewMessages = true;
            prefix = "";

        } else if ("selected".equals(prefix)) {
            isSelected = true;
            prefix = "";

        }
        List<SessionInfo> items = new ArrayList<>();


        // If the connector's prefix search throws, every cached session is scanned instead,
        // keeping those whose toString() starts with prefix. An empty prefix keeps all of them.
        try {
            items.addAll(ClientApplication.getInstance().getClientConnector().getSessions(prefix));
            
        } catch (Exception ex) {
            Iterator<SessionInfo> iterator = ClientApplication.getInstance().getClientConnector().getSessionInfos();
            List<SessionInfo> sessionInfos = new ArrayList<>();
            while (iterator.hasNext()) {
                SessionInfo sessionInfo = iterator.next();
                if (!prefix.isEmpty() && !sessionInfo.toString().startsWith(prefix)) {
                    continue;
                }
                sessionInfos.add(sessionInfo);
            }
            items.addAll(sessionInfos);
                    
        }

        if (items == null) {
            return;
        }

        Collections.sort(items, new SessionsComparator());

        ClientApplication.toLog(this.getClass().getSimpleName(), "----------- Sessions Update doInBackground ----------items=" + items.size() + "------- ");
        ClientApplication.toLog(this.getClass().getSimpleName(), "M1Project.currentSetSession=" + M1Project.currentSetSession);
        List<SessionInfo> ses = new ArrayList<>();
        // Sessions without parties or messages are dropped. A session with an empty message list
        // stays only when its status is 3, 2, 0, 6 or -1. For example, an empty session with
        // status 5 is skipped, while one with status 2 is kept.
        for (int i = 0; i < items.size(); i++) {
            SessionInfo sessionInfo = items.get(i);
            if (sessionInfo.getParties() == null || sessionInfo.getMessages() == null || (sessionInfo.getMessages().isEmpty() && sessionInfo.getStatus() != 3 && sessionInfo.getStatus() != 2 && sessionInfo.getStatus() != 0 && sessionInfo.getStatus() != 6 && sessionInfo.getStatus() != -1)) {
                continue;
            }

            if (sessionInfo.getStatus()==-1) 
                System.err.println("sessionInfo = "+sessionInfo+" id="+sessionInfo.getSessionId());
             
            // Business sessions are those whose first party's username starts with "@"
            if (M1Project.currentSetSession == M1Project.SET_SESSION_BUSINESS && !sessionInfo.getParties().isEmpty() && sessionInfo.getParties().get(0).getUsername().startsWith("@")) {
                ses.add(sessionInfo);
            } else if (sessionInfo.getParties().isEmpty() || !sessionInfo.getParties().isEmpty() && !sessionInfo.getParties().get(0).getUsername().startsWith("@")) {
                if (M1Project.currentSetSession == M1Project.SET_SESSION_BONUSES && sessionInfo.getStatus() == SessionInfo.STATUS_EVENTS) {
                    ses.add(sessionInfo);
                } else if (M1Project.currentSetSession == M1Project.SET_SESSION_M1) {
                    ses.add(sessionInfo);
                } else if (M1Project.currentSetSession == M1Project.SET_SESSION_OTHER && ClientApplication.getInstance().ifExternalSession(sessionInfo)) {
                    ses.add(sessionInfo);
                }
            }
        }

        // The items are detached while olSessions is refilled and then reattached, so the ListView
        // picks up the new contents in one step.
        olSessions.clear();
        fx_lvSessions.setItems(null);
        olSessions.addAll(ses);
        fx_lvSessions.setItems(olSessions);
       // The "checkNewMessages" flag recounts unread messages after the list is rebuilt. The
       // "selected" flag highlights the first row but opens no chat, since chats open only from
       // the mouse-click handler.
       if (isCheckNewMessages) {
            NewMessagesControl.checkNewMessages();
        }
        if (isSelected) {
            
            fx_lvSessions.getSelectionModel().select(0);

        }

    }

    /**
     * Loads the call history on a new worker thread and sorts it by last timestamp, newest first.
     * It then replaces the list contents on the FX thread through Platform.runLater. Each call
     * starts its own thread, and without a connector the thread ends at once.
     */
    public void updateNumpadList() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ClientApplication.getInstance().getClientConnector() == null) {
                    return;
                }
                List<CallHistory> items = ClientApplication.getInstance().getClientConnector().getCallsHistory();
                try {
                    Collections.sort(items, new Comparator<CallHistory>() {
                        @Override
                        public int compare(CallHistory lhs, CallHistory rhs) {
                            // Descending order: with timestamps 100 and 200, the entry with 200
                            // comes first.
                            return lhs.getLastTimestamp() < rhs.getLastTimestamp() ? 1 : -1;
                        }
                    });
                } catch (Exception ex) {
                    ClientApplication.errorToLog(ex);
                }
                if (items == null) {
                    return;
                }
                ClientApplication.toLog(getClass().getSimpleName(), "----------- Numpad Update doInBackground ----------"+"items=" + items.size() + "------- ");

                // Changes to ListView items belong on the FX thread, so the sorted list is handed
                // over here rather than applied on the worker thread.
                Platform.runLater(() -> {
                    olNumpad.clear();
                    olNumpad.addAll(items);
                    fx_lvNumpad.setItems(null);
                    fx_lvNumpad.setItems(olNumpad);
                });

            }
        });
        th.start();
    }

    /**
     * Keeps contacts that have both a name and a user id and a status other than STATUS_NONE, and
     * shows them in the contact list. The log line counts all fetched contacts, not only those
     * kept. An exception prints its trace and skips the remaining steps.
     */
    public void updateContacts() {
        List<ContactInfo> cnts = new ArrayList<>();
        try {
            List<ContactInfo> contacts = ClientApplication.getInstance().getContacts();

            for (int i = 0; i < contacts.size(); i++) {
                ContactInfo contactInfo = contacts.get(i);
                if (contactInfo.getName() == null || contactInfo.getUserId() == null || contactInfo.getStatus() == ContactInfo.STATUS_NONE) {
                    continue;
                }
                cnts.add(contactInfo);
            }
            ClientApplication.toLog(this.getClass().getSimpleName(), "----------- Contacts Update doInBackground ----------contacts=" + contacts.size() + "------- ");

            olContacts.clear();
            olContacts.addAll(cnts);
            fx_lvContacts.setItems(null);
            fx_lvContacts.setItems(olContacts);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets the window for logout. It closes the chat, blanks the stored login and password on
     * the connector, empties the session, contact and call lists together with their cell
     * registries, zeroes and hides the badge, and returns to the sessions tab. An exception is
     * logged and stops the remaining steps.
     */
    public void clear() {

        try {
            chatListViewController.onExit();
            closeChatPane();
            ClientApplication.getInstance().getClientConnector().setProperty("login", "");
            ClientApplication.getInstance().getClientConnector().setProperty("password", new char[0]);
            olContacts.clear();
            fx_lvContacts.setItems(null);
            contactsCells.clear();
            olSessions.clear();
            fx_lvSessions.setItems(null);
            sessionsCells.clear();
            olNumpad.clear();
            fx_lvNumpad.setItems(null);
            numpadCells.clear();
            NewMessagesControl.clear();
            fx_lbNewMessages.setText(String.valueOf(0));
            fx_lbNewMessages.setVisible(false);
            setCurrentTab(SESSIONS_TAB);

        } catch (Exception ex) {
            Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Switches to the login scene through M1Project with argument true. A failure is logged, and
     * the current scene stays.
     */
    public void changeUser() {

        try {
            m1Project.gotoLoginScene(true);
        } catch (Exception ex) {
            Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * mode false also switches to the live TV tab. mode true only reloads, as when the live TV
     * sub-tab is picked. The list is emptied at once; the channels load on a background thread
     * and replace its contents on the FX thread.
     */
    public void updateLiveTv (boolean mode) {
        if (!mode)
           setCurrentTab(LIVETV_TAB);
        
        olLiveTv.clear();
        fx_lvLiveTv.setItems(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                
                List<ContactInfo> finded = null;
                try {
                    // Runs on the worker thread. A null or empty result shows the livetv_lable6
                    // alert and leaves the list empty, since it was cleared before the thread
                    // started.
                    finded = ClientApplication.getInstance().getClientConnector().getChannels(0, 100);
                    ClientApplication.toLog(toString(), "Search finded=" + finded);

                    if (finded==null || finded.isEmpty()) {
                        M1Project.showAlert("%livetv_lable6");
                    
                    } else {
                        final List<ContactInfo> channels = finded;
                        // The fetched channels replace the list contents on the FX thread, and the
                        // items are reattached because they were set to null above.
                        Platform.runLater(() -> {
                            olLiveTv.setAll(channels);
                            fx_lvLiveTv.setItems(olLiveTv);
                        });
                    }

                } catch (Exception e) {
                    ClientApplication.errorToLog(e);
                    String mess = e.getMessage();
                    // Connection loss is recognised by the exception message text. In that case
                    // the client listener is moved to OFFLINE unless it is already there. Any
                    // other error shows the same alert as an empty result.
                    if ("NotConnected".equals(mess) || "socket closed".equals(mess)) {
                        try {
                            M1Project.showAlert("%Not Connected");
                            if (ClientListener.currentState != ClientConnector.OFFLINE)
                               ClientApplication.getInstance().getClientListener().stateChanged(ClientConnector.OFFLINE);

                        } catch (Exception e1) {
                        }
                    } else {
                    M1Project.showAlert("%livetv_lable6");
                    }
                    
                    
                }
            }
        }).start();
    }
    
    /**
     * Records the tab and shows its list. It sets the three tab icons, black for the chosen tab
     * and grey for the others, sets the title, and clears the dial pad number.
     */
    private void setCurrentTab(int mode) {
        currentTab = mode;

        // The contacts sub-tab row sits at index 1 of fx_vbToolBar only on the contacts tab;
        // otherwise the toolbar holds two children. For example, going from sessions to contacts
        // inserts it (two children become three), and going back removes index 1 (three become
        // two).
        if (mode != LIVETV_TAB && mode != SESSIONS_TAB && mode != NUMPAD_TAB) {
            if (fx_vbToolBar.getChildren().size() < 3) {
                fx_vbToolBar.getChildren().add(1, fx_hbContactsTab);

            }
        } else {
            if (fx_vbToolBar.getChildren().size() == 3) {
                fx_vbToolBar.getChildren().remove(1);
            }

        }
        switch (mode) {

            case SESSIONS_TAB:
                Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_query_builder_black.svg");
                if (img != null) {
                    fx_ivSessions.setImage(img);
                }
                img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_dialpad_grey.svg");
                if (img != null) {
                    fx_ivNumpad.setImage(img);
                }
                img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_contacts_all_grey.svg");
                if (img != null) {
                    fx_ivContacts.setImage(img);
                }
                // Hidden lists keep setManaged(true), so they still take part in layout while
                // invisible.
                fx_lvLiveTv.setVisible(false);
                fx_lvLiveTv.setManaged(true);
                fx_lvSessions.setVisible(true);
                fx_lvSessions.setManaged(true);
                fx_vbNumpad.setVisible(false);
                fx_vbNumpad.setManaged(true);
                fx_lvContacts.setVisible(false);
                fx_lvContacts.setManaged(true);
                if (!fx_ComboView.isVisible()) {
                    fx_ComboView.setVisible(true);
                }
                break;
            case NUMPAD_TAB:
                img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_query_builder_grey.svg");
                if (img != null) {
                    fx_ivSessions.setImage(img);
                }
                img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_dialpad_black.svg");
                if (img != null) {
                    fx_ivNumpad.setImage(img);
                }
                img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_contacts_all_grey.svg");
                if (img != null) {
                    fx_ivContacts.setImage(img);
                }
                fx_lvLiveTv.setVisible(false);
                fx_lvLiveTv.setManaged(true);
                fx_lvSessions.setVisible(false);
                fx_lvSessions.setManaged(true);
                fx_vbNumpad.setVisible(true);
                fx_vbNumpad.setManaged(true);
                fx_lvContacts.setVisible(false);
                fx_lvContacts.setManaged(true);
                if (fx_ComboView.isVisible()) {
                    fx_ComboView.setVisible(false);
                }
                break;
            // default covers CONTACTS_TAB and any other value. The contact list itself is made
            // visible by setSelectedContactTab(0), which also resets the sub-tab to contacts each
            // time this tab is entered.
            default:
                img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_query_builder_grey.svg");
                if (img != null) {
                    fx_ivSessions.setImage(img);
                }
                img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_dialpad_grey.svg");
                if (img != null) {
                    fx_ivNumpad.setImage(img);
                }
                img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_contacts_all_black.svg");
                if (img != null) {
                    fx_ivContacts.setImage(img);
                }
                fx_lvLiveTv.setVisible(false);
                fx_lvLiveTv.setManaged(true);
                fx_lvSessions.setVisible(false);
                fx_lvSessions.setManaged(true);
                fx_vbNumpad.setVisible(false);
                fx_vbNumpad.setManaged(true);

                setSelectedContactTab(0);

                if (fx_ComboView.isVisible()) {
                    fx_ComboView.setVisible(false);
                }
                break;
            // Reached through updateLiveTv(false): only the channel list is shown, and the
            // category combo is made visible.
            case LIVETV_TAB:
                img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_query_builder_grey.svg");
                if (img != null) {
                    fx_ivSessions.setImage(img);
                }
                img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_dialpad_grey.svg");
                if (img != null) {
                    fx_ivNumpad.setImage(img);
                }
                img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_contacts_all_grey.svg");
                if (img != null) {
                    fx_ivContacts.setImage(img);
                }
                fx_lvLiveTv.setVisible(true);
                fx_lvLiveTv.setManaged(true);
                fx_lvSessions.setVisible(false);
                fx_lvSessions.setManaged(true);
                fx_vbNumpad.setVisible(false);
                fx_vbNumpad.setManaged(true);
                fx_lvContacts.setVisible(false);
                fx_lvContacts.setManaged(true);
                if (!fx_ComboView.isVisible()) {
                    fx_ComboView.setVisible(true);
                }
                break;
        }
        // The title slot is emptied and refilled on every call: the category combo on the sessions
        // tab and the text label on every other tab.
        fx_spTitlePane.getChildren().clear();
        if (currentTab == SESSIONS_TAB) {
            fx_spTitlePane.getChildren().add(fx_ComboView);
        } else {
            if (currentTab == NUMPAD_TAB) {
                fx_Title.setText(getResource().getString("main_title1"));

            } else if (currentTab == CONTACTS_TAB) {
                fx_Title.setText(getResource().getString("main_title2"));
            } else {
                fx_Title.setText(getResource().getString("toolbar_livetv"));
                fx_ivPopupMenu.setVisible(false);
                fx_ivSearch.setVisible(false);
            }
            fx_spTitlePane.getChildren().add(fx_Title);
            
        }
        // The popup and search icons show on every tab except live TV.
        fx_ivPopupMenu.setVisible(currentTab!=LIVETV_TAB);
        fx_ivSearch.setVisible(currentTab!=LIVETV_TAB);
        // Every tab switch empties the number typed into the dial pad.
        numpadController.setNumber(null);

    }

    /**
     * Highlights one sub-tab label with an orange marker pane, greys the other, and shows the
     * matching list. Mode 0 shows contacts, and mode 1 shows live TV and reloads the channels
     * without changing currentTab. Any other value changes nothing.
     */
    public void setSelectedContactTab(int mode) {
        switch (mode) {
            case 0:
                fx_lbM1.setStyle("-fx-text-fill: #272a31; "
                        + "-fx-font-family: \"Roboto-Medium\"; "
                        + "-fx-font-size: 14px; "
                        + "-fx-line-height: 1.19; ");
                fx_pM1.setStyle("-fx-background-color:#ff8100;");
                fx_lbLiveTv.setStyle("-fx-text-fill: derive(-fx-control-inner-background,-20%); "
                        + "-fx-font-family: \"Roboto-Medium\"; "
                        + "-fx-font-size: 14px; "
                        + "-fx-line-height: 1.19; ");
                fx_pLiveTv.setStyle("-fx-background-color:white;");

                fx_lvContacts.setVisible(true);
                fx_lvContacts.setManaged(true);
                fx_lvLiveTv.setVisible(false);
                fx_lvLiveTv.setManaged(true);
                isLiveTv = false;
                break;
            case 1:

                fx_lbLiveTv.setStyle("-fx-text-fill: #272a31; "
                        + "-fx-font-family: \"Roboto-Medium\"; "
                        + "-fx-font-size: 14px; "
                        + "-fx-line-height: 1.19; ");
                fx_pLiveTv.setStyle("-fx-background-color:#ff8100;");
                fx_lbM1.setStyle("-fx-text-fill: derive(-fx-control-inner-background,-20%); "
                        + "-fx-font-family: \"Roboto-Medium\"; "
                        + "-fx-font-size: 14px; "
                        + "-fx-line-height: 1.19; ");
                fx_pM1.setStyle("-fx-background-color:white;");

                fx_lvContacts.setVisible(false);
                fx_lvContacts.setManaged(true);
                // updateLiveTv(true) empties and refetches the channel list each time this sub-tab
                // is picked.
                updateLiveTv(true);
                fx_lvLiveTv.setVisible(true);
                fx_lvLiveTv.setManaged(true);
                isLiveTv = true;
                break;
        }
    }

    /**
     * The badge shows the sum of direct, group and external unread counts; for example, 2 + 1 + 0
     * shows 3, and a sum of 0 hides it. All three keys must hold Integers, because unboxing a
     * missing value throws.
     */
    public void newMessages(Map data) {
        int count = (Integer) data.get(NewMessagesControl.SESSION_NEW_MESSAGES);
        int groupcount = (Integer) data.get(NewMessagesControl.GROUP_NEW_MESSAGES);
        int externalcount = (Integer) data.get(NewMessagesControl.EXTERNAL_NEW_MESSAGES);
        if (fx_lbNewMessages != null) {
            if ((count + externalcount + groupcount) > 0) {
                fx_lbNewMessages.setText(String.valueOf(count + externalcount + groupcount));
                fx_lbNewMessages.setVisible(true);
            } else {

                fx_lbNewMessages.setVisible(false);
            }

            // Each session row then refreshes its own count. An exception in one cell is dropped
            // so the remaining cells still update.
            for (Iterator<SessionsListViewCell> iterator = sessionsCells.values().iterator(); iterator.hasNext();) {
                SessionsListViewCell cell = iterator.next();
                try {
                    cell.setNewCount();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Overlays are appended to fx_MainPane's children, so the last child is the topmost one. This
     * removes it, and throws if the pane has no children.
     */
    public void removeLastPane() {
        fx_MainPane.getChildren().remove(fx_MainPane.getChildren().size() - 1);
    }
    
    public void clearChatPane() {
        fx_pbChatLayout.getChildren().clear();
    }

    /**
     * Removes the child just under the topmost one; for example, with four children index 2 is
     * removed. The pane needs at least two children.
     */
    public void removePaneBelowLast() {
        fx_MainPane.getChildren().remove(fx_MainPane.getChildren().size() - 2);
    }

    /**
     * The overlay methods below share a pattern: load the FXML with a fresh controller, add the
     * hidden root to fx_MainPane with its height bound, then let the controller's showPane present
     * it. This one also empties the content area and hides the drawer menu, except right after a
     * new registration.
     */
    public void onMyProfileCall() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/profiles/myprofiles.fxml"));
        myProfileController = new MyProfileController(this);
        loader.setController(myProfileController);
        loader.setResources(bundles);
        try {
            StackPane root = loader.<StackPane>load();
            root.setVisible(false);
            root.prefHeightProperty().bind(fx_MainPane.prefHeightProperty());
            fx_MainPane.getChildren().add(root);
            fx_pbChatLayout.getChildren().clear();
            myProfileController.showPane();
            if (!isNewRegitration) {
                draiwerMenuController.hidePane();
            }
            // The flag is cleared whatever its value, so only the first profile opening after
            // registration leaves the drawer open.
            isNewRegitration = false;
        } catch (IOException ex) {
            Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Overlay for confirming an email address. The controller receives the new address, the old
     * one and the edit flag, and the drawer is left as it is.
     */
    public void onEmailConfurmCall(String email, String oldemail, boolean isEdit) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/login/addemail.fxml"));
        AddEmailController addemailController = new AddEmailController(this, email, oldemail, isEdit);
        loader.setController(addemailController);
        loader.setResources(bundles);
        try {
            BorderPane root = loader.<BorderPane>load();
            root.setVisible(false);
            root.prefHeightProperty().bind(fx_MainPane.prefHeightProperty());
            fx_MainPane.getChildren().add(root);
            addemailController.showPane();
        } catch (IOException ex) {
            Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opened by the search icon. After the pane is shown, the drawer menu is hidden.
     */
    public void onFindContactCall() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/findcontact.fxml"));
        findContactController = new FindContactController(this);
        loader.setController(findContactController);
        loader.setResources(bundles);
        try {
            StackPane root = loader.<StackPane>load();
            root.setVisible(false);
            root.prefHeightProperty().bind(fx_MainPane.prefHeightProperty());
            fx_MainPane.getChildren().add(root);
            findContactController.showPane();
            draiwerMenuController.hidePane();
        } catch (IOException ex) {
            Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Balance overlay following the same pattern, with a BorderPane root; the drawer is hidden
     * afterwards.
     */
    public void onBalanceCall() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/balance.fxml"));
        balanceController = new BalanceController(this);
        loader.setController(balanceController);
        loader.setResources(bundles);
        try {
            BorderPane root = loader.<BorderPane>load();
            root.setVisible(false);
            root.prefHeightProperty().bind(fx_MainPane.prefHeightProperty());
            fx_MainPane.getChildren().add(root);
            balanceController.showPane();
            draiwerMenuController.hidePane();
        } catch (IOException ex) {
            Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * SIP account overlay following the same pattern; the drawer is hidden afterwards.
     */
    public void onSipAccountCall() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/sipaccount.fxml"));
        sipAccountController = new SipAccountController(this);
        loader.setController(sipAccountController);
        loader.setResources(bundles);
        try {
            StackPane root = loader.<StackPane>load();
            root.setVisible(false);
            root.prefHeightProperty().bind(fx_MainPane.prefHeightProperty());
            fx_MainPane.getChildren().add(root);
            sipAccountController.showPane();
            draiwerMenuController.hidePane();
        } catch (IOException ex) {
            Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * SIP equipment overlay with a BorderPane root; the drawer is hidden afterwards.
     */
    public void onSipEquipmentCall() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/sipequipment.fxml"));
        sipEquipmentController = new SipEquipmentController(this);
        loader.setController(sipEquipmentController);
        loader.setResources(bundles);
        try {
            BorderPane root = loader.<BorderPane>load();
            root.setVisible(false);
            root.prefHeightProperty().bind(fx_MainPane.prefHeightProperty());
            fx_MainPane.getChildren().add(root);
            sipEquipmentController.showPane();
            draiwerMenuController.hidePane();
        } catch (IOException ex) {
            Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Overlay for choosing contacts to forward messageInfo to. Its controller is created per call,
     * and the drawer is not touched.
     */
    public void getForwardMessage(MessageInfo messageInfo) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/getcontacts/addcontacts.fxml"));
        FMContactsController fmContactsController = new FMContactsController(this, messageInfo);
        loader.setController(fmContactsController);
        loader.setResources(getResource());
        try {
            StackPane root = loader.<StackPane>load();
            root.setVisible(false);
            root.prefHeightProperty().bind(fx_MainPane.prefHeightProperty());
            fx_MainPane.getChildren().add(root);
            fmContactsController.showPane();
        } catch (IOException ex) {
            Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loads the add-contact overlay without calling showPane. setContactInfo runs after load, so
     * the controller's injected fields already exist when it receives the contact.
     */
    public void onAddContactCall(ContactInfo contactInfo) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/profiles/addcontactprofiles.fxml"));
        addContactProfileController = new AddContactProfileController(this);
        loader.setController(addContactProfileController);
        loader.setResources(bundles);
        try {
            StackPane root = loader.<StackPane>load();
            root.setVisible(false);
            root.prefHeightProperty().bind(fx_MainPane.prefHeightProperty());
            fx_MainPane.getChildren().add(root);
            addContactProfileController.setContactInfo(contactInfo);

        } catch (IOException ex) {
            Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Unlike the overlays, the profile replaces whatever the content area held, such as an open
     * chat, and sizes itself to the content area. isAddContact is passed through to the controller
     * unchanged.
     */
    public void onContactProfileCall(ContactInfo contactInfo, boolean isAddContact) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/profiles/contactprofile.fxml"));
        ContactProfileController contactProfileController = new ContactProfileController(this, contactInfo, isAddContact);
        loader.setController(contactProfileController);
        loader.setResources(bundles);
        try {
            StackPane root = loader.<StackPane>load();
            root.prefHeightProperty().bind(fx_MainPane.prefHeightProperty());
            root.prefWidthProperty().bind(fx_pbChatLayout.prefWidthProperty());
            fx_pbChatLayout.getChildren().clear();
            fx_pbChatLayout.getChildren().add(root);
        } catch (IOException ex) {
            Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Invite overlay following the same pattern; the drawer is hidden afterwards.
     */
    public void onInviteFrendCall() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/invitefriend.fxml"));
        InviteFriendController inviteFriendController = new InviteFriendController(this);
        loader.setController(inviteFriendController);
        loader.setResources(bundles);
        try {
            StackPane root = loader.<StackPane>load();
            root.setVisible(false);
            root.prefHeightProperty().bind(fx_MainPane.prefHeightProperty());
            fx_MainPane.getChildren().add(root);
            inviteFriendController.showPane();
            draiwerMenuController.hidePane();
        } catch (IOException ex) {
            Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loads the active sessions overlay from activesessions.fxml, then hides the drawer.
     */
    public void onSettingsCall() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/activesessions.fxml"));
        ActiveSessionsController asController = new ActiveSessionsController(this);
        loader.setController(asController);
        loader.setResources(bundles);
        try {
            BorderPane root = loader.<BorderPane>load();
            root.setVisible(false);
            root.prefHeightProperty().bind(fx_MainPane.prefHeightProperty());
            fx_MainPane.getChildren().add(root);
            asController.showPane();
            draiwerMenuController.hidePane();
        } catch (IOException ex) {
            Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * The report controller is built with the chat controller rather than this one, for the given
     * session and message. The drawer stays as it is.
     */
    public void onDeliveryReportCall(SessionInfo sessionInfo, MessageInfo messageInfo) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/group/deliveryreport.fxml"));

        DeliveryReportController deliveryRportController = new DeliveryReportController(chatListViewController, sessionInfo, messageInfo);

        loader.setController(deliveryRportController);
        loader.setResources(bundles);
        try {
            StackPane root = loader.<StackPane>load();
            root.setVisible(false);
            root.prefHeightProperty().bind(fx_MainPane.prefHeightProperty());
            fx_MainPane.getChildren().add(root);
            deliveryRportController.showPane();

        } catch (IOException ex) {
            Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * A JavaFX node has only one parent, so adding root to fx_pbChatLayout after fx_MainPane moves
     * it. The group view ends up only in the content area, replacing its previous contents.
     * GroupController receives null as its second argument.
     */
    public void onNewGroupCreate() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/group/groupprofiles.fxml"));
        GroupController groupController = new GroupController(this, null);
        loader.setController(groupController);
        loader.setResources(bundles);
        try {
            StackPane root = loader.<StackPane>load();
            root.prefHeightProperty().bind(fx_MainPane.prefHeightProperty());
            root.prefWidthProperty().bind(fx_pbChatLayout.prefWidthProperty());
            fx_MainPane.getChildren().add(root);
            fx_pbChatLayout.getChildren().clear();
            fx_pbChatLayout.getChildren().add(root);
        } catch (IOException ex) {
            Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
   
    /**
     * Reveals the drawer menu that initialize loaded and stacked on fx_MainPane.
     */
    private void showDraiwerMenu() throws IOException {
        draiwerMenuController.showPane();
    }

    /**
     * Asks the connector for the session with this contact, then opens it the same way a
     * session-list click does. Errors are logged, and the content area is left unchanged.
     */
    public void ceateChatPane(ContactInfo contactInfo) throws IOException {
        try {
            SessionInfo sessionInfo = ClientApplication.getInstance().getClientConnector().getSession(contactInfo);
            ceateChatPane(sessionInfo);
        } catch (Exception ex) {
            Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Prepares the shared chat controller for the session, swaps chatRootPane into the content
     * area, and binds its size. MAX_WIDTH becomes two thirds of the chat's preferred width,
     * truncated by the int cast; for example, 900 gives 600 and 901 gives 600.
     */
    private void ceateChatPane(SessionInfo sessionInfo) throws IOException {
        chatListViewController.initiateChat(sessionInfo);
        fx_pbChatLayout.getChildren().clear();
        fx_pbChatLayout.getChildren().add(chatRootPane);
        chatRootPane.prefWidthProperty().bind(fx_pbChatLayout.prefWidthProperty());
        chatRootPane.prefHeightProperty().bind(fx_pbChatLayout.prefHeightProperty());
        ChatListViewController.MAX_WIDTH = (int) (chatRootPane.getPrefWidth()*2/3);
        chatRootPane.requestLayout();
    }

    /**
     * Opens the session in the chat controller and, if the session is in olSessions, scrolls to
     * its row and selects it on the FX thread. Only the first match is used, and the content area
     * is not changed here. The connector must know sessionId, because the returned SessionInfo is
     * dereferenced for the log line.
     */
    public void setSelectedItem(final String sessionId) {
        SessionInfo sessionInfo = ClientApplication.getInstance().getClientConnector().getSessionInfo(sessionId);
        ClientApplication.toLog(getClass().getSimpleName(), "setSelectedItem sessionInfo=" + sessionInfo + " sessionInfo.getStatus()=" + sessionInfo.getStatus());
        chatListViewController.initiateChat(sessionInfo);

        // Find the position of the session in the list shown by fx_lvSessions
        for (int i = 0; i < olSessions.size(); i++) {
            SessionInfo item = olSessions.get(i);
            try {
                ClientApplication.toLog(getClass().getSimpleName(), "sessionInfo=" + sessionInfo + " item=" + item);

                if (sessionId.equals(item.getSessionId())) {
                    // i changes as the loop runs, so the matched position is copied into a final
                    // local that the deferred Runnable can capture.
                    final int index = i;
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            fx_lvSessions.scrollTo(index);
                            fx_lvSessions.getSelectionModel().select(index);
                        }

                    });
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Empties the content area and marks the main pane as managed. chatListViewController is not
     * touched and keeps its session.
     */
    public void closeChatPane() {
        fx_pbChatLayout.getChildren().clear();
        fx_MainPane.setManaged(true);
        
    }

    /**
     * Loads a new video pane and adds it on top of the content area's current children without
     * clearing them. Each call replaces videoPaneController, and an IOException from load
     * propagates before any layout changes.
     */
    public void ceateVideoPane(LineInfo lineInfo, boolean isLiveTv) throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/video/video_pane.fxml"));
        videoPaneController = new VideoPaneController(this, lineInfo,isLiveTv);
        loader.setController(videoPaneController);
        loader.setResources(bundles);
        StackPane root = loader.<StackPane>load();
        // Video widens the window. The content area gets the main width minus
        // ImageCache.startWidth, e.g. 1200 − 361 = 839, and the stage width follows.
        fx_MainPane.setPrefWidth(ImageCache.startBWidth);
        fx_pbChatLayout.setPrefWidth(fx_MainPane.getPrefWidth()-ImageCache.startWidth);
        fx_pbChatLayout.setPrefHeight(fx_MainPane.getPrefHeight());
        fx_pbChatLayout.getChildren().add(root);
        
        root.prefWidthProperty().bind(fx_pbChatLayout.prefWidthProperty());
        root.prefHeightProperty().bind(fx_pbChatLayout.prefHeightProperty());
        // MAX_WIDTH is recomputed from the video root's preferred width, two thirds as in
        // ceateChatPane.
        ChatListViewController.MAX_WIDTH = (int) (root.getPrefWidth()*2/3);
        root.requestLayout();
        // m1Project receives the main pane's new preferred width.
        m1Project.setWidth(fx_MainPane.getPrefWidth());
        fx_MainPane.setManaged(true);

    }

    /**
     * Asks the video controller to remove its pane and then forgets it, which lets the live TV
     * list start calls again. With no video pane, the call only clears the field.
     */
    public void hideVideoPane() {
        if (videoPaneController != null) {
            videoPaneController.removeLastPane();
        }
        videoPaneController = null;
    }

    /**
     * Gives other controllers the content area and the overlay stack to place or remove their
     * views.
     */
    public AnchorPane getContentPane(){
        return fx_pbChatLayout;
    }
    
    public StackPane getBasePane(){
        return fx_MainPane;
    }
    
    /**
     * The content width is the new width minus ImageCache.startWidth, e.g. 1000 − 361 = 639. The
     * height follows the window.
     */
    public void resize(double newWidth, double newHeight) {
        fx_pbChatLayout.setPrefWidth(newWidth-ImageCache.startWidth);
        fx_pbChatLayout.setPrefHeight(newHeight);
    }
    
}
