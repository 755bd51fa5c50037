/*
 * Runs the chat screen for one conversation at a time. It fills a ListView with the session's
 * messages, sorted by time and split by day separator items, and each row is drawn by a
 * ChatListViewCell. Cells registered through putCell are kept by message id, so image, delivery
 * and countdown updates can reach the right row. The bottom area holds the text input, which sends
 * messages, typing indications and quoted replies, and below it one swappable extra pane for
 * push-to-talk or voice recording. The header and popup menu are rebuilt from the session's
 * contact state each time a chat is opened, and their handlers send requests through SendRequest.
 */
package m1project.chat;

import javafx.scene.control.skin.ListViewSkin;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollToEvent;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Callback;
import javafx.util.Duration;

import m1project.audio.AudioPaneController;
import m1project.connector.ClientApplication;
import m1project.connector.listeners.ClientListener;
import m1project.fragments.FragmentController;
import m1project.groups.GroupController;
import m1project.utils.BroadcastContacts;
import m1project.utils.ScrollFreeTextArea;
import m1project.utils.SendRequest;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.util.Utils;

/**
 * FXMLLoader calls initialize first, then the owner must call set once to build the static parts.
 * After that, initiateChat is called for every chat that is opened. Most methods read sessionInfo,
 * so none of them may run before the first initiateChat.
 */
public class ChatListViewController implements Initializable {

    private String TAG = "ChatListViewController";
    public static int MAX_WIDTH = 0;
    @FXML
    private ListView<MessageInfo> fx_lvChat;

    /**
     * Backing list shown by fx_lvChat. Its content is cleared and refilled on every reload rather
     * than replaced, and getItemPosition and getItem index into it.
     */
    private ObservableList<MessageInfo> olMessages;

    @FXML
    private ImageView fx_ivBackArrow;

    @FXML
    private ImageView fx_ivVideoCall;

    @FXML
    private ImageView fx_ivAudioCall;

    @FXML
    private ImageView fx_ivPTT;

    @FXML
    private ImageView fx_ivChatPopupMenu;

    @FXML
    private ImageView fx_ivAddMenu;

    @FXML
    private ImageView fx_ivSend;

    @FXML
    private ToolBar fx_toolBar;

    @FXML
    private VBox fx_lbSession;

    @FXML
    private Label fx_lbSessionName;

    @FXML
    private Label fx_lbSessionState;

    @FXML
    private BorderPane fx_bpChatPane;

    @FXML
    private BorderPane fx_ChatBottomPane;

    @FXML
    private BorderPane fx_chatToolBar;

    @FXML
    private VBox fx_pTextArea;

    @FXML
    private ImageView fx_ivDontDisturb;

    @FXML
    private VBox fx_vbBottomContent;

    private SessionInfo sessionInfo;

    private ResourceBundle bundles;

    /**
     * Maps a message id to the cell last registered for it. updateImage, updateDeliveryStatus and
     * the countdown timer use it, and a full reload clears it.
     */
    private Map<String, ChatListViewCell> chatCells = new HashMap<String, ChatListViewCell>();

    @FXML
    protected void onScrollHandler(ScrollEvent scrollEvent) {
    }

    @FXML
    protected void onScrollToHandler(ScrollToEvent<Integer> scrollToEvent) {
    }

    /**
     * True from the first keystroke until typingEnd. It keeps the text listener from sending a
     * "typing" indication on every change.
     */
    private boolean nowTyping = false;

    /**
     * Text as it was at the last typing check. The 5 second pause compares against it to decide
     * whether the user is still typing.
     */
    private String typingText = "";
    private boolean isVisible = false;
    private FragmentController fragmentController;
    private FileChooser fileChooser = new FileChooser();

    private final ContextMenu contextMenu = new ContextMenu();
    private StackPane fx_spRecord;
    private StackPane fx_spButtonRecord;
    private ImageView fx_spImageRecord;
    private StackPane fx_spPTT;
    private StackPane fx_spButtonPTT;
    private ImageView fx_spImagePTT;
    private Label fx_lbPTT;
    private Label fx_lbRecordTime;
    /**
     * Ids of messages with a running lifetime countdown. A non-empty list keeps the metronome
     * timer in startTimer refreshing those cells.
     */
    private List<String> hidenMessages = new ArrayList<String>();
    /**
     * Every lifetime CheckMenuItem that initSinglMenu has created. setHidenMessages unchecks all
     * of them, so that only the one just clicked ends up selected.
     */
    private List<CheckMenuItem> checkMenuItems = new ArrayList<CheckMenuItem>();
    /**
     * Line of the current push-to-talk call, set through the public setWalkieTokieBackgraund.
     * makePushCall drops this line on the second press.
     */
    private LineInfo lineInfo;
    private ScrollFreeTextArea scrollFreeTextArea;
    /**
     * These two cached images also act as state. When fx_ivSend shows MIC_WHITE the record pane is
     * closed, and when it shows MUTE_WHITE the pane is open. The click handler compares against
     * the MIC_WHITE instance.
     */
    private Image MUTE_WHITE;
    private Image MIC_WHITE;
    /**
     * Unsent drafts keyed by session id. initiateChat saves the trimmed text when it leaves a
     * session, and restores and removes it when that session is opened again.
     */
    private HashMap<String, String> notSendedMessages = new HashMap<String, String>();

    private BorderPane fx_ReplyPane;
    private Label fx_lbReplyMessage;
    private ImageView fx_ReplyClose;
    /**
     * Wrapper for a quoted reply. sendMessage puts REPLY_LEFT, the quoted text and REPLY_RIGHT in
     * front of the typed text, and REPLY_RIGHT ends with a newline so the user's text starts on
     * its own line.
     */
    public static String REPLY_LEFT = "\"[ ";
    public static String REPLY_RIGHT = "]\"\n";
    /**
     * True while the popup icon shows the trash image. A click then rejects or deletes the contact
     * directly instead of opening contextMenu. reinitImages and initMenu reset it whenever they
     * load the normal "more" icon.
     */
    private boolean isTrash = false;

    /**
     * Sets the fragment controller and initialises the view
     *
     * @param FragmentController fragmentController_
     */
    public void set(FragmentController fragmentController_) {
        // init reads fragmentController for the stage, the base pane height and the resource
        // strings, so it has to be assigned before init runs.
        fragmentController = fragmentController_;
        init();
    }

    @Override
    /**
     * Init view
     *
     */
    public void initialize(URL location, ResourceBundle resources) {
        // Kept for showState, initMenu and the group profile loader. These use it alongside
        // fragmentController.getResource().
        bundles = resources;
        // Created here and never replaced, so the same instance can be handed to setItems on every
        // reload.
        olMessages = FXCollections.observableArrayList();

    }

    /**
     * Returns fragment controller
     *
     * @return FragmentController
     */
    public FragmentController getFragmentController() {
        return fragmentController;
    }

    /**
     * Gets resource bundles
     *
     * @return ResourceBundle
     */
    public ResourceBundle getResourceBundle() {
        return bundles;
    }

    /**
     * Initiates chat, clicking on any chat item in the chat view
     *
     * @param SessionInfo sessionInfo_
     */  
    public void initiateChat(SessionInfo sessionInfo_) {
        // keep the unsent text of the previous session
        if (sessionInfo!=null&&sessionInfo.getSessionId()!=null&&!sessionInfo.getSessionId().equals(sessionInfo_.getSessionId())&&scrollFreeTextArea!=null)
        {
            if (!scrollFreeTextArea.getTextArea().getText().trim().isEmpty())
                notSendedMessages.put(sessionInfo.getSessionId(), scrollFreeTextArea.getTextArea().getText().trim());
        }
                // The draft check above uses the old sessionInfo, so the new session is assigned
                // only after it. Both sessions need a non-null session id, because the comparison
                // calls getSessionId on each.
                this.sessionInfo = sessionInfo_;
                
                
                // Stops any recording and strips the reply and extra panes that belonged to the
                // previous chat, before the new session's panes are set up.
                onExit();
                // The saved draft is removed as it is read, so it is restored only once. With no
                // draft the new input starts empty.
                String message = notSendedMessages.remove(sessionInfo.getSessionId());
                if (message==null) message="";
                initTextArea(message);
                
                // The factory is installed again because each ChatListViewCell receives
                // sessionInfo when it is created. Cells made from this factory see the newly
                // opened session rather than the one captured in init.
                fx_lvChat.setCellFactory(new Callback<ListView<MessageInfo>, ListCell<MessageInfo>>() {
                    @Override
                    public ListCell<MessageInfo> call(ListView<MessageInfo> listView) {
                        return new ChatListViewCell(ChatListViewController.this,sessionInfo);
                    }
                });

                // false asks for a full reload that scrolls to the newest message, rather than
                // keeping the position as a history load does.
                updateChatMessages(false);
                showState();
                initMenu();
                // Tells the server that the messages of the opened session have been seen, after
                // the list has been scheduled for loading.
                SendRequest.sendDeliveryReport(sessionInfo);

        // Focus is requested in a later pulse. updateChatMessages also calls setEditFocus once its
        // own runLater has refilled the list.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                scrollFreeTextArea.getTextArea().requestFocus();
            }});
        
        
    }

    /**
     * The reply pane is removed, and so is the last child of the bottom area when it is an extra
     * pane after the input. The send icon goes back to MIC_WHITE, which the send click and
     * initRecordPane read as "record pane closed".
     */
    public void onExit() {

        // Runs before the panes are removed, so a recording in progress is stopped while its pane
        // still exists.
        resetRecorder();
        fx_vbBottomContent.getChildren().remove(fx_ReplyPane);
        if (hasExtraPane()) {
            fx_vbBottomContent.getChildren().remove(fx_vbBottomContent.getChildren().size() - 1);
        }
        fx_ivSend.setImage(MIC_WHITE);
        
        
    }

    private void initTextArea(String text) {
        // Caps the bottom pane at 60 pixels. ScrollFreeTextArea receives this pane and works
        // within that height.
        fx_ChatBottomPane.setMaxHeight(60.0);
        // A new text area is built on each call, so handlers and listeners from earlier calls go
        // away together with the old area when fx_pTextArea is cleared.
        scrollFreeTextArea = new ScrollFreeTextArea(fx_ChatBottomPane);
        StackPane.setAlignment(scrollFreeTextArea, Pos.CENTER_LEFT);
        if (fx_pTextArea.getChildren().size() > 0) {
            fx_pTextArea.getChildren().clear();
        }

        fx_pTextArea.getChildren().add(scrollFreeTextArea);
        scrollFreeTextArea.setMinHeight(50.0);
        scrollFreeTextArea.getTextArea().setText(text);

        TextArea fx_Message = scrollFreeTextArea.getTextArea();

        fx_Message.setStyle("-fx-border-radius: 5 5 5 5; -fx-background-radius: 5 5 5 5; -fx-text-fill: #272a31; -fx-font-family: \"Roboto-Medium\"; -fx-font-size: 14px; -fx-line-height: 1.19; ");
        // Enter on its own sends the message. Shift+Enter inserts a line break by hand at the
        // caret, so the caret is placed after the new line.
        fx_Message.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // Shift+Enter inserts a line break, Enter alone sends
                if (event.isShiftDown()) {
                    if (event.getCode().equals(KeyCode.ENTER)) {
                        int caret = fx_Message.getCaretPosition();
                        String content = fx_Message.getText();
                        // Caret at the end: append the newline. For "ab" with the caret at 2, the
                        // text becomes "ab\n" and the caret moves to 3.
                        if (caret == content.length()) {
                            String value = content + "\n";
                            fx_Message.setText(value);
                            fx_Message.positionCaret(value.length());
                        } else if (caret - 1 >= 0) {
                            StringBuffer buf = new StringBuffer(content);
                            buf.insert(caret,"\n");
                            fx_Message.setText(buf.toString());
                            fx_Message.positionCaret(caret + 1);
                        }else {
                            // Caret at 0 with text present: the newline is added at the end and
                            // the caret goes just before it. For "ab" the text becomes "ab\n" and
                            // the caret moves to 2.
                            fx_Message.setText(content + "\n");
                            fx_Message.positionCaret(fx_Message.getText().length() - 1);
                        }
                    }
                } else if (event.getCode().equals(KeyCode.ENTER)) {
                    // sendMessage replaces the text area through initTextArea(""), so the next
                    // message starts in a fresh, empty input.
                    sendMessage();
                }

            }
        });
        // Typing indications are suppressed for unauthorized, external and requested contacts. The
        // other party is told only in chats where the contact relation allows it.
        fx_Message.textProperty().addListener((observable, oldValue, newValue) -> {
            boolean isNotAuthorized = ClientApplication.getInstance().ifContactIsNotAuth(sessionInfo)
                    || ClientApplication.getInstance().ifExternalSession(sessionInfo)
                    || ClientApplication.getInstance().ifContactRequested(sessionInfo);

            // Acts only on the first change of a typing burst. While nowTyping is true, further
            // keystrokes are left to the 5 second pause in updateTyping, which resends or ends the
            // indication.
            if (!newValue.equals(typingText) && !nowTyping && !isNotAuthorized) {
                if (newValue.length() != 0) {
                    nowTyping = true;

                    SendRequest.sendTypingIndication(sessionInfo, true);
                    typingText = newValue;
                    updateTyping();
                } else {
                    // Emptying the input before a burst has started still sends an explicit "not
                    // typing" and resets the typing state.
                    typingEnd();
                }
            }
        });

    }

    /**
     * Sets edit focus
     *
     */
    public void setEditFocus() {
        scrollFreeTextArea.getTextArea().requestFocus();
    }

    /**
     * Returns the session information
     *
     * @return SessionInfo
     */
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Updates the chat messages in the view
     *
     * @param boolean isLoaded
     */
    public void updateChatMessages(boolean isLoaded) {
        // Copying and sorting run on a plain thread. Only the ListView update goes back to the FX
        // thread through Platform.runLater.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List items = new ArrayList();
                List<MessageInfo> list = new ArrayList<MessageInfo>();
                ClientApplication.toLog(TAG, "sessionInfo.getMessages() " + sessionInfo.getMessages().size());
                // Copies the session's messages so that sorting does not reorder the collection
                // that sessionInfo owns.
                list.addAll(sessionInfo.getMessages());
                // Oldest first by getTime(), so the newest message ends up at the bottom of the
                // list.
                Collections.sort(list, new Comparator<MessageInfo>() {
                    @Override
                    public int compare(MessageInfo lhs, MessageInfo rhs) {
                        return Long.compare(lhs.getTime(), rhs.getTime());
                    }
                });
                String day = "";
                // A message that throws while its day is computed is logged and left out of the
                // list, and the loop goes on with the next message.
                for (int i = 0; i < list.size(); i++) {
                    try {
                        MessageInfo messageInfo = list.get(i);
                        // Typing-type entries are never shown as rows.
                        if (messageInfo.getType() != MessageInfo.TYPE_TYPING) {
                            if (messageInfo.getStatus() == 1) {}
                            // The day label is built from the message time after the connector
                            // converts it to local time, so day boundaries follow the local clock.
                            String curday = ClientApplication.getInstance().getDateWMonthString(
                                    ClientApplication.getInstance().getClientConnector().getLocalTime(messageInfo.getTime()));
                            // a date separator item is inserted before the first message of each day
                            if (day == "") {
                                day = curday;
                                // The separator is a synthetic MessageInfo of type 1001, holding
                                // the day text and a millisecond timestamp as its id.
                                // isSamePreviousItem and isSameNextItem check for type 1001 when
                                // they group rows.
                                items.add(new MessageInfo(String.valueOf(System.currentTimeMillis()), "", day, 1001,
                                        -1, System.currentTimeMillis()));
                            } else if (!day.equals(curday)) {
                                day = curday;
                                
                                items.add(new MessageInfo(String.valueOf(System.currentTimeMillis()), "", day, 1001,
                                        -1, System.currentTimeMillis()));
                            }

                            // Every shown message follows the separator of its own day. Messages
                            // from two days give [sep1, m1, m2, sep2, m3].
                            items.add(messageInfo);
                        }
                    } catch (Exception e) {
                        ClientApplication.errorToLog(e);
                    }
                }

                // items is fully built before this runs, so the FX thread only swaps the list
                // content.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        int index = -1;
                        // For a history load, the row count before the reload marks where the old
                        // content now begins.
                        if (isLoaded) {
                            index = fx_lvChat.getItems().size();
                        }
                        // History-load path. With 20 old rows and 35 new ones, 15 older rows were
                        // added on top, so item 15 is the row that was first before. The list
                        // scrolls to it and selects it, which keeps the view where the user was.
                        if (index != -1 && fx_lvChat.getItems().size() > 0) {
                            olMessages.clear();
                            olMessages.addAll(items);
                            // Setting null first makes the ListView take the same olMessages
                            // instance as a new list and rebuild its cells.
                            fx_lvChat.setItems(null);
                            fx_lvChat.setItems(olMessages);
                            if (items.size() - index > 0) {
                                fx_lvChat.scrollTo(items.size() - index);
                                fx_lvChat.getSelectionModel().select(items.size() - index);
                            }
                        } else {
                            // A full reload drops every registered cell, because the new cells
                            // register themselves again as they are built.
                            chatCells.clear();
                            olMessages.clear();
                            olMessages.addAll(items);
                            fx_lvChat.setItems(null);
                            fx_lvChat.setItems(olMessages);
                            // Full reload or empty list: scroll to and select the last row. With
                            // an empty list the index is -1.
                            fx_lvChat.scrollTo(olMessages.size() - 1);
                            fx_lvChat.getSelectionModel().select(olMessages.size() - 1);
                        }
                        fx_lvChat.setManaged(true);
                        fx_lvChat.requestFocus();
                        setEditFocus();
                    }
                });
            }
        }).start();

    }

    /**
     * Init the view image, style,action...
     *
     */ 
    private void init() {
        // The skin is set explicitly at the start of init, so the ListView already has the
        // children that the vertical scroll-bar lookup further down searches.
        fx_lvChat.setSkin(new ListViewSkin(fx_lvChat));
        fx_ivDontDisturb.setVisible(false);
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_arrow_back_black.svg", true);
        if (img != null) {
            fx_ivBackArrow.setImage(img);
        }
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_add_orange.svg", true);
        if (img != null) {
            fx_ivAddMenu.setImage(img);
        }
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_volume_off.svg", true);
        if (img != null) {
            fx_ivDontDisturb.setImage(img);
        }

        // Both images are loaded once and stay the same objects, because fx_ivSend's state check
        // compares against these instances.
        MUTE_WHITE = ClientApplication.getInstance().getImageCache().getSvgImage("mute_white.svg", true);
        MIC_WHITE = ClientApplication.getInstance().getImageCache().getSvgImage("mic_white.svg", true);

        fx_ivSend.setImage(MIC_WHITE);
        // One icon opens the record pane when it shows MIC_WHITE and closes it otherwise.
        // initRecordPane then sets the opposite image.
        fx_ivSend.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                ClientApplication.toLog(TAG, "fx_ivSend.getImage().equals(MIC_WHITE)=" + fx_ivSend.getImage().equals(MIC_WHITE));
                initRecordPane(fx_ivSend.getImage().equals(MIC_WHITE));
                event.consume();
            }
        });

        reinitImages();

        // The push-to-talk toggle is ignored while AudioPaneController.currentMode is anything
        // other than -1.
        fx_ivPTT.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (AudioPaneController.currentMode != -1) {
                    return;
                }

                setWalkietalkie();
                event.consume();
            }
        });

        fx_ivBackArrow.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Panes and any recording are torn down before the owner closes the chat pane.
                onExit();
                fragmentController.closeChatPane();

                event.consume();
            }
        });

        // The factory set here captures sessionInfo as it stands when init runs. initiateChat
        // installs a new factory for each opened session.
        fx_lvChat.setCellFactory(new Callback<ListView<MessageInfo>, ListCell<MessageInfo>>() {
            @Override
            public ListCell<MessageInfo> call(ListView<MessageInfo> listView) {
                return new ChatListViewCell(ChatListViewController.this,sessionInfo);
            }
        });
        
        fx_lvChat.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                
                System.out.println("SESSIONS_TAB");

                event.consume();
            }
        });

        // The chosen file is sent only if the dialog returned one and it exists on disk.
        fx_ivAddMenu.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                File file = fileChooser.showOpenDialog(fragmentController.getStage());
                if (file != null && file.exists()) {
                    // A lifetime of -1 means no message lifetime. Any other value sends the file
                    // as a message with a lifetime.
                    Integer lifeTime = sessionInfo.getMessageLifetime();
                    SendRequest.sendFile(file, sessionInfo, (lifeTime != -1));
                }

                event.consume();
            }
        });

        // For a requested or unauthorized contact, this button acts as "accept contact" and sends
        // the localized acceptance text to the first party. Only otherwise does it place a call.
        fx_ivAudioCall.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (ClientApplication.getInstance().ifContactRequested(sessionInfo)
                        || ClientApplication.getInstance().ifContactIsNotAuth(sessionInfo)) {
                    String message = fragmentController.getResource().getString("chat_accepted_message_");
                    SendRequest.sendContactAccept(sessionInfo.getParties().get(0), message);
                } else {
                    // A call-log session, recognized by STATUS_CALLS with a first party of
                    // STATUS_NONE and state -1. It is called by its display string, and other
                    // sessions are called by their SessionInfo.
                    if (sessionInfo.getStatus() == SessionInfo.STATUS_CALLS
                            && sessionInfo.getParties().get(0).getStatus() == ContactInfo.STATUS_NONE
                            && sessionInfo.getParties().get(0).getState() == -1) {
                        if (AudioPaneController.currentMode != -1) {
                            return;
                        }

                        ClientApplication.getInstance().makeCall(sessionInfo.toString(), false);
                    } else {
                        if (AudioPaneController.currentMode != -1) {
                            return;
                        }

                    ClientApplication.getInstance().makeCall(null, sessionInfo, false);}
                }
            }
        });

        // The video call goes straight to the connector with true for video, and it is also
        // blocked while an audio pane mode is set.
        fx_ivVideoCall.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (AudioPaneController.currentMode != -1) {
                    return;
                }

                ClientApplication.getInstance().getClientConnector().makeCall(sessionInfo, true);
            }
        });

        // In trash mode a click acts right away. Requested or waiting contacts are rejected, and
        // not-authorized contacts or removed sessions are deleted after confirmation. Either path
        // closes the chat pane.
        fx_ivChatPopupMenu.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (isTrash) {
                    if (ClientApplication.getInstance().ifContactRequested(sessionInfo)
                            || ClientApplication.getInstance().ifContactWaitAuth(sessionInfo)) {
                        SendRequest.sendContactReject(sessionInfo);
                        fragmentController.closeChatPane();
                    }
                    else if ((ClientApplication.getInstance().ifContactIsNotAuth(sessionInfo)
                            || ClientApplication.getInstance().ifSessionRemoved(sessionInfo)) && deleteChat()) {
                        // Runs only if deleteChat returned true, because of the && above. A
                        // cancelled dialog leaves the contact and the pane as they are.
                        SendRequest.deleteContactInfo(sessionInfo.getParties().get(0));
                        fragmentController.closeChatPane();

                    }
                } else {
                    ClientApplication.toLog(TAG, "fx_ivChatPopupMenu EventHandler");
                    // Normal mode shows the menu that initMenu built for the current session, at
                    // the click's screen position.
                    contextMenu.show(fx_ivChatPopupMenu, event.getScreenX(), event.getScreenY());
                }
                event.consume();
            }
        });

        // Copies the base pane's preferred height once. The value is not bound, so later changes
        // to the base pane do not reach the list.
        fx_lvChat.setPrefHeight(fragmentController.getBasePane().getPrefHeight());
        try {
            // ptt.fxml must have the button StackPane as child 0, with an ImageView inside it, and
            // the label as child 1. The casts below depend on that order.
            fx_spPTT = ((StackPane) FXMLLoader.load(this.getClass().getResource("/resources/fxml/chat/ptt.fxml")));
            fx_spButtonPTT = (StackPane) fx_spPTT.getChildren().get(0);
            fx_spButtonPTT.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    makePushCall();
                    event.consume();
                }
            });
            // Both the image and its button call makePushCall. The image handler consumes the
            // click, so the button's handler does not run for the same click and one press
            // triggers one call.
            fx_spImagePTT = (ImageView) fx_spButtonPTT.getChildren().get(0);
            img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_microphon_big_white.svg", false);
            if (img != null) {
                fx_spImagePTT.setImage(img);
            }

            fx_spImagePTT.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    makePushCall();
                    event.consume();
                }
            });

            // The label under the push-to-talk button shows the localized "press to record" text.
            fx_lbPTT = (Label) fx_spPTT.getChildren().get(1);
            fx_lbPTT.setText(fragmentController.getResource().getString("press_to_record"));
        } catch (IOException ex) {
            Logger.getLogger(ChatListViewController.class.getName()).log(Level.SEVERE, null, ex);
        }

        try {
            // record.fxml children by index: 0 is the back StackPane, 1 the record button, 2 the
            // send StackPane and 3 the time label. The casts in this block depend on that order.
            fx_spRecord = ((StackPane) FXMLLoader.load(this.getClass().getResource("/resources/fxml/chat/record.fxml")));
            // Clicks on the record button or its image toggle recording through voiceMessage. As
            // with push-to-talk, consuming the click on the image keeps it from starting a second
            // toggle on the button.
            fx_spButtonRecord = (StackPane) fx_spRecord.getChildren().get(1);
            fx_spButtonRecord.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    voiceMessage();
                    event.consume();
                }
            });
            fx_spImageRecord = (ImageView) fx_spButtonRecord.getChildren().get(0);
            img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_microphon_big_black.svg", false);
            if (img != null) {
                fx_spImageRecord.setImage(img);
            }

            fx_spImageRecord.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    voiceMessage();
                    event.consume();
                }
            });

            ImageView imageView = (ImageView) ((StackPane) fx_spRecord.getChildren().get(0)).getChildren().get(0);
            img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_arrow_back_black.svg", false);
            if (img != null) {
                imageView.setImage(img);
            }

            // The back arrow and its container both close the record pane. initRecordPane(false)
            // also stops and resets any recording.
            imageView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    initRecordPane(false);
                    event.consume();
                }
            });

            ((StackPane) fx_spRecord.getChildren().get(0)).addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    initRecordPane(false);
                    event.consume();
                }
            });

            imageView = (ImageView) ((StackPane) fx_spRecord.getChildren().get(2)).getChildren().get(0);
            img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_send_black.svg", false);
            if (img != null) {
                imageView.setImage(img);
            }

            // Send first hands the recorded file to SendRequest, then closes the pane. Closing
            // resets the recorder, so this order keeps the file from being dropped before it is
            // sent.
            imageView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    sendVoiceMessage();
                    initRecordPane(false);
                    event.consume();
                }
            });

            ((StackPane) fx_spRecord.getChildren().get(2)).addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    sendVoiceMessage();
                    initRecordPane(false);
                    event.consume();
                }
            });

            // The time label starts at "00:00" and is then updated once per second by the task
            // that voiceMessage schedules.
            fx_lbRecordTime = (Label) fx_spRecord.getChildren().get(3);
            fx_lbRecordTime.setText("00:00");
        } catch (IOException ex) {
            Logger.getLogger(ChatListViewController.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The lookup can return null if the skin has not created the bar yet. In that case no
        // history loading is attached to scrolling.
        ScrollBar verticalBar = (ScrollBar) fx_lvChat.lookup(".scroll-bar:vertical");
        if (verticalBar != null)
            verticalBar.valueProperty().addListener((observable, oldValue, newValue) -> {
                // scrolled to the top: load older messages
                if (verticalBar.getMax() > 0&& (newValue.doubleValue() ==0))
                    SendRequest.loadPreviousMessages(sessionInfo);
                    
            });

        try {
            
             fx_vbBottomContent.setAlignment(Pos.CENTER);
                
             // fx_ivClose and fx_ReplyMessage are fetched from the loader's namespace by fx:id, so
             // reply.fxml must use those two ids.
             FXMLLoader loader = new FXMLLoader(ClientApplication.getInstance().getClass().getResource("/resources/fxml/chat/reply.fxml"));

             fx_ReplyPane = (BorderPane) loader.load();
             // The reply pane follows the width of the input pane, so a quote lines up with the
             // text box under it.
             fx_ReplyPane.maxWidthProperty().bind(fx_ChatBottomPane.widthProperty());
             fx_ReplyPane.prefWidthProperty().bind(fx_ChatBottomPane.widthProperty());
                
             fx_ReplyClose = (ImageView) loader.getNamespace().get("fx_ivClose");
             fx_lbReplyMessage = (Label) loader.getNamespace().get("fx_ReplyMessage");

             img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_close_white.svg", false);
             if (img != null) {
                fx_ReplyClose.setImage(img);
             }
             fx_ReplyClose.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    // Removes child 0, which is where addReplyMessage always inserts the reply
                    // pane.
                    fx_vbBottomContent.getChildren().remove(0);
                    event.consume();
                }
            });
        } catch (Exception ex) {
             ex.printStackTrace();
        }
    }

    /**
     * Shows a reply quote above the input. The pane is removed before it is added again, so it
     * never appears twice. The label reads "<sender name> :\n<content>". The sender must be a
     * known contact, because getName is called on the lookup result without a check.
     */
    public void addReplyMessage(MessageInfo messageInfo) {
        fx_vbBottomContent.getChildren().remove(fx_ReplyPane);
        ContactInfo contactInfo = ClientApplication.getInstance().getClientConnector().getContact(messageInfo.getSenderId());
        String mContent = contactInfo.getName() + " :\n" + messageInfo.getContent();
        fx_lbReplyMessage.setText(mContent);

        fx_vbBottomContent.getChildren().add(0, fx_ReplyPane);
    }

    private void layoutForNewLine(Label label, String text) {
        fx_ReplyPane.setPrefHeight(label.getPrefHeight() + 20.0);
        fx_ReplyPane.setMinHeight(80.0);
        ClientApplication.toLog(TAG, "layoutForNewLine label.getPrefHeight()=" + label.getPrefHeight());
    }

    /**
     * Registers or replaces the cell for its id. When cells are reused, the latest cell shown for
     * a message wins.
     */
    public void putCell(ChatListViewCell cell) {
        chatCells.put(cell.getId(), cell);
    }

    /**
     * The first press starts a push-to-talk call and the second press drops it. A drop needs both
     * IS_PUSH_CALL and a known lineInfo. Connector calls run on new threads so the FX thread is
     * not blocked.
     */
    private void makePushCall() {
        if (ClientApplication.IS_PUSH_CALL && lineInfo != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ClientApplication.getInstance().getClientConnector().dropCall(lineInfo);
                }
            }).start();
        } else {
            // The button turns yellow and the flag is set before the call is placed. A press that
            // arrives quickly afterwards still needs lineInfo before it can drop the call.
            setWalkieTokieBackgraund(1);
            ClientApplication.IS_PUSH_CALL = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ClientApplication.getInstance().getClientConnector().makePushCall(sessionInfo);
                }
            }).start();
        }
    }

    /**
     * Entry point for call-state updates from outside this class. It records the push-to-talk line
     * so that makePushCall can drop it later.
     */
    public void setWalkieTokieBackgraund(LineInfo lineInfo_, int mode) {
        lineInfo = lineInfo_;
        setWalkieTokieBackgraund(mode);
    }

    /**
     * Mode 0 uses the dark background, 1 yellow and 2 red. Any other value leaves the current
     * style unchanged.
     */
    private void setWalkieTokieBackgraund(int mode) {
        switch (mode) {
            case 0:
                fx_spButtonPTT.setStyle("-fx-background-color: #272a31;");
                break;
            case 1:
                fx_spButtonPTT.setStyle("-fx-background-color: yellow;");
                break;
            case 2:
                fx_spButtonPTT.setStyle("-fx-background-color: red;");
                break;
        }

    }

    /**
     * Restores the default call and "more" icons and clears isTrash, so the popup icon opens the
     * context menu again.
     */
    public void reinitImages() {
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_videocam_black.svg", true);
        if (img != null) {
            fx_ivVideoCall.setImage(img);
        }

        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_phone_black.svg", true);
        if (img != null) {
            fx_ivAudioCall.setImage(img);
        }

        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_more_white.svg", true);
        if (img != null) {
            isTrash = false;
            fx_ivChatPopupMenu.setImage(img);
        }

    }

    /**
     * Shows the state of the selected chat
     *
     */  
    public void showState() {

        // The session's toString is used as the display name. fx_lbSession holds the name label
        // and, only when a state is shown, fx_lbSessionState as its second child.
        fx_lbSessionName.setText(sessionInfo.toString());

        // Call-log sessions show no state line. The state label is removed only when it is
        // present, that is, when there are two children.
        if (sessionInfo.getStatus() == SessionInfo.STATUS_CALLS && sessionInfo.getParties().size() > 0
                && sessionInfo.getParties().get(0).getStatus() == ContactInfo.STATUS_NONE
                && sessionInfo.getParties().get(0).getState() == -1) {

            // The state label is removed by position, so it must always be the last child of
            // fx_lbSession.
            if (fx_lbSession.getChildren().size() == 2) {
                fx_lbSession.getChildren().remove(fx_lbSession.getChildren().size() - 1);
            }
            return;
        }

        // Collects every condition under which no presence line is shown: unauthorized, external,
        // requested, waiting or removed contacts, not-authorized sessions, and first parties whose
        // username starts with "@".
        boolean isNotAuthorized = ClientApplication.getInstance().ifContactIsNotAuth(sessionInfo)
                || ClientApplication.getInstance().ifExternalSession(sessionInfo)
                || ClientApplication.getInstance().ifContactRequested(sessionInfo)
                || ClientApplication.getInstance().ifSessionRemoved(sessionInfo)
                || sessionInfo.getStatus() == SessionInfo.STATUS_NOT_AUTHORIZED
                || (sessionInfo.getParties().size() > 0 && sessionInfo.getParties().get(0).getUsername().startsWith("@"))
                || ClientApplication.getInstance().ifContactRequested(sessionInfo)
                || ClientApplication.getInstance().ifContactWaitAuth(sessionInfo);
        // Groups with more than one party also hide the state line. Group typing text is shown
        // through typeMessage instead.
        if (isNotAuthorized || sessionInfo.getParties().size() > 1) {
            if (fx_lbSession.getChildren().size() == 2) {
                fx_lbSession.getChildren().remove(fx_lbSession.getChildren().size() - 1);
            }
        } else if (ClientApplication.getInstance().ifContactIsNotAuth(sessionInfo)) {
            if (fx_lbSession.getChildren().size() == 1) {
                fx_lbSession.getChildren().add(fx_lbSessionState);
            }
            fx_lbSessionState.setText(bundles.getString("contact_noauth"));
        } else if (ClientApplication.getInstance().ifGroupSessionRemoved(sessionInfo)) {
            if (fx_lbSession.getChildren().size() == 1) {
                fx_lbSession.getChildren().add(fx_lbSessionState);
            }
            fx_lbSessionState.setText(bundles.getString("group_removed"));
        } else if (sessionInfo.getParties().size() == 1) {
            if (fx_lbSession.getChildren().size() == 1) {
                fx_lbSession.getChildren().add(fx_lbSessionState);
            }
            
            // Presence is read from the connector's contact record, not from the party copy held
            // in sessionInfo.
            ContactInfo contactInfo = ClientApplication.getInstance().getClientConnector().getContact(sessionInfo.getParties().get(0).getUserId());

            try {
                // The blocked checks come before presence, so a blocked contact shows a blocked
                // text and never an online time.
                if (ClientApplication.getInstance().ifContactWasBlocked(sessionInfo)) {
                    fx_lbSessionState.setText(bundles.getString("contact_blocked_"));
                } else if (ClientApplication.getInstance().ifContactBlocked(sessionInfo)) {
                    fx_lbSessionState.setText(bundles.getString("contact_blocked"));
                } else {
                    String state = "";
                    // When this client is offline, the last-seen time is always shown, even if the
                    // stored contact state says online.
                    if (ClientListener.currentState != ClientConnector.OFFLINE) {
                        if (contactInfo.getState() == ContactInfo.STATE_ONLINE) {
                            state = bundles.getString("chat_party_state");
                        } else {
                            state = bundles.getString("chat_party_state_") + " " + ClientApplication.getInstance().getDateTimeMonthString(contactInfo.getStateTimestamp());
                        }
                    } else {
                        state = bundles.getString("chat_party_state_") + " " + ClientApplication.getInstance().getDateTimeMonthString(contactInfo.getStateTimestamp());
                    }
                    fx_lbSessionState.setText(state);
                    // Call buttons follow the session's capabilities only on this presence path
                    // and on the group path below. Earlier branches leave them as initMenu set
                    // them.
                    fx_ivVideoCall.setVisible(sessionInfo.canMakeVideoCall());
                    fx_ivPTT.setVisible(sessionInfo.canMakeCall());
                    fx_ivAudioCall.setVisible(sessionInfo.canMakeCall());
                    
                    // An offline contact cannot take push-to-talk or live audio here, so any extra
                    // bottom pane is removed.
                    if(contactInfo.getState()!=ContactInfo.STATE_ONLINE)
                    {
                        if (hasExtraPane()) {
                        fx_vbBottomContent.getChildren().remove(fx_vbBottomContent.getChildren().size() - 1);
                        }
                    }
                }
            } catch (Exception e) {
                ClientApplication.errorToLog(e);
            }
        } else {
            fx_ivVideoCall.setVisible(sessionInfo.canMakeVideoCall());
            fx_ivPTT.setVisible(sessionInfo.canMakeCall());
            fx_ivAudioCall.setVisible(sessionInfo.canMakeCall());
        }
    }

    /**
     * Init menu
     *
     */  
    public void initMenu() {
        // The menu is chosen by checking the states in order. Call-log sessions first, then "@"
        // usernames, blocked contacts, removed or not-authorized sessions, requested or waiting
        // contacts, not-authorized contacts, external sessions and approved contacts. Anything
        // left is treated as a group.
        ClientApplication.toLog(TAG, "onCreateOptionsMenu sessionInfo=" + sessionInfo
                + " sessionInfo.canMakeCall()=" + sessionInfo.canMakeCall() + " (sessionInfo.getStatus()=" + sessionInfo.getStatus());
        if (sessionInfo.getStatus() == SessionInfo.STATUS_CALLS
                && sessionInfo.getParties().get(0).getStatus() == ContactInfo.STATUS_NONE
                && sessionInfo.getParties().get(0).getState() == -1) {
            fx_ivVideoCall.setVisible(false);
            fx_ivPTT.setVisible(false);
            fx_ivAudioCall.setVisible(true);
            // A call log has no input, only a delete entry in its menu.
            fx_ChatBottomPane.setVisible(false);

            // Every branch clears the menu before adding items, so entries from the previous chat
            // do not carry over.
            contextMenu.getItems().clear();
            MenuItem menuItem = new MenuItem(bundles.getString("chat_group_menu_item7"));
            menuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    if (deleteChat())
                        fragmentController.closeChatPane();

                }
            });

            contextMenu.getItems().addAll(menuItem);
            return;
        } else {
            ClientApplication.toLog(TAG, "onCreateOptionsMenu=" + sessionInfo.toString()
                    + " sessionInfo.getStatus()=" + sessionInfo.getStatus()+" ClientApplication.getInstance().ifContactAproved(sessionInfo)="+ClientApplication.getInstance().ifContactAproved(sessionInfo));

            
            // Resets every control to visible and normal before the checks below hide what the
            // current state does not allow.
            fx_ChatBottomPane.setVisible(true);
            fx_ivChatPopupMenu.setVisible(true);
            fx_ivPTT.setVisible(true);
            fx_ivAudioCall.setVisible(true);
            fx_ivVideoCall.setVisible(true);
            Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_more_white.svg", true);
            if (img != null) {
                isTrash = false;
                fx_ivChatPopupMenu.setImage(img);
            }
            img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_videocam_black.svg", true);
            if (img != null) {
                fx_ivVideoCall.setImage(img);
            }
            img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_phone_black.svg", true);
            if (img != null) {
                fx_ivAudioCall.setImage(img);
            }
            
            

            // Usernames starting with "@" get the full single-contact menu and all call buttons.
            if (sessionInfo.getParties().size() > 0 && sessionInfo.getParties().get(0).getUsername().startsWith("@")) {
                fx_ivVideoCall.setVisible(true);
                fx_ivPTT.setVisible(true);
                fx_ivAudioCall.setVisible(true);
                initSinglMenu();
            } else if (ClientApplication.getInstance().ifContactBlocked(sessionInfo)) {

                // A blocked contact gets a single "unblock" entry, and input and calls are hidden
                // until blockContact unblocks.
                MenuItem menuItem = new MenuItem(bundles.getString("chat_menu_item6_"));
                menuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        blockContact();
                    }
                });

                // The menu is cleared after the item has been built but before it is added, so
                // only this entry remains.
                contextMenu.getItems().clear();
                contextMenu.getItems().addAll(menuItem);
                fx_ChatBottomPane.setVisible(false);
                fx_ivPTT.setVisible(false);
                fx_ivAudioCall.setVisible(false);
                fx_ivVideoCall.setVisible(false);
            } else if (sessionInfo.getStatus() == SessionInfo.STATUS_NOT_AUTHORIZED || ClientApplication.getInstance().ifSessionRemoved(sessionInfo)
                    || ClientApplication.getInstance().ifContactRemoved(sessionInfo)
                    || ClientApplication.getInstance().ifBlockedContactRemoved(sessionInfo)) {
                // Removed or not-authorized sessions keep no menu, no call buttons and no input.
                // The chat stays read-only.
                hideToolbarButtons();
                fx_ChatBottomPane.setVisible(false);

            } else {
                // A request in either direction switches the popup to trash mode. Only an incoming
                // request turns the phone button into an "add contact" icon, which the audio-call
                // handler treats as accept.
                if (ClientApplication.getInstance().ifContactRequested(sessionInfo)
                        || ClientApplication.getInstance().ifContactWaitAuth(sessionInfo)) {
                    fx_ivPTT.setVisible(false);
                    fx_ivVideoCall.setVisible(false);
                    img = ClientApplication.getInstance().getImageCache().getSvgImage("trash_grey.svg", false);
                    if (img != null) {
                        isTrash = true;
                        fx_ivChatPopupMenu.setImage(img);
                    }
                    if (ClientApplication.getInstance().ifContactRequested(sessionInfo)) {
                        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_add_contacts_black.svg", false);
                        if (img != null) {
                            fx_ivAudioCall.setImage(img);
                        }
                    } else {
                        fx_ivAudioCall.setVisible(false);
                    }
                    fx_ChatBottomPane.setVisible(false);

                } else if (ClientApplication.getInstance().ifContactIsNotAuth(sessionInfo)) {
                    // A not-authorized contact keeps the input but loses all call buttons, and the
                    // popup turns into trash mode.
                    fx_ivPTT.setVisible(false);
                    fx_ivAudioCall.setVisible(false);
                    fx_ivVideoCall.setVisible(false);
                    img = ClientApplication.getInstance().getImageCache().getSvgImage("trash_grey.svg", false);
                    if (img != null) {
                        isTrash = true;
                        fx_ivChatPopupMenu.setImage(img);
                    }
                } else if (ClientApplication.getInstance().ifExternalSession(sessionInfo)) {
                    // External sessions get the same read-only layout as removed sessions.
                    hideToolbarButtons();
                    fx_ChatBottomPane.setVisible(false);
                } else if (ClientApplication.getInstance().ifContactAproved(sessionInfo)) {
                    initSinglMenu();
                } else {
                    // Groups have no audio or video call buttons, and their push-to-talk state is
                    // restored by initGroupMenu.
                    fx_ivAudioCall.setVisible(false);
                    fx_ivVideoCall.setVisible(false);
                    initGroupMenu();
                }

            }
            // Runs after the branches above. A removed session whose last message is a removal
            // notice always ends up in trash mode with no call buttons.
            if (ClientApplication.getInstance().ifSessionRemoved(sessionInfo)
                    && sessionInfo.getLastMessage() != null
                    && sessionInfo.getLastMessage().getType() == MessageInfo.TYPE_REMOVED) {
                fx_ivPTT.setVisible(false);
                fx_ivAudioCall.setVisible(false);
                fx_ivVideoCall.setVisible(false);
                img = ClientApplication.getInstance().getImageCache().getSvgImage("trash_grey.svg", false);
                if (img != null) {
                    isTrash = true;
                    fx_ivChatPopupMenu.setImage(img);
                }
            }
        }
    }

    /**
     * Hides the popup menu icon as well as every call button, so a hidden session cannot be
     * changed from the header.
     */
    private void hideToolbarButtons() {
        fx_ivChatPopupMenu.setVisible(false);
        fx_ivPTT.setVisible(false);
        fx_ivAudioCall.setVisible(false);
        fx_ivVideoCall.setVisible(false);
    }

    /**
     * Sends messsage to receiver
     *
     */  
    public void sendMessage() {
        
        // The text is read as it stands. Trimming happens only when the message is sent, so a
        // message of spaces still passes the length check.
        TextArea fx_Message = scrollFreeTextArea.getTextArea();
        String message = fx_Message.getText();
        // a shown reply pane prefixes the quoted message
        if (fx_vbBottomContent.getChildren().contains(fx_ReplyPane)) {
          // A quote is added only when the reply pane is actually shown and its label holds
          // something other than whitespace.
          String str = fx_lbReplyMessage.getText().trim();
          if (!str.isEmpty())
          {
              // With a label "Ann :\nhi" and typed text "ok", the message becomes "\"[ Ann
              // :\nhi]\"\nok".
              str = REPLY_LEFT + str +REPLY_RIGHT;
              
              message = str+message;
          }
            // The reply pane sits at child 0 and is removed even when the quote was blank. A reply
            // is therefore used for one send only.
            fx_vbBottomContent.getChildren().remove(0);

        }
        // Nothing is sent without text or without a session. A quote on its own counts as text.
        if (message.length() > 0 && sessionInfo != null) {
            // Texts equal to one of the BroadcastContacts request strings are only cleared from
            // the input and never sent as a chat message.
            if (message.equals(BroadcastContacts.CAM1_PHOTO_REQUEST) || message.equals(BroadcastContacts.CAM2_PHOTO_REQUEST)
                    || message.equals(BroadcastContacts.GET_LOCATION_REQUEST)) {
                fx_Message.setText("");
            } else {
                // Same lifetime rule as for files: -1 sends a normal message and anything else
                // sends one with a lifetime.
                Integer lifeTime = sessionInfo.getMessageLifetime();
                ClientApplication.toLog(toString(), "sendMessage " + message + " lifeTime=" + lifeTime);
                SendRequest.sendMessage(message.trim(), sessionInfo, (lifeTime != -1));
                // Replaces the text area with an empty one, so the typing listener of the sent
                // text goes away with it.
                initTextArea("");
            }
        }

    }

    /**
     * Shows the typing indication of the other party
     *
     * @param boolean typing
     */
    public void typeMessage(boolean typing) {
        // true shows "typing ..." in the state label, and false gives the label back to showState.
        if (typing) {
            String mess = bundles.getString("chat_message_typing") + " ...";
            // In a group the typist is taken from the sender of the session's last message. If
            // that sender cannot be found, only the plain typing text is shown.
            if (sessionInfo.getParties().size() > 1) {
                MessageInfo messageInfo = sessionInfo.getLastMessage();
                if (messageInfo != null && messageInfo.getSenderId() != null) {
                    ContactInfo contactInfo = ClientApplication.getInstance().getClientConnector().getContactInfo(messageInfo.getSenderId());
                    if (contactInfo != null) {
                        fx_lbSessionState.setVisible(true);
                        mess = contactInfo.toString() + " " + mess;

                    }
                }
            }
            fx_lbSessionState.setText(mess);
        } else {
            // Keeps the state label visible for groups before showState rebuilds the header.
            if (sessionInfo.getParties().size() > 1) {
                fx_lbSessionState.setVisible(true);
            }
            showState();
        }
    }

    /**
     * Pause that runs 5 seconds after a typing burst starts. It is null while no burst is active,
     * which is how updateTyping knows to start it.
     */
    PauseTransition wait;
    /**
     * Created on the first recording and set back to null by resetRecorder when no recording is
     * active.
     */
    private VoiceMessageRecorder voiceMessageRecorder;
    private TimerTask recordingTimeTask;
    /**
     * Toggle read by voiceMessage, which starts recording when it is false and stops when it is
     * true. resetRecorder reads it too.
     */
    private boolean recording;
    private SimpleDateFormat sdf = new SimpleDateFormat("mm:ss:S");
    private SimpleDateFormat MMSS = new SimpleDateFormat("mm:ss");
    private String[] split;
    private SimpleStringProperty sspTime = new SimpleStringProperty("00:00:00");
    private long time = System.currentTimeMillis();
    private TimerTask countdownTask;
    boolean timing = false;
    private String text;
    private Desktop desktop = Desktop.getDesktop();

    /**
     * Ends a burst: tells the other party that typing stopped, clears both typing fields and stops
     * any pending pause.
     */
    private void typingEnd() {
        SendRequest.sendTypingIndication(sessionInfo, false);
        nowTyping = false;
        typingText = "";

        // Setting wait to null lets the next keystroke start a fresh pause through updateTyping.
        if (wait != null) {
            wait.stop();
            wait = null;
        }
    }

    private void updateTyping() {
        // Only one pause runs at a time. Calls made while one is pending do nothing.
        if (wait == null) {
            wait = new PauseTransition(Duration.seconds(5));
            wait.setOnFinished((e) -> {
                TextArea fx_Message = scrollFreeTextArea.getTextArea();
                final String text = fx_Message.getText().toString();
                // After 5 seconds, changed text means the user is still typing. The indication is
                // sent again if it had ended, the text is stored and the same pause is restarted.
                // Unchanged text ends the burst.
                if (!text.equals(typingText)) {
                    if (!nowTyping) {
                        nowTyping = true;
                        SendRequest.sendTypingIndication(sessionInfo, true);
                    }
                    typingText = text;
                    // text still changing: wait another 5 seconds
                    wait.playFromStart();
                } else {
                    typingEnd();
                }
            });
            wait.play();
        }
    }

    /**
     * Uptdate image in the messages list
     *
     * @param Map data
     */
    public void updateImage(Map data) {
        // data must hold "messageId" as a String and "image" as an Image. Messages without a
        // registered cell are skipped.
        String messageId = (String) data.get("messageId");
        ChatListViewCell cell = chatCells.get(messageId);
        if (cell == null) {
            return;
        }
        MessageInfo messageInfo = cell.getMessageInfo();
        ClientApplication.toLog(TAG, "updateImage  " + messageInfo + " data=" + data);
        // Cells are reused by the ListView, so the cell must still show the message with this id
        // before it is changed.
        if (messageInfo != null && messageInfo.getId().equals(messageId)) {
            if (messageInfo instanceof FileInfo) {
                FileInfo fileInfo = (FileInfo) messageInfo;
                ClientApplication.toLog(TAG, "updateImage fileInfo.isImage()=" + fileInfo.isImage() + " fileInfo.getFile()=" + fileInfo.getFile());
                // A file message gets a file icon unless it is an image, in which case the image
                // itself is shown.
                if (!fileInfo.isImage()) {
                    cell.updateFileIcon((Image) data.get("image"));
                } else {
                    cell.updateImage((Image) data.get("image"));
                }
            } else {
                ClientApplication.toLog(TAG, "updateImage.getClass()  " + messageInfo.getClass() + " id=" + messageInfo.getId() + " messageInfo.getContent()=" + messageInfo.getContent());
                // A location's map: the cell is bound again, which shows the cached map and address.
                cell.updateDeliveryStatus();
            }
        }
    }

    /**
     * Update delivery status in the messages list
     *
     * @param Map  data
     */
    public void updateDeliveryStatus(Map data) {
        // Same lookup and id check as updateImage. Messages without a visible cell are ignored.
        String messageId = (String) data.get("messageId");
        ChatListViewCell cell = chatCells.get(messageId);
        if (cell == null) {
            return;
        }
        MessageInfo messageInfo = cell.getMessageInfo();
        if (messageInfo != null && messageInfo.getId().equals(messageId)) {
            cell.updateDeliveryStatus();
        }
        // Gives focus back to the input after a delivery update, even when no cell was changed.
        setEditFocus();
    }

    /**
     * Checks if it is a previous same message, depending of right or left dispaly
     *
     * @param Object object
     * @param boolean isRight
     *
     *
     */
    public boolean isSamePreviousItem(Object object, boolean isRight) {
        // Tells a cell whether its row continues a run with the row above, so the bubbles can be
        // grouped. isRight chooses the rule for outgoing rows and false the rule for incoming
        // rows.
        if (!(object instanceof MessageInfo)) {
            return false;
        }
        
        MessageInfo messageInfo = (MessageInfo) object;
        // A message that is not in the list gets position -1 and so returns false below, the same
        // as the first row.
        int position = getItemPosition(messageInfo);
        if (position - 1 < 0) {
            return false;
        }

        // Items in olMessages are MessageInfo objects, so this check passes for everything the
        // list holds.
        if (!(getItem(position - 1)instanceof MessageInfo)) return false; 
        MessageInfo previousMessageInfo = getItem(position - 1);
        if (!isRight) {
            // On the left side, an image above, or a location or map-link row, always starts a new
            // run.
            if ((previousMessageInfo instanceof FileInfo && ((FileInfo) previousMessageInfo).isImage())
                    || messageInfo.getType() == MessageInfo.TYPE_LOCATION
                    || messageInfo.getContent().startsWith(ClientApplication.LOCATION_PREFIX)
                    || messageInfo.getContent().indexOf("/maps/search/") != -1) {
                return false;
            }
            // Same sender means the same run. After that, call rows are matched by their status.
            boolean equals = messageInfo.getSenderId().equals(previousMessageInfo.getSenderId());
            if (equals) {
                return true;
            } else if (((previousMessageInfo.getStatus() == MessageInfo.STATUS_CALL_IN) 
                    || (previousMessageInfo.getStatus() == 13)) 
                    && (messageInfo.getStatus() == MessageInfo.STATUS_CALL_OUT)) {
                // An incoming call row (STATUS_CALL_IN or status 13) followed by an outgoing call
                // starts a new run.
                return false;
            } else if ((messageInfo.getStatus() == MessageInfo.STATUS_CALL_IN) || (messageInfo.getStatus() == 13)) {
                // An incoming call row joins the row above only if that row was sent by the first
                // party, unless the row above is an outgoing call.
                if (previousMessageInfo.getStatus() == MessageInfo.STATUS_CALL_OUT) {
                    return false;
                } else {
                    equals = sessionInfo.getParties().get(0).getUserId().equals(previousMessageInfo.getSenderId());
                }
            } else if ((previousMessageInfo.getStatus() == MessageInfo.STATUS_CALL_IN) 
                    || (previousMessageInfo.getStatus() == 13)) {
                // A row after an incoming call joins it only if this row's sender is the first
                // party.
                equals = sessionInfo.getParties().get(0).getUserId().equals(messageInfo.getSenderId());

            }
            return equals;
        } else {
            // On the right side, an image above always starts a new run.
            if (previousMessageInfo instanceof FileInfo && ((FileInfo) previousMessageInfo).isImage()) {
                return false;
            } else if ((previousMessageInfo.getType() != 1001 && previousMessageInfo.getStatus() == MessageInfo.STATUS_PENDING)
                    || (previousMessageInfo.getStatus() == MessageInfo.STATUS_SENT)
                    || (previousMessageInfo.getStatus() == MessageInfo.STATUS_DELIVERED)
                    || (previousMessageInfo.getStatus() == MessageInfo.STATUS_READ)) {
                // A row joins the one above when that row has an outgoing status: pending (but not
                // a day separator), sent, delivered or read. Anything else starts a new run.
                return true;
            } else {
                    return  false;
            }
        }
    }

    /**
     * Checks if it is a next same message, depending of right or left dispaly
     *
     * @param Object object
     * @param boolean isRight
     *
     *
     */
    public boolean isSameNextItem(Object object, boolean isRight) {

        // Mirror of isSamePreviousItem that looks at the row below. The last row never has a next
        // item.
        if (!(object instanceof MessageInfo)) {
            return false;
        }
       
        MessageInfo messageInfo = (MessageInfo) object;
        int position = getItemPosition(messageInfo);
        // position+1 equal to the size means the last row. With 10 rows, position 9 returns false.
        if (position +1 == olMessages.size()) {
            return false;
        }
        // Gives the same result as the previous-item rules, with each check applied to the row
        // below.
        if (position +1 < olMessages.size()) {
            if (!(getItem(position + 1)instanceof MessageInfo)) return false; 
            MessageInfo nextMessageInfo = getItem(position + 1);
            if (!isRight) {
                if ((nextMessageInfo instanceof FileInfo && ((FileInfo) nextMessageInfo).isImage())
                       || nextMessageInfo.getType() == MessageInfo.TYPE_LOCATION
                        || nextMessageInfo.getContent().startsWith(ClientApplication.LOCATION_PREFIX)
                        || nextMessageInfo.getContent().indexOf("/maps/search/") != -1) {
                    return false;
                }
                // Same sender, or the first party against an incoming call row, continues the run
                // downward, as in isSamePreviousItem.
                boolean equals = messageInfo.getSenderId().equals(nextMessageInfo.getSenderId());
                if (equals) {
                    return true;
                } else if (((nextMessageInfo.getStatus() == MessageInfo.STATUS_CALL_IN) || (nextMessageInfo.getStatus() == 13)) && (messageInfo.getStatus() == MessageInfo.STATUS_CALL_OUT)) {
                    return false;
                } else if ((messageInfo.getStatus() == MessageInfo.STATUS_CALL_IN) || (messageInfo.getStatus() == 13)) {
                    if (nextMessageInfo.getStatus() == MessageInfo.STATUS_CALL_OUT) {
                        return false;
                    } else {
                        equals = sessionInfo.getParties().get(0).getUserId().equals(nextMessageInfo.getSenderId());
                    }
                } else if ((nextMessageInfo.getStatus() == MessageInfo.STATUS_CALL_IN) || (nextMessageInfo.getStatus() == 13)) {
                    equals = sessionInfo.getParties().get(0).getUserId().equals(messageInfo.getSenderId());
                }
                return equals;
            } else {
                // Right side: an image below breaks the run, and otherwise the next row's outgoing
                // status decides, as in isSamePreviousItem.
                if (nextMessageInfo instanceof FileInfo && ((FileInfo) nextMessageInfo).isImage()) {
                    return false;
                } else if ((nextMessageInfo.getType() != 1001 && nextMessageInfo.getStatus() == MessageInfo.STATUS_PENDING)
                        || (nextMessageInfo.getStatus() == MessageInfo.STATUS_SENT)
                        || (nextMessageInfo.getStatus() == MessageInfo.STATUS_DELIVERED)
                        || (nextMessageInfo.getStatus() == MessageInfo.STATUS_READ)) {
                    return true;
                } else {
                    return  false;
                }

            }
        } else {
            return false;
        }
    }

    /**
     * Linear search by id. Rows with a null id never match, and -1 means not found.
     */
    private int getItemPosition(MessageInfo messageInfo) {
        int position = -1;
        for (int i = 0; i < olMessages.size(); i++) {
            MessageInfo mi = olMessages.get(i);
            if (mi.getId()!=null&&messageInfo.getId()!=null&&mi.getId().equals(messageInfo.getId()))
            {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * No bounds check. Callers pass positions they have already checked against olMessages.size().
     */
    private MessageInfo getItem(int position) {
        return olMessages.get(position);
    }
    

    /**
     * Builds the single-contact menu in a fixed order: 0 profile, 1 rename, 2 block, 3 clear, 4
     * lifetime submenu, 5 do-not-disturb, 6 delete. blockingMenuItem and setVolumeSOff change
     * items 2 and 5 by index, so the order must stay.
     */
    private void initSinglMenu() {
        contextMenu.getItems().clear();
        MenuItem menuItem = new MenuItem(fragmentController.getResource().getString("chat_menu_item1"));
        menuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                fragmentController.onContactProfileCall(sessionInfo.getParties().get(0), false);
            }
        });
        contextMenu.getItems().addAll(menuItem);
            
        menuItem = new MenuItem(fragmentController.getResource().getString("chat_change_name_title"));
        menuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The dialog shows "Tran" as its initial input.
                TextInputDialog dialog = new TextInputDialog("Tran");
                dialog.setTitle(fragmentController.getResource().getString("chat_change_name_title"));
                dialog.setHeaderText(fragmentController.getResource().getString("chat_change_name_hint"));
                dialog.setContentText("");

                Optional<String> result = dialog.showAndWait();
                result.ifPresent(name -> {
                    // An empty name or a cancelled dialog changes nothing. A new name is stored on
                    // the session, sent to the server and shown in the header.
                    if (name.length() > 0) {
                        sessionInfo.setName(name);
                        SendRequest.changeSessionName(sessionInfo);
                        showState();
                    }
                });
            }
        });

        contextMenu.getItems().addAll(menuItem);

        // The label of this block item is set again by blockingMenuItem according to the contact's
        // blocked status.
        menuItem = new MenuItem(fragmentController.getResource().getString("chat_menu_item6"));
        menuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                blockContact();
            }
        });
        contextMenu.getItems().addAll(menuItem);

        menuItem = new MenuItem(fragmentController.getResource().getString("chat_menu_item8"));
        menuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                clearChat();
            }
        });
        contextMenu.getItems().addAll(menuItem);

        // The lifetime values are -1 (off), 60, 180, 300, 600 and 900. Each check item starts
        // selected when it matches the session's current lifetime.
        Menu lifetimeMenu = new Menu(fragmentController.getResource().getString("chat_menu_item12"));
        CheckMenuItem subMenuItem0 = new CheckMenuItem(fragmentController.getResource().getString("entries_0"));
        subMenuItem0.setSelected(sessionInfo.getMessageLifetime() == -1);
        checkMenuItems.add(subMenuItem0);
        subMenuItem0.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // setHidenMessages first unchecks every item, and only then is the clicked item
                // checked. With the opposite order the clicked item would end up unchecked.
                setHidenMessages(-1);
                subMenuItem0.setSelected(true);
            }
        });

        CheckMenuItem subMenuItem1 = new CheckMenuItem(fragmentController.getResource().getString("entries_1"));
        subMenuItem1.setSelected(sessionInfo.getMessageLifetime() == 60);
        checkMenuItems.add(subMenuItem1);
        subMenuItem1.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                setHidenMessages(60);
                subMenuItem1.setSelected(true);
            }
        });

        CheckMenuItem subMenuItem3 = new CheckMenuItem(fragmentController.getResource().getString("entries_3"));
        subMenuItem3.setSelected(sessionInfo.getMessageLifetime() == 180);
        checkMenuItems.add(subMenuItem3);
        subMenuItem3.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                setHidenMessages(180);
                subMenuItem3.setSelected(true);
            }
        });

        CheckMenuItem subMenuItem5 = new CheckMenuItem(fragmentController.getResource().getString("entries_5"));
        subMenuItem5.setSelected(sessionInfo.getMessageLifetime() == 300);
        checkMenuItems.add(subMenuItem5);
        subMenuItem5.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                setHidenMessages(300);
                subMenuItem5.setSelected(true);
            }
        });

        CheckMenuItem subMenuItem10 = new CheckMenuItem(fragmentController.getResource().getString("entries_10"));
        subMenuItem10.setSelected(sessionInfo.getMessageLifetime() == 600);
        checkMenuItems.add(subMenuItem10);
        subMenuItem10.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                setHidenMessages(600);
                subMenuItem10.setSelected(true);
            }
        });

        CheckMenuItem subMenuItem15 = new CheckMenuItem(fragmentController.getResource().getString("entries_15"));
        subMenuItem15.setSelected(sessionInfo.getMessageLifetime() == 900);
        checkMenuItems.add(subMenuItem15);
        subMenuItem15.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                setHidenMessages(900);
                subMenuItem15.setSelected(true);
            }
        });

        lifetimeMenu.getItems().addAll(subMenuItem0, subMenuItem1, subMenuItem3, subMenuItem5, subMenuItem10, subMenuItem15);
        contextMenu.getItems().add(lifetimeMenu);

            // The do-not-disturb toggle reads the session's "nodisturb" property, and a missing
            // value counts as off. It flips the value for the menu text and icon, and sends the
            // new value.
            menuItem = new MenuItem(fragmentController.getResource().getString("chat_menu_item13"));
            menuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    boolean on = false;
                    if (sessionInfo.getProperty("nodisturb") != null) {
                        on = (boolean)sessionInfo.getProperty("nodisturb");
                    }
                    setVolumeSOff(!on);
                    SendRequest.noDisturb(sessionInfo, !on);
                }
            });
            contextMenu.getItems().addAll(menuItem);

            // Delete closes the chat pane only after the user confirms.
            menuItem = new MenuItem(fragmentController.getResource().getString("chat_group_menu_item7"));
            menuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    if (deleteChat())
                        fragmentController.closeChatPane();

                }
            });

            contextMenu.getItems().addAll(menuItem);

            // Shows the do-not-disturb state right away. This is only valid here, because
            // setVolumeSOff expects the do-not-disturb item at index 5.
            setVolumeSOff(sessionInfo.getProperty("nodisturb") != null && (boolean)sessionInfo.getProperty("nodisturb"));
            // Sets the block item's text and then calls showState, so the header matches the
            // contact's blocked status.
            blockingMenuItem();

        // Restores the push-to-talk icon and pane from the session's "push" property each time
        // this menu is built.
        walkietalkieItem(isWalkieTalkie());

        }

    /**
     * Saves the lifetime on the session and in the application properties under
     * "<sessionId>.keySessMessagesLifeTime", then clears every lifetime check mark.
     */
    private void setHidenMessages(int lifeTime) {
        sessionInfo.setMessageLifetime(lifeTime);
        ClientApplication.getInstance().setProperty(sessionInfo.getSessionId() + ".keySessMessagesLifeTime", lifeTime);

        for (final CheckMenuItem checkMenuItem : checkMenuItems) {
            checkMenuItem.setSelected(false);
        }

    }

    /**
     * Flips the push-to-talk mode based on the session's current "push" property.
     */
    private void setWalkietalkie() {
        boolean isOn = !isWalkieTalkie();
        walkietalkieItem(isOn);
    }

    /**
     * Any extra bottom child is removed. When switching on, a removed pane also stops a running
     * recording, and the PTT pane is added only if no extra pane is left. The send icon
     * returns to MIC_WHITE in both cases.
     */
    private void walkietalkieItem(boolean isOn) {
        // The icon is updated from the requested state before the pane and session changes.
        final Image img = ClientApplication.getInstance().getImageCache().getSvgImage(isOn ? "ic_radio_talks_on.svg" : "ic_radio_talks_off.svg", true);
        if (img != null) {
            fx_ivPTT.setImage(img);
        }
        ClientApplication.toLog(TAG, "walkietalkieItem isOn=" + isOn + " fx_vbBottomContent.getChildren().size()=" + fx_vbBottomContent.getChildren().size());
        if (!isOn) {
            if (hasExtraPane()) {
                fx_vbBottomContent.getChildren().remove(fx_vbBottomContent.getChildren().size() - 1);
            }
        } else {
            // Switching on removes any extra pane, record or push-to-talk, and stops a recording
            // in progress before the push-to-talk pane is added.
            if (hasExtraPane()) {
                fx_vbBottomContent.getChildren().remove(fx_vbBottomContent.getChildren().size() - 1);
                resetRecorder();
            }
            // The push-to-talk pane is added only when no extra pane is left, so at most one extra
            // pane ever sits below the input.
            if (!hasExtraPane()) {
                fx_vbBottomContent.getChildren().add(fx_spPTT);
            }
            fx_vbBottomContent.setManaged(true);
            ClientApplication.toLog(TAG, "walkietalkieItem fx_vbBottomContent.getChildren().size()=" + fx_vbBottomContent.getChildren().size());
        }

        if (!fx_ivSend.getImage().equals(MIC_WHITE)) {
            fx_ivSend.setImage(MIC_WHITE);
        }

        // only send a session update when the push mode actually changes
        if (sessionInfo.getProperty("push") != null) {
            // Example: "push" already true and isOn true returns here. Only a real change, or a
            // missing property, sets the property and sends updateSession.
            boolean push = (boolean)sessionInfo.getProperty("push");
            if ((push && isOn) || (!push && !isOn)) {
                return;
            }
        }
        sessionInfo.setProperty("push", isOn);

        try {
            Set<ContactInfo> set = Collections.emptySet();
            // Sends the session update with -1 and an empty contact set. Any exception from the
            // call is caught here and goes no further.
            SendRequest.updateSession(sessionInfo, -1, set, false);
        } catch (Exception e) {
        }
    }

    /**
     * A missing "push" property means push-to-talk is off.
     */
    private boolean isWalkieTalkie() {
        return (sessionInfo.getProperty("push") != null && (boolean)sessionInfo.getProperty("push"));
    }

    /**
     * mode true shows the do-not-disturb icon in the header and picks the menu text for the "on"
     * state. false hides the icon.
     */
    private void setVolumeSOff(boolean mode) {
        ObservableList<MenuItem> items = contextMenu.getItems();
        // Index 5 is the do-not-disturb item of the single-contact menu, so this method is only
        // called after initSinglMenu has built that menu.
        final MenuItem settingsItem = items.get(5);
        settingsItem.setText(fragmentController.getResource().getString(mode ? "chat_group_menu_item4" : "chat_group_menu_item4_"));
        fx_ivDontDisturb.setVisible(mode);
    }

    private void blockingMenuItem() {
        
        ObservableList<MenuItem> items = contextMenu.getItems();
        // Index 2 is the block/unblock item of the single-contact menu.
        final MenuItem settingsItem = items.get(2);
        
        if (settingsItem!=null&&!sessionInfo.getParties().isEmpty()) {
            ContactInfo contactInfo = sessionInfo.getParties().get(0);
            if (contactInfo.getStatus() != ContactInfo.STATUS_BLOCKED) {
                settingsItem.setText(fragmentController.getResource().getString("chat_menu_item6"));
            }  else  {
                settingsItem.setText(fragmentController.getResource().getString("chat_menu_item6_"));
            }
            // Refreshes the header, so a blocked contact shows its blocked text right after the
            // menu is built.
            showState();
        }
    }

    /**
     * Group menu entries, in order: profile, clear history, delete, leave. No code here looks up
     * these items by index.
     */
    private void initGroupMenu() {
        contextMenu.getItems().clear();
        MenuItem menuItem = new MenuItem(fragmentController.getResource().getString("chat_group_menu_item1"));
        menuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onProfileGroup();

            }
        });
        contextMenu.getItems().addAll(menuItem);

        menuItem = new MenuItem(fragmentController.getResource().getString("chat_group_menu_item5"));
        menuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                clearChat();
            }
        });
        contextMenu.getItems().addAll(menuItem);

        menuItem = new MenuItem(fragmentController.getResource().getString("chat_group_menu_item7"));
        menuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                deleteChat();
                fragmentController.closeChatPane();
            }
        });
        contextMenu.getItems().addAll(menuItem);

        menuItem = new MenuItem(fragmentController.getResource().getString("chat_group_menu_item10"));
        menuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                leaveChat();
            }
        });
        contextMenu.getItems().addAll(menuItem);

        // Groups also keep their push-to-talk mode, restored from the session's "push" property.
        walkietalkieItem(isWalkieTalkie());
    }

    private void onProfileGroup() {
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/resources/fxml/group/groupprofiles.fxml"));
        GroupController groupController = new GroupController(fragmentController, sessionInfo);
        // The controller is set before load, so the FXML is bound to this GroupController with the
        // current fragment controller and session.
        loader.setController(groupController);
        loader.setResources(bundles);
        try {
            StackPane root = loader.load();
            // The profile is laid over the content pane and sized with it through bindings, not as
            // a separate window.
            root.prefHeightProperty().bind(fragmentController.getContentPane().prefHeightProperty());
            root.prefWidthProperty().bind(fragmentController.getContentPane().prefWidthProperty());
            fragmentController.getContentPane().getChildren().add(root);
        } catch (IOException ex) {
            Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Messages are deleted on the server only after the user answers YES. CANCEL or closing the
     * dialog does nothing.
     */
    private void clearChat() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, fragmentController.getResource().getString("chat_clear_message"),
        new ButtonType[] { ButtonType.YES, ButtonType.CANCEL });
        alert.setTitle(fragmentController.getResource().getString("main_menu_1"));
        alert.setResizable(true);
        // showAndWait blocks until the dialog closes, so getResult below holds the user's answer.
        alert.showAndWait();

        if (alert.getResult() == ButtonType.YES) {
            SendRequest.deleteMessages(sessionInfo);
        }
    }

    /** Deletes the chat after the user confirms; false when the user cancels. */
    private boolean deleteChat() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, fragmentController.getResource().getString("remove_chat_dialog"),
        new ButtonType[] { ButtonType.YES, ButtonType.CANCEL });
        alert.setTitle(fragmentController.getResource().getString("main_menu_1"));
        alert.setResizable(true);
        alert.showAndWait();
        if (alert.getResult() == ButtonType.YES) {
            // The session is deleted on the server, and true tells the caller to close the chat
            // pane.
            SendRequest.deleteSession(sessionInfo);
            return true;
        }
        return false;
    }

    /**
     * Same confirm pattern as clearChat, using the leave text as the question. A YES sends the
     * leave request.
     */
    private void leaveChat() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, fragmentController.getResource().getString("chat_group_menu_item10"),
        new ButtonType[] { ButtonType.YES, ButtonType.CANCEL });
        alert.setTitle(fragmentController.getResource().getString("main_menu_1"));
        alert.setResizable(true);
        alert.showAndWait();

        if (alert.getResult() == ButtonType.YES) {
            // Leaving removes the user from the group's parties, then deletes the chat.
            SendRequest.leaveSession(sessionInfo);
        }
    }

    /**
     * Toggles the first party's blocked status. Blocking also hides the input and any extra pane,
     * and unblocking shows the input again.
     */
    private void blockContact() {
        if (sessionInfo.getParties().isEmpty() && sessionInfo.getParties().size() > 1) {
            return;
        }
        // Only the first party is read, so this is meant for single-contact chats.
        ContactInfo contactInfo = sessionInfo.getParties().get(0);
        if (contactInfo.getStatus() != ContactInfo.STATUS_BLOCKED) {
            SendRequest.blockContact(contactInfo);
            // The input is hidden right after the request is sent, without waiting for an answer
            // from the server.
            fx_ChatBottomPane.setVisible(false); 
            if (hasExtraPane()) {
                fx_vbBottomContent.getChildren().remove(fx_vbBottomContent.getChildren().size() - 1);
            }
        } else {
            // Unblocking shows the input again, but call buttons and the menu keep their state
            // until initMenu runs again.
            SendRequest.unblockContact(contactInfo);
            fx_ChatBottomPane.setVisible(true);
        }
    }

    /**
     * Adds a message to the countdown list once. Adding the same id twice does nothing.
     */
    public void addHidenMessage(String id) {
        ClientApplication.toLog(TAG, "BroadcastContacts.ADD_HIDEN_MESSAGE " + hidenMessages);
        if (hidenMessages.contains(id)) {
            return;
        }
        hidenMessages.add(id);
        // The timing flag makes sure only one metronome task runs at a time. It is started by the
        // first id to be added.
        if (!timing) {
            timing = true;
            startTimer();
        }
    }

    /**
     * Removes every copy of the id. Going backwards keeps the indexes valid while items are
     * deleted.
     */
    public void removeHidenMessage(String id)
    {
        ClientApplication.toLog(TAG, "BroadcastContacts.REMOVE_HIDEN_MESSAGE " + hidenMessages);
        for (int i = hidenMessages.size() - 1; i >= 0; i--) {
            if (id.equals(hidenMessages.get(i))) {
                hidenMessages.remove(i);
            }
        }
        // With no ids left, timing is set to false, and the running task cancels itself on its
        // next tick.
        if (hidenMessages.isEmpty()&&timing)
        {
            timing=false;
        }
        
    }

    /**
     * True when the last bottom child is an extra pane (push-to-talk or record) after the input. A
     * reply pane goes above the input and is not one.
     */
    private boolean hasExtraPane() {
        // Example: children [reply, input, ptt] give index 1 < 2, so true. [reply, input] gives 1
        // < 1 and [input] gives 0 < 0, both false.
        return fx_vbBottomContent.getChildren().indexOf(fx_ChatBottomPane) < fx_vbBottomContent.getChildren().size() - 1;
    }

    /**
     * isOn true opens the record pane in place of any other extra pane. false closes it and
     * restores the push-to-talk pane when push mode is on.
     */
    private void initRecordPane(boolean isOn) {
        if (!isOn) {
            // The recorder is reset before the pane is removed, so closing the pane always stops a
            // recording.
            resetRecorder();
            if (hasExtraPane()) {
                fx_vbBottomContent.getChildren().remove(fx_vbBottomContent.getChildren().size() - 1);

                // The push-to-talk pane comes back only after the record pane has actually been
                // removed and push mode is on.
                if (isWalkieTalkie() && !hasExtraPane()) {
                    fx_vbBottomContent.getChildren().add(fx_spPTT);
                }
            }
        } else {
            // Opening replaces a push-to-talk pane with the record pane, so the two never show
            // together.
            if (hasExtraPane()) {
                fx_vbBottomContent.getChildren().remove(fx_vbBottomContent.getChildren().size() - 1);
            }
            if (!hasExtraPane()) {
                fx_vbBottomContent.getChildren().add(fx_spRecord);
            }
        }
        // The send icon records the pane state: MIC_WHITE means closed and MUTE_WHITE means open.
        // The send click handler reads this image to choose the next action.
        fx_ivSend.setImage(!isOn ? MIC_WHITE : MUTE_WHITE);
    }

    /**
     * Each call toggles recording. Starting turns the button red and ticks the time label, and
     * stopping turns it white and cancels the tick. Errors are only printed, so a failed start can
     * leave recording set to true.
     */
    private void voiceMessage() {
        try {
            if (!recording) {
                recording = true;
                // The recorder is created lazily from the connector's phone device and reused
                // until resetRecorder sets it to null.
                if (voiceMessageRecorder == null) {
                    voiceMessageRecorder = new VoiceMessageRecorder(ClientApplication.getInstance().getClientConnector().getPhoneDevice());
                }

                voiceMessageRecorder.startRecord();
                // The task runs on the shared Utils timer, so the label text is posted to the FX
                // thread with Platform.runLater.
                recordingTimeTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (voiceMessageRecorder != null) {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    final long duration = voiceMessageRecorder.getDuration();
                                    // The duration is formatted as mm:ss. For example, 65000 ms is
                                    // shown as "01:05".
                                    fx_lbRecordTime.setText(MMSS.format(new Date(duration)));
                                }
                            });
                        }
                    }
                };
                // First tick after 1 second, then one every second until stopped.
                Utils.getTimer().schedule(recordingTimeTask, 1000, 1000);
                fx_spButtonRecord.setStyle("-fx-background-color: red;");
            } else {
                recording = false;
                fx_spButtonRecord.setStyle("-fx-background-color: white;");
                // The recorder is stopped before the timer task is cancelled. The file and
                // duration stay with the recorder until it is reset or dropped.
                voiceMessageRecorder.stopRecord();
                recordingTimeTask.cancel();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the recorder's file, if one exists on disk, with the same lifetime rule as text.
     * Without a recorder nothing is sent.
     */
    private void sendVoiceMessage() {
        if (voiceMessageRecorder != null) {
            try {
                File file = voiceMessageRecorder.getFile();
                // A null or missing file sends nothing, for example when the pane is closed with
                // send before anything was recorded.
                if (file != null && file.exists()) {
                    Integer lifeTime = sessionInfo.getMessageLifetime();
                    SendRequest.sendFile(file, sessionInfo, (lifeTime != -1));
                }

            } catch (Exception ex) {
                Logger.getLogger(ChatListViewController.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
    }

    private void resetRecorder() {
        // While recording, voiceMessage toggles, so calling it here stops the recording before the
        // recorder is reset and the label cleared. After a stop (and send) the recorder is dropped,
        // so the next recording starts a new file; the sent file stays for the sending thread.
        if (recording) {
            voiceMessage();
            try {
                voiceMessageRecorder.reset();
            } catch (Exception ex) {
                Logger.getLogger(ChatListViewController.class.getName()).log(Level.SEVERE, null, ex);
            }
            fx_lbRecordTime.setText("00:00");
        } else {
            // Not recording: the recorder is dropped, so voiceMessage builds a new one for the
            // next recording.
            voiceMessageRecorder = null;
        }
    }

    /**
     * Starts a daemon timer that refreshes, once per second, the countdown of each registered cell
     * whose message id is in hidenMessages.
     */
    private void startTimer() {
        // A daemon timer does not keep the application running on exit.
        final Timer timer = new Timer("Metronome", true);
        countdownTask = new TimerTask() {
            @Override
            public void run() {
                // When timing has been set to false, the task cancels itself, and a later
                // addHidenMessage starts a new timer.
                if (!timing) {
                    try {
                        countdownTask.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // refresh the countdown of every visible self-destructing message
                        for (ChatListViewCell cell : chatCells.values()) {
                            MessageInfo messageInfo = cell.getMessageInfo();
                            if (messageInfo != null && messageInfo.getId() != null && hidenMessages.contains(messageInfo.getId())) {
                                cell.updateTimer();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
        };

        // Fixed-rate ticks start 1 second after the start, so countdowns move in steps of one
        // second.
        timer.scheduleAtFixedRate(countdownTask, 1000, 1000);
    }

    private static void configureFileChooser(final FileChooser fileChooser) {
        fileChooser.setTitle("View Files");
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
    }

    private void openFile(File file) {
        try {
            desktop.open(file);
        } catch (IOException ex) {
            Logger.getLogger(
                    getClass().getName()).log(
                            Level.SEVERE, null, ex
                    );
        }
    }
}
