/*
 * Renders chat messages as JavaFX list cells. For each message, getItemViewType picks a view type,
 * getLoader turns it into an FXML layout and a left or right side, bindView fills that layout
 * through one bind method per kind, and initBackground styles the bubble from its neighbours and
 * attaches a context menu. Link previews come from a background thread, either the YouTube oEmbed
 * endpoint or page meta tags read with Jsoup. They are cached by message id in ClientApplication
 * and ImageCache, and the cell is bound again on the FX thread. The fields messageInfo, mLLoader,
 * viewType and isRight are shared state: getLoader needs messageInfo set first, and every update
 * method reads the loader from the last load.
 */
package m1project.chat;

import com.sun.javafx.application.HostServicesDelegate;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import javafx.scene.text.TextAlignment;

import m1project.chat.holders.BaseHolders;
import m1project.connector.ClientApplication;
import m1project.utils.SendRequest;
import m1project.utils.image.ImageCache;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MenuInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * One instance is reused for many messages as the list scrolls, so updateItem rebuilds the layout
 * from FXML for each new item instead of patching the old nodes.
 */
public class ChatListViewCell extends ListCell<MessageInfo> {

    /**
     * View type codes that getItemViewType produces and getLoader, isRight, bindView and
     * initBackground switch on. The shown code only compares them for equality, so only their
     * distinctness matters.
     */
    private final int VIEW_LEFT_TEXT_TYPE = 0;
    private final int VIEW_LEFT_IMAGE_TYPE = 1;
    private final int VIEW_LEFT_GIF_TYPE = 2;
    private final int VIEW_LEFT_AUDIO_TYPE = 3;
    private final int VIEW_LEFT_VIDEO_TYPE = 4;
    private final int VIEW_RIGHT_TEXT_TYPE = 5;
    private final int VIEW_RIGHT_IMAGE_TYPE = 6;
    private final int VIEW_RIGHT_GIF_TYPE = 7;
    private final int VIEW_RIGHT_AUDIO_TYPE = 8;
    private final int VIEW_RIGHT_VIDEO_TYPE = 9;
    private final int VIEW_LEFT_CALL_TYPE = 10;
    private final int VIEW_RIGHT_CALL_TYPE = 21;
    private final int VIEW_DAY_TYPE = 11;
    private final int WEB_VIEW_LEFT_TYPE = 12;
    private final int WEB_VIEW_RIGHT_TYPE = 13;
    private final int TYPING_TYPE = 14;
    private final int VIEW_LEFT_FILE_TYPE = 15;
    private final int VIEW_LEFT_LOCATION_TYPE = 16;
    private final int VIEW_RIGHT_LOCATION_TYPE = 17;
    private final int VIEW_RIGHT_FILE_TYPE = 18;
    private final int VIEW_BOTS_TYPE = 19;
    private final int TYPE_COUNT = 20;
    /**
     * Recomputed by getLoader from the current message. bindView and initBackground read it, so it
     * always describes the layout that was loaded last.
     */
    private int viewType;
    /**
     * The chat session this cell belongs to. Its party count decides whether sender names and the
     * delivery-report menu item appear.
     */
    private SessionInfo sessionInfo;
    /**
     * Resource bundle taken from the controller. It supplies every user-visible string this cell
     * sets, such as menu titles and call texts.
     */
    private ResourceBundle bundles;
    private ChatListViewController chatListViewController;
    /**
     * Set by initBackground from the controller: whether the neighbouring message is grouped with
     * this one. Together they choose the bubble corners and the bottom gap.
     */
    private boolean isSamePreviousItem = false;
    private boolean isSameNextItem = false;
    /**
     * True when the message is drawn on the right side. getLoader sets it through isRight() before
     * anything is bound.
     */
    private boolean isRight = false;
    /**
     * Built once per cell and passed to BaseHolders.bind for every message, so the same Label
     * instance moves between the layouts this cell loads.
     */
    private Label fx_lbSender;

    /**
     * These four panes are injected by FXMLLoader when this cell is the controller, in updateItem.
     * getMessagePane assigns them from the loader namespace instead.
     */
    @FXML
    private BorderPane fx_RootPane;
    @FXML
    private HBox fx_hbBottomPadding;
    @FXML
    private BorderPane fx_BackPane;
    @FXML
    private StackPane fx_imBackPane;

    /**
     * Keeps the controller so the cell can register itself, ask about its neighbours and reach the
     * reply and forward actions. Only the sender label is built here; all layout waits for the
     * first item.
     */
    public ChatListViewCell(ChatListViewController controller, SessionInfo sessionInfo) {
        chatListViewController = controller;
        bundles = controller.getResourceBundle();
        this.sessionInfo = sessionInfo;
        fx_lbSender = new Label();
        fx_lbSender.setId("fx_lbSender");
        fx_lbSender.setStyle("-fx-text-fill: rgba(0, 0, 0, 0.54); -fx-font-family: \"Roboto\";"
                + "-fx-font-size: 12px;"
                + "-fx-line-height: 1.17;");
        // A 10 px left inset separates the sender name from the bubble edge.
        fx_lbSender.setPadding(new Insets(0, 0, 0, 10));

    }

    public ResourceBundle getResources() {
        return bundles;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public boolean isSamePreviousItem() {
        return isSamePreviousItem;
    }

    public boolean isSameNextItem() {
        return isSameNextItem;
    }

    /**
     * Loader of the layout currently shown. bindView, updateTimer, updateFileIcon and updateImage
     * look up nodes by fx:id in its namespace, so it must belong to the current message.
     */
    private FXMLLoader mLLoader;
    /**
     * The message currently bound. getLoader, every bind method and the context-menu handlers read
     * it when they run, not when they were created.
     */
    private MessageInfo messageInfo;

    public MessageInfo getMessageInfo() {
        return messageInfo;
    }

    /**
     * Builds a standalone node for one message, outside the list's cell cycle. It returns the root
     * pane, or null when the FXML cannot be loaded.
     */
    public Node getMessagePane(MessageInfo newMessageInfo) {
        messageInfo = newMessageInfo;
        mLLoader = getLoader();
        try {
            // No controller is set on this loader, so the @FXML fields are not injected; the next
            // lines fetch the panes from the namespace by their fx:id.
            mLLoader.load();
            System.err.println("mLLoader.getNamespace()=" + mLLoader.getNamespace());
            fx_RootPane = (BorderPane) mLLoader.getNamespace().get("fx_RootPane");
            fx_BackPane = (BorderPane) mLLoader.getNamespace().get("fx_BackPane");
            fx_hbBottomPadding = (HBox) mLLoader.getNamespace().get("fx_hbBottomPadding");
            fx_imBackPane = (StackPane) mLLoader.getNamespace().get("fx_imBackPane");
            // Here binding runs before initBackground, the reverse of updateItem. The fixed 261 px
            // width is set last, so it overrides the width initBackground chose.
            bindView();
            initBackground();
            fx_BackPane.setPrefWidth(261.0);
            fx_BackPane.setMaxWidth(261.0);
            return fx_RootPane;
        } catch (IOException ex) {
            Logger.getLogger(ChatListViewCell.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached only after a load failure, which has already been logged at SEVERE level.
        return null;
    }

    @Override
    protected void updateItem(MessageInfo newMessageInfo, boolean empty) {
        super.updateItem(newMessageInfo, empty);
        // Empty rows clear both text and graphic, so a reused cell shows nothing left over from
        // its last message.
        if (empty || newMessageInfo == null) {
            setText(null);
            setGraphic(null);
        } else {
            boolean reload = (messageInfo == null
                    || !messageInfo.getId().equals(newMessageInfo.getId()));
            messageInfo = newMessageInfo;
            // Uses the message id as the node id, so the row can be found by message.
            setId(messageInfo.getId());
            // The list's hidden cell that only measures rows is not registered, so that updates
            // of this message reach the row that shows it.
            if (getParent() == null || getParent().isVisible())
                chatListViewController.putCell(this);
            // Loading with this cell as controller fills the @FXML fields with the new layout's
            // panes. Every method that uses fx_BackPane, fx_imBackPane or fx_hbBottomPadding
            // depends on this.
            mLLoader = getLoader();
            mLLoader.setController(this);
            try {
                mLLoader.load();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // initBackground needs isRight and viewType, which getLoader has just set. bindView
            // then fills the content into the freshly injected panes.
            initBackground();
            bindView();
            // Keeps the row 20 px narrower than the list. A 400 px list gives 380 px rows, and the
            // binding follows later resizes.
            prefWidthProperty().bind(getListView().widthProperty().subtract(20));
            setMaxWidth(Region.USE_PREF_SIZE);
            setText(null);
            // The loaded root replaces any text, so the cell shows only the message layout.
            setGraphic(fx_RootPane);
        }
    }

    /**
     * Safe to call from any thread, because the refresh is posted to the FX thread. It works on
     * whatever layout mLLoader holds when the runnable runs.
     */
    public void updateTimer() {
        Platform.runLater(new Runnable() {
            public void run() {
                BaseHolders.updateTimer(mLLoader, ChatListViewCell.this);
            }
        });

    }

    /**
     * Day separator row: the label shows the message content as is, and a line is drawn across the
     * pane behind it.
     */
    private void bindDateCell() {
        Label fx_lbMessage = (Label) mLLoader.getNamespace().get("fx_lbMessage");
        fx_lbMessage.setText(messageInfo.getContent());
        StackPane sp = (StackPane) mLLoader.getNamespace().get("fx_spBackPane");
        sp.prefWidthProperty().bind(getListView().widthProperty().subtract(20));
        sp.setMaxWidth(Region.USE_PREF_SIZE);
        Pane pane = (Pane) mLLoader.getNamespace().get("fx_pPane");
        pane.prefWidthProperty().bind(sp.widthProperty().subtract(20));
        pane.prefHeightProperty().bind(sp.prefHeightProperty());
        // The line follows the pane height. For a height of 30 it is drawn at y = 15, from x = 0
        // to the stack pane's preferred width.
        pane.heightProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                Line line = new Line();
                line.setStartX(0.0f);
                line.setStartY(newValue.doubleValue() / 2);
                line.setEndX(sp.getPrefWidth());
                line.setEndY(newValue.doubleValue() / 2);
                line.setStyle("-fx-stroke: #e4e5e6;-fx-background-color: derive(-fx-control-inner-background,-20%);");
                pane.getChildren().add(line);
            }
        });
    }

    /**
     * Audio message: the text is the localized audio label, and an inline player is added only
     * when the file is on disk.
     */
    private void bindAudioFileCell() {
        ImageView fx_ivFileIcon = (ImageView) mLLoader.getNamespace().get("fx_ivFileIcon");
        Label fx_lbMessage = (Label) mLLoader.getNamespace().get("fx_lbMessage");
        // This local shadows the field, reading the back pane from the namespace, so the player is
        // attached to this layout's pane.
        BorderPane fx_BackPane = (BorderPane) mLLoader.getNamespace().get("fx_BackPane");
        fx_lbMessage.setAlignment(Pos.CENTER_LEFT);
        fx_lbMessage.setWrapText(true);
        fx_lbMessage.prefWidthProperty().bind(fx_BackPane.prefWidthProperty());
        // Without a local file no player is built, and the cell shows only the icon and label.
        if (((FileInfo) messageInfo).getFile()!=null && ((FileInfo) messageInfo).getFile().exists()){
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/chat/audioplayer_cell.fxml"));
                AudioPlayerController audioplayerController = new AudioPlayerController(((FileInfo) messageInfo).getFile());
                loader.setController(audioplayerController);            
                // The player layout has its own controller, which owns the file; a failure here is
                // logged and leaves the cell without a player.
                BorderPane fx_bpAudioPlayer = (BorderPane) loader.load();
                VBox fx_vbBackPane = (VBox) loader.getNamespace().get("fx_vbBackPane");
                fx_vbBackPane.prefWidthProperty().bind(this.prefWidthProperty());
                fx_bpAudioPlayer.prefWidthProperty().bind(this.prefWidthProperty());
                fx_bpAudioPlayer.setStyle("-fx-background-color: transparent;");
                fx_BackPane.setBottom(fx_bpAudioPlayer);
            } catch (Exception ex) {
                Logger.getLogger(ChatListViewCell.class.getName()).log(Level.SEVERE, null, ex);        
            }
        }
        // The label text is the bundle entry, not the message content, whether or not the player
        // was added.
        String mContent = getResources().getString("audiomessage");
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("mic_grey.svg");
        fx_ivFileIcon.setImage(img);
        BaseHolders.bind(mLLoader, this, sessionInfo, messageInfo, mContent, isRight, fx_lbSender);
    }

    /**
     * Generic file cell, also used for video, since bindView sends both here. The cast holds
     * because getItemViewType gives these view types only to FileInfo messages.
     */
    private void bindFileCell() {
        ImageView fx_ivFileIcon = (ImageView) mLLoader.getNamespace().get("fx_ivFileIcon");
        Label fx_lbMessage = (Label) mLLoader.getNamespace().get("fx_lbMessage");
        BorderPane fx_bpMessage = (BorderPane) mLLoader.getNamespace().get("fx_bpMessage");
        fx_lbMessage.setAlignment(Pos.CENTER_LEFT);
        fx_lbMessage.setWrapText(true);
        fx_lbMessage.prefWidthProperty().bind(fx_BackPane.prefWidthProperty());
        String mContent;
        // Sound files get the audio label and a microphone icon instead of a file-type icon.
        if (((FileInfo) messageInfo).isSound()) {
            mContent = getResources().getString("audiomessage");
            Image img = ClientApplication.getInstance().getImageCache().getSvgImage("mic_grey.svg");
            fx_ivFileIcon.setImage(img);
        } else {
            mContent = messageInfo.getContent();
            // The icon is looked up in the image cache by the message content.
            Image image = ClientApplication.getInstance().getImageCache().fileIcon(mContent);
            if (image != null) {
                fx_ivFileIcon.setImage(image);
            } else {
                // On a cache miss the default file image is shown first, then the message is
                // handed to the cache's getFileIcon. updateFileIcon is this cell's method for
                // swapping the icon later.
                fx_ivFileIcon.setImage(ClientApplication.getInstance().getImageCache().getDefaultFileImage());
                ClientApplication.getInstance().getImageCache().getFileIcon(messageInfo);
            }
            // Marks the icon as managed so it takes part in the row's layout.
            fx_ivFileIcon.setManaged(true);
        }
        BaseHolders.bind(mLLoader, this, sessionInfo, messageInfo, mContent, isRight, fx_lbSender);
    }

    /**
     * Incoming call record. The content is either a JSON object with string fields duration,
     * caller and called, or a bare integer number of seconds.
     */
    private void bindLeftCallCell() {
        ImageView fx_ivSender = (ImageView) mLLoader.getNamespace().get("fx_ivSender");
        Label fx_lbMessage = (Label) mLLoader.getNamespace().get("fx_lbMessage");
        Label tvMessageTime = (Label) mLLoader.getNamespace().get("fx_lbMessageTime");
        int duration = -1;
        String caller = "";
        String called = "";
        String file = "";
        try {
            // Non-JSON content throws JSONException here. That leaves duration at -1, which the
            // next block treats as the bare-number form.
            JSONObject object = new JSONObject(messageInfo.getContent());
            duration = Integer.parseInt(object.getString("duration"));
            caller = object.getString("caller");
            called = object.getString("called");
            if (caller == null || caller.length() == 0) {
                caller = messageInfo.getSenderName();
            }
        } catch (JSONException e) {
        }
        // For example, content 65 parses to 65 seconds. This parse expects plain digits once the
        // JSON form has failed.
        if (duration == -1) {
            duration = Integer.parseInt(messageInfo.getContent());
        }
        String message = "";

        // A duration of 0 selects the missed-call icon; any other duration selects the
        // incoming-call icon.
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage(duration == 0 ? "ic_phone_missed.svg" : "ic_phone_black_in.svg");
        if (img != null) {
            fx_ivSender.setImage(img);
        }
        if (duration == 0) {
            message = getResources().getString("session_message3");
        } else {
            message = getResources().getString("session_message1");
            // The duration is in seconds, and the formatter takes milliseconds. So 65 becomes
            // 65000 and is shown in parentheses after the text.
            message += " (" + ClientApplication.getInstance().getLifeTimeString(duration * 1000L) + ")";
        }

        fx_lbMessage.setText(message);

        // Converts the message time to local time before formatting. Any failure is swallowed and
        // the label keeps its FXML text.
        try {
            tvMessageTime.setText(ClientApplication.getInstance().getDateString(
                    ClientApplication.getInstance()
                            .getClientConnector().getLocalTime(messageInfo.getTime())));
        } catch (Exception e) {
        }

    }

    /**
     * Outgoing call record, parsed the same way as bindLeftCallCell. It always uses the outgoing
     * text, adding the duration only when it is not zero.
     */
    private void bindRightCallCell() {
        ImageView fx_ivReceiver = (ImageView) mLLoader.getNamespace().get("fx_ivReceiver");
        Label fx_lbMessage = (Label) mLLoader.getNamespace().get("fx_lbMessage");
        Label tvMessageTime = (Label) mLLoader.getNamespace().get("fx_lbMessageTime");
        int duration = -1;
        String caller = "";
        String called = "";
        String file = "";
        try {
            JSONObject object = new JSONObject(messageInfo.getContent());
            duration = Integer.parseInt(object.getString("duration"));
            caller = object.getString("caller");
            called = object.getString("called");
            if (caller == null || caller.length() == 0) {
                caller = messageInfo.getSenderName();
            }
        } catch (JSONException e) {
        }
        if (duration == -1) {
            duration = Integer.parseInt(messageInfo.getContent());
        }
        String message = "";
        // The outgoing icon is requested with a second flag set to false.
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_phone_black_out.svg", false);
        if (img != null) {
            fx_ivReceiver.setImage(img);
        }
        message = getResources().getString("session_message2");
        // For example, duration 30 appends the formatted 30000 ms; duration 0 leaves the plain
        // outgoing text.
        if (duration != 0) {
            message += " (" + ClientApplication.getInstance().getLifeTimeString(duration * 1000L) + ")";
        }
        fx_lbMessage.setText(message);
        try {
            long time = ClientApplication.getInstance()
                    .getClientConnector().getLocalTime(messageInfo.getTime());
            tvMessageTime.setText(ClientApplication.getInstance().getDateString(time));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Link preview cell. It shows the whole message as a hyperlink, then fills title, description
     * and image from cached preview data, or starts a fetch when none is cached.
     */
    private void bindLinkCell() {
        BorderPane fx_bpImage = (BorderPane) mLLoader.getNamespace().get("fx_bpImage");
        // The image area is a square whose side is the cache's maximum image side.
        fx_bpImage.setPrefHeight(ImageCache.maxImageSide);
        fx_bpImage.setPrefWidth(ImageCache.maxImageSide);
        final ImageView fx_ivImage = (ImageView) mLLoader.getNamespace().get("fx_ivImage");
        final Label fx_lbTitle = (Label) mLLoader.getNamespace().get("fx_lbTitle");
        fx_lbTitle.setWrapText(true);
        final Label fx_lbDescription = (Label) mLLoader.getNamespace().get("fx_lbDescription");
        fx_lbDescription.setWrapText(true);
        final Hyperlink link = (Hyperlink) mLLoader.getNamespace().get("fx_Hyperlink");
        link.setPadding(new Insets(0, 0, 0, 20));
        // The hyperlink shows the entire message content, but a click opens only the URL that
        // getUrl extracts from it.
        link.setText(messageInfo.getContent());
        link.setStyle("-fx-font-family: \"Roboto-Regular\";-fx-font-size: 14px;"
                + "-fx-line-height: 1.19;");
        link.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                HostServicesDelegate hostServices = HostServicesDelegate.getInstance(ClientApplication.getInstance().getM1Project());
                hostServices.showDocument(getUrl(link.getText()));
            }
        });
        // Preview array indexed by WEB_TITLE, WEB_DESCRIPTION and WEB_IMAGE, cached by message id.
        // getLinkView stores it once a fetch succeeds.
        final Object[] linkMessages = ClientApplication.getLinkMessage(messageInfo.getId());
        if (linkMessages != null) {
            // Node updates are posted to the FX thread. This lets the method be reached from
            // getLinkView's runLater as well as from normal binding.
            Platform.runLater(new Runnable() {
                public void run() {
                    if (linkMessages[WEB_DESCRIPTION] != null) {
                        fx_lbDescription.setText(linkMessages[WEB_DESCRIPTION].toString());
                    } else {
                        fx_lbDescription.setText("");
                    }
                    if (linkMessages[WEB_TITLE] != null) {
                        fx_lbTitle.setText(linkMessages[WEB_TITLE].toString());
                    } else {
                        fx_lbTitle.setText("");
                    }
                    // The image itself lives in ImageCache under the message id. getLinkView puts
                    // it there only if it could load the image URL.
                    if (linkMessages[WEB_IMAGE] != null) {
                        Image image = ClientApplication.getInstance().getImageCache().getImage(messageInfo.getId());
                        if (image != null) {
                            // Crops a centered square of the shorter side. A 400 x 300 image gives
                            // a 300 px square with viewport x = 50 and y = 0.
                            double newMeasure = (image.getWidth() < image.getHeight()) ? image.getWidth() : image.getHeight();
                            double x = (image.getWidth() - newMeasure) / 2;
                            double y = (image.getHeight() - newMeasure) / 2;
                            Rectangle2D rect = new Rectangle2D(x, y, newMeasure, newMeasure);
                            fx_ivImage.setViewport(rect);
                            fx_ivImage.setFitWidth(image.getWidth());
                            fx_ivImage.setFitHeight(image.getHeight());
                            fx_ivImage.setSmooth(true);
                            fx_ivImage.setImage(image);
                        }
                    } else {
                        // With no preview image URL, the default image is cropped the same way.
                        Image image = ClientApplication.getInstance().getImageCache().getDefaultImageImage();
                        double newMeasure = (image.getWidth() < image.getHeight()) ? image.getWidth() : image.getHeight();
                        double x = (image.getWidth() - newMeasure) / 2;
                        double y = (image.getHeight() - newMeasure) / 2;
                        Rectangle2D rect = new Rectangle2D(x, y, newMeasure, newMeasure);
                        fx_ivImage.setViewport(rect);
                        fx_ivImage.setFitWidth(image.getWidth());
                        fx_ivImage.setFitHeight(image.getHeight());
                        fx_ivImage.setSmooth(true);
                        fx_ivImage.setImage(image);

                    }

                }
            });
        } else {
            // No cached preview yet: the fetch runs on a background thread and binds this cell
            // again when it is done.
            getLinkView();
        }
        // The originator label is handled only for incoming messages, in status NEW or RECEIVED.
        if (messageInfo.getStatus() == MessageInfo.STATUS_NEW
                || messageInfo.getStatus() == MessageInfo.STATUS_RECEIVED) {
            Label fx_lbOriginator = (Label) mLLoader.getNamespace().get("fx_lbOriginator");
            // With more than one party, the sender is named: the contact's name if it is known,
            // otherwise the sender name stored on the message.
            if (sessionInfo.getParties().size() > 1) {
                ContactInfo contactInfo = ClientApplication.getInstance()
                        .getClientConnector().getContact(messageInfo.getSenderId());
                if (!fx_lbOriginator.isVisible()) {
                    fx_lbOriginator.setVisible(true);
                }
                fx_lbOriginator.setText(contactInfo != null ? contactInfo.getName() : messageInfo.getSenderName());
            } else if (fx_lbOriginator.isVisible()) {
                fx_lbOriginator.setVisible(false);
            }
        }
        // Content is passed as null here; the link text was already set on the hyperlink above.
        BaseHolders.bind(mLLoader, this, sessionInfo, messageInfo, null, isRight, fx_lbSender);
    }

    /**
     * Image file cell. It shows a cached content image, or a placeholder while the cache is asked
     * to fetch the file for this session.
     */
    private void bindImageCell() {
        ImageView fx_ivImage = (ImageView) mLLoader.getNamespace().get("fx_ivImage");
        BorderPane fx_bpImage = (BorderPane) mLLoader.getNamespace().get("fx_bpImage");
        fx_bpImage.setPrefHeight(ImageCache.maxImageSide);
        fx_bpImage.setPrefWidth(ImageCache.maxImageSide);
        final FileInfo fileInfo = (FileInfo) messageInfo;
        // A null result means the image is not cached yet.
        Image image = ClientApplication.getInstance().getImageCache().getContentImage(fileInfo);
        if (image == null) {
            try {
                image = ClientApplication.getInstance().getImageCache().getDefaultImageImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Passes the session id and file info to the cache so the image can be fetched;
            // updateImage is this cell's method for showing it later.
            ClientApplication.getInstance().getImageCache().getFileImage(sessionInfo.getSessionId(), fileInfo);
        }
        if (image != null) {
            // Centered square crop. A 200 x 500 image gives a 200 px square with x = 0 and y =
            // 150.
            double newMeasure = (image.getWidth() < image.getHeight()) ? image.getWidth() : image.getHeight();
            double x = (image.getWidth() - newMeasure) / 2;
            double y = (image.getHeight() - newMeasure) / 2;
            Rectangle2D rect = new Rectangle2D(x, y, newMeasure, newMeasure);
            fx_ivImage.setViewport(rect);
            fx_ivImage.setFitWidth(image.getWidth());
            fx_ivImage.setFitHeight(image.getHeight());
            fx_ivImage.setSmooth(true);
            fx_ivImage.setImage(image);
        }
        if (messageInfo.getStatus() == MessageInfo.STATUS_NEW
                || messageInfo.getStatus() == MessageInfo.STATUS_RECEIVED) {
            Label fx_lbOriginator = (Label) mLLoader.getNamespace().get("fx_lbOriginator");
            if (sessionInfo.getParties().size() > 1) {
                ContactInfo contactInfo = ClientApplication.getInstance()
                        .getClientConnector().getContact(messageInfo.getSenderId());
                if (!fx_lbOriginator.isVisible()) {
                    fx_lbOriginator.setVisible(true);
                }
                fx_lbOriginator.setText(contactInfo != null ? contactInfo.getName() : messageInfo.getSenderName());
            } else if (fx_lbOriginator.isVisible()) {
                fx_lbOriginator.setVisible(false);
            }
        }
        // A double primary click opens the local file with the desktop's default application.
        // Nothing happens when the file is not on disk.
        fx_ivImage.addEventHandler(MouseEvent.MOUSE_CLICKED,
                new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        if (event.getButton().equals(MouseButton.PRIMARY)) {
                            if (event.getClickCount() == 2) {
                                if (fileInfo.getFile() != null
                                        && fileInfo.getFile().exists()) {
                                    final File file = fileInfo.getFile();
                                    // Desktop.open runs on its own thread so the FX thread is not
                                    // held while the system opens the file. Failures are only
                                    // logged.
                                    new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                Desktop.getDesktop().open(file);
                                            } catch (Exception ex) {
                                                Logger.getLogger(ChatListViewCell.class.getName()).log(Level.SEVERE, null, ex);
                                            }
                                        }
                                    }).start();
                                }
                            }
                        }
                    }
                });

        BaseHolders.bind(mLLoader, this, sessionInfo, messageInfo, null, isRight, fx_lbSender);
    }

    /**
     * Location cell: address text from the cache plus a map image, cropped square.
     */
    private void bindLocationCell() {
        final ImageView fx_ivImage = (ImageView) mLLoader.getNamespace().get("fx_ivImage");
        BorderPane fx_bpImage = (BorderPane) mLLoader.getNamespace().get("fx_bpImage");
        Label fx_lbMessage = (Label) mLLoader.getNamespace().get("fx_lbMessage");
        fx_lbMessage.setWrapText(true);
        fx_lbMessage.setTextAlignment(TextAlignment.LEFT);
        // The label's preferred width follows the back pane, so long addresses wrap inside the
        // bubble.
        fx_lbMessage.prefWidthProperty().bind(fx_BackPane.prefWidthProperty());
        fx_bpImage.setPrefHeight(ImageCache.maxImageSide);
        fx_bpImage.setPrefWidth(ImageCache.maxImageSide);
        // BaseHolders.bind runs before the address text is set, so the address is the last write
        // to the message label in this method.
        BaseHolders.bind(mLLoader, this, sessionInfo, messageInfo, null, isRight, fx_lbSender);
        String address = ClientApplication.getInstance().getImageCache().getLoactionAddress(messageInfo);
        // An empty address leaves the label as the layout and BaseHolders left it.
        if (!address.isEmpty()) {
            String mess = "";
            if ((messageInfo.getStatus() == MessageInfo.STATUS_NEW
                    || messageInfo.getStatus() == MessageInfo.STATUS_RECEIVED)
                    && sessionInfo.getParties().size() > 1) {
                ContactInfo contactInfo = ClientApplication.getInstance()
                        .getClientConnector().getContact(messageInfo.getSenderId());
                // The contact name is prefixed only for incoming messages in sessions with more
                // than one party. The result reads name, then the localized location phrase, then
                // the address, joined by " : ".
                mess += contactInfo.getName() + " : ";
            }
            mess += bundles.getString("my_location_is") + " : ";
            fx_lbMessage.setText(mess + address);
        }
        // A missing location image falls back to the default image, without a fetch request like
        // the one in the image cell.
        Image image = ClientApplication.getInstance().getImageCache().getLoactionImage(messageInfo);
        if (image == null) {
            try {
                image = ClientApplication.getInstance().getImageCache().getDefaultImageImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (image != null) {
            double newMeasure = (image.getWidth() < image.getHeight()) ? image.getWidth() : image.getHeight();
            double x = (image.getWidth() - newMeasure) / 2;
            double y = (image.getHeight() - newMeasure) / 2;
            Rectangle2D rect = new Rectangle2D(x, y, newMeasure, newMeasure);
            fx_ivImage.setViewport(rect);
            fx_ivImage.setFitWidth(image.getWidth());
            fx_ivImage.setFitHeight(image.getHeight());
            fx_ivImage.setSmooth(true);
            fx_ivImage.setImage(image);
        }
    }

    /**
     * Text message cell. Some message types and fixed phrases are replaced by localized text
     * before BaseHolders.bind gets the content.
     */
    private void bindMessageCell() {
        Label fx_lbMessage = (Label) mLLoader.getNamespace().get("fx_lbMessage");
        fx_lbMessage.setWrapText(true);
        fx_lbMessage.setTextAlignment(TextAlignment.LEFT);
        fx_lbMessage.prefWidthProperty().bind(fx_BackPane.prefWidthProperty());
        String mContent = messageInfo.getContent();
        if (messageInfo.getType() == 10) {
            // Only the part before the first '<' is kept. For example, "Name <x>" becomes "Name".
            if (mContent.indexOf("<") != -1) {
                mContent = mContent.substring(0, mContent.indexOf("<")).trim();
            }
            // Status 9 selects the phone keys, other statuses the info keys. Within each, incoming
            // messages use the key without the trailing underscore.
            if (messageInfo.getStatus() == 9) {
                fx_lbMessage.setText(getResources().getString((messageInfo.getStatus() == MessageInfo.STATUS_NEW
                        || messageInfo.getStatus() == MessageInfo.STATUS_RECEIVED)
                        ? "chat_contact_phone" : "chat_contact_phone_") + ": " + mContent);

            } else {
                fx_lbMessage.setText(getResources().getString((messageInfo.getStatus() == MessageInfo.STATUS_NEW
                        || messageInfo.getStatus() == MessageInfo.STATUS_RECEIVED)
                        ? "chat_contact_info" : "chat_contact_info_") + ": " + mContent);

            }

        } else if (messageInfo.getType() == MessageInfo.TYPE_ADDED
                || messageInfo.getType() == MessageInfo.TYPE_REMOVED) {
            // For added or removed members the content is a comma-separated list of user ids.
            // getName turns it into display names, and a failure logs and keeps the raw ids.
            if (messageInfo.getType() == MessageInfo.TYPE_ADDED) {
                try {
                    mContent = getName(mContent) + " " + getResources().getString("added_to_conference");
                } catch (Exception e) {
                    ClientApplication.errorToLog(e);
                }
            } else if (messageInfo.getType() == MessageInfo.TYPE_REMOVED) {
                try {
                    mContent = getName(mContent) + " " + getResources().getString("remove_from_conference");
                } catch (Exception e) {
                    ClientApplication.errorToLog(e);
                }
            }

        } else if (mContent.equals("contact accepted") || mContent.startsWith("I have added you")) {
            // The fixed acceptance phrases are shown as localized text. Incoming messages use the
            // key with a trailing underscore, outgoing ones the key without it.
            if (messageInfo.getStatus() == MessageInfo.STATUS_NEW
                    || messageInfo.getStatus() == MessageInfo.STATUS_RECEIVED) {
                mContent = getResources().getString("chat_accepted_message_");

            } else {
                mContent = getResources().getString("chat_accepted_message");
            }
        } else if (mContent.trim().startsWith("Hello! Please add me to your M1 contact list.")) {
            // The fixed invitation phrase is replaced by the localized invitation text.
            mContent = getResources().getString("add_invite");
        }

        BaseHolders.bind(mLLoader, this, sessionInfo, messageInfo, mContent, isRight, fx_lbSender);
    }

    /**
     * Bot message: the text is bound as for a plain message, then the menu grid is built below it.
     */
    private void bindBotCell() {
        Label fx_lbMessage = (Label) mLLoader.getNamespace().get("fx_lbMessage");
        fx_lbMessage.setWrapText(true);
        fx_lbMessage.setTextAlignment(TextAlignment.LEFT);
        fx_lbMessage.prefWidthProperty().bind(fx_BackPane.prefWidthProperty());
        VBox fx_vbMenu = (VBox) mLLoader.getNamespace().get("fx_vbMenu");
        String mContent = messageInfo.getContent();
        BaseHolders.bind(mLLoader, this, sessionInfo, messageInfo, mContent, isRight, fx_lbSender);
        // The menu is built after the common binding, through a runnable posted to the FX thread.
        setBotInfo(fx_vbMenu);

    }

    /**
     * Builds a grid of menu buttons from the MenuInfo. Each entry map carries "text" and "image"
     * strings. Any exception, including a zero column count, is printed and leaves the grid partly
     * built or empty.
     */
    private void setBotInfo(final VBox fx_vbMenu) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Map> menu = ((MenuInfo) messageInfo).getMenu();
                    // A message without menu entries shows only its text.
                    if (menu == null) {
                        return;
                    }

                    int columns = ((MenuInfo) messageInfo).getColumns();
                    int rows = ((MenuInfo) messageInfo).getRows();
                    int rowHeight = ((MenuInfo) messageInfo).getRowHeight();
                    int mmargin = 2;
                    // Column width is the back pane width minus the outer margins and the
                    // per-column margins, divided by the column count. With 261 px, 3 columns and
                    // a margin of 2: (261 - 6 - 12) / 3 = 81.
                    int columnWidth = ((fx_BackPane.prefWidthProperty()).intValue()
                            - 3 * mmargin - columns * 2 * mmargin) / columns;
                    System.err.println("setBotInfo columns=" + columns
                            + " rows=" + rows + " rowHeight=" + rowHeight + " columnWidth=" + columnWidth);
                    List<HBox> items = new ArrayList<>();
                    for (Map map : menu) {
                        String title = (String) map.get("text");
                        String unicode = (String) map.get("image");
                        // The image value is a Unicode code point written as U+ followed by hex
                        // digits. The prefix is removed before conversion.
                        unicode = unicode.replace("U+", "");
                        String pair = "";
                        // Four hex digits fit in one Java char and are unescaped directly. Longer
                        // values, such as U+1F600, go through getSurrogatePair.
                        if (unicode.length() == 4) {
                            pair = StringEscapeUtils.unescapeJava("\\u" + unicode);
                        } else {
                            pair = getSurrogatePair(unicode);
                        }
                        HBox item = new HBox();
                        item.setPadding(new Insets(5, 5, 5, 5));
                        item.prefWidthProperty().setValue(columnWidth);
                        item.setPrefHeight(rowHeight);
                        item.setStyle("-fx-border-color: red;");
                        Label uniLabel = new Label();
                        uniLabel.prefHeightProperty().bind(item.prefHeightProperty());
                        // The symbol label's height follows the item's preferred height.
                        uniLabel.prefWidth(rowHeight);
                        uniLabel.setText(pair);
                        uniLabel.setPadding(new Insets(5, 10, 5, 10));
                        uniLabel.setStyle("-fx-font-family: \"Roboto-Regular\";-fx-font-size: 14px;"
                                + "-fx-line-height: 1.19;");
                        item.getChildren().add(uniLabel);
                        // Titles that look like links get no text label, so the item shows only
                        // its symbol.
                        if (!isLink(title)) {
                            Label textLabel = new Label();
                            textLabel.setPadding(new Insets(5, 5, 5, 5));
                            textLabel.setPrefHeight(rowHeight);
                            textLabel.setStyle("-fx-text-fill: black;-fx-font-family: \"Roboto-Regular\";"
                                    + "-fx-font-size: 14px;-fx-line-height: 1.19;");
                            textLabel.setText(title);
                            textLabel.setAlignment(Pos.CENTER);
                            // Clicking the text sends that text as a new message in this session.
                            textLabel.addEventHandler(MouseEvent.MOUSE_CLICKED,
                                    new EventHandler<MouseEvent>() {
                                        @Override
                                        public void handle(MouseEvent event) {
                                            String message = textLabel.getText();
                                            SendRequest.sendMessage(message, sessionInfo, false);
                                            event.consume();
                                        }
                                    });
                            item.getChildren().add(textLabel);
                        }
                        items.add(item);
                    }
                    // Items fill the grid row by row. With 5 items, 2 columns and 3 rows, the rows
                    // hold items 0-1, 2-3 and 4.
                    int current = -1;
                    for (int row = 0; row < rows; row++) {
                        HBox rowItems = new HBox();
                        rowItems.prefWidthProperty().setValue(fx_BackPane.prefWidthProperty().intValue()
                                - 2 * mmargin);
                        rowItems.setPrefHeight(rowHeight);
                        for (int col = 0; col < columns; col++) {
                            current++;
                            // Stops filling once the items run out. Rows after that are still
                            // added, but empty, and items beyond rows times columns are never
                            // shown.
                            if (current >= items.size()) {
                                break;
                            }
                            HBox item = items.get(current);
                            rowItems.getChildren().add(item);
                        }
                        // Rows are inserted by index, starting at the top of the menu box.
                        fx_vbMenu.getChildren().add(row, rowItems);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    private boolean isLink(String content) {
        return (!content.startsWith(ClientApplication.LOCATION_PREFIX)
                && (content.indexOf("http://") != -1 || content.indexOf("https://") != -1
                || content.indexOf("www.") != -1));
    }

    /**
     * Converts a code point above U+FFFF, given as hex text, into its UTF-16 surrogate pair. Any
     * parse error prints and returns an empty string.
     */
    private String getSurrogatePair(String hexNumber) {
        String pair = "";
        hexNumber = hexNumber.trim();
        try {
            // For 1F600: 0x1F600 - 0x10000 = 0xF600. 0xF600 / 0x400 = 0x3D gives high 0xD83D, and
            // 0xF600 % 0x400 = 0x200 gives low 0xDE00.
            double H = Math.floor((Long.parseLong(hexNumber, 16) - 0x10000L) / 0x400L) + 0xD800;
            double L = (Long.parseLong(hexNumber, 16) - 0x10000L) % 0x400 + 0xDC00;
            pair = StringEscapeUtils.unescapeJava("\\u"
                    + Long.toHexString((int) H).toUpperCase())
                    + StringEscapeUtils.unescapeJava("\\u"
                            + Long.toHexString((int) L).toUpperCase());
        } catch (Exception ex) {
            ex.printStackTrace();
            pair = "";
        }
        return pair;
    }

    /**
     * Sends each view type to its bind method; left and right variants share one method. The
     * method reads mLLoader, so a layout must already be loaded.
     */
    private void bindView() {
        switch (viewType) {
            case VIEW_LEFT_IMAGE_TYPE:
            case VIEW_RIGHT_IMAGE_TYPE:
                bindImageCell();
                break;
            case VIEW_LEFT_TEXT_TYPE:
            case VIEW_RIGHT_TEXT_TYPE:
                bindMessageCell();
                break;
            case VIEW_LEFT_VIDEO_TYPE:
            case VIEW_RIGHT_VIDEO_TYPE:
            case VIEW_LEFT_FILE_TYPE:
            case VIEW_RIGHT_FILE_TYPE:
                bindFileCell();
                break;
            case VIEW_LEFT_AUDIO_TYPE:
            case VIEW_RIGHT_AUDIO_TYPE:
                bindAudioFileCell();
                break;
            case VIEW_LEFT_CALL_TYPE:
                bindLeftCallCell();
                break;
            case VIEW_RIGHT_CALL_TYPE:
                bindRightCallCell();
                break;
            case VIEW_DAY_TYPE:
                bindDateCell();
                break;
            case WEB_VIEW_LEFT_TYPE:
            case WEB_VIEW_RIGHT_TYPE:
                bindLinkCell();
                break;
            case VIEW_LEFT_LOCATION_TYPE:
            case VIEW_RIGHT_LOCATION_TYPE:
                bindLocationCell();
                break;
            case VIEW_BOTS_TYPE:
                bindBotCell();
                break;
            // TYPING_TYPE, and any other unlisted type, binds nothing.
            default:
                break;
        }

    }

    /**
     * Sets isRight from viewType. TYPING_TYPE matches no case, so isRight then keeps its value
     * from the previous message this cell showed.
     */
    private void isRight() {
        switch (viewType) {
            case VIEW_LEFT_IMAGE_TYPE:
            case VIEW_LEFT_TEXT_TYPE:
            case VIEW_LEFT_VIDEO_TYPE:
            case VIEW_LEFT_AUDIO_TYPE:
            case VIEW_LEFT_FILE_TYPE:
            case VIEW_LEFT_CALL_TYPE:
            case WEB_VIEW_LEFT_TYPE:
            case VIEW_LEFT_LOCATION_TYPE:
            case VIEW_BOTS_TYPE:
                isRight = false;
                break;
            case VIEW_RIGHT_IMAGE_TYPE:
            case VIEW_RIGHT_TEXT_TYPE:
            case VIEW_RIGHT_VIDEO_TYPE:
            case VIEW_RIGHT_AUDIO_TYPE:
            case VIEW_RIGHT_FILE_TYPE:
            case VIEW_RIGHT_CALL_TYPE:
            case WEB_VIEW_RIGHT_TYPE:
            case VIEW_RIGHT_LOCATION_TYPE:
            // Day separators are treated as right-side items for the side-dependent styling.
            case VIEW_DAY_TYPE:
                isRight = true;
                break;
        }

    }

    /**
     * Computes the view type and side for the current messageInfo, then returns a new, not yet
     * loaded FXMLLoader for the matching layout.
     */
    private FXMLLoader getLoader() {
        String fxml = "";
        // messageInfo must already hold the item to show, because the classification reads it.
        viewType = getItemViewType();

        isRight();
        switch (viewType) {
            case VIEW_LEFT_IMAGE_TYPE:
                fxml = "/resources/fxml/chatleft/image_cell.fxml";
                break;
            case VIEW_LEFT_TEXT_TYPE:
                fxml = "/resources/fxml/chatleft/message_cell.fxml";
                break;
            case VIEW_RIGHT_IMAGE_TYPE:
                fxml = "/resources/fxml/chatright/image_cell.fxml";
                break;
            case VIEW_LEFT_AUDIO_TYPE:
            case VIEW_LEFT_VIDEO_TYPE:
            case VIEW_LEFT_FILE_TYPE:
                // Left audio, video and generic files share one layout; the right side does the
                // same in the next cases.
                fxml = "/resources/fxml/chatleft/file_cell.fxml";
                break;
            case VIEW_RIGHT_AUDIO_TYPE:
            case VIEW_RIGHT_VIDEO_TYPE:
                fxml = "/resources/fxml/chatright/file_cell.fxml";
                break;
            case VIEW_RIGHT_FILE_TYPE:
                fxml = "/resources/fxml/chatright/file_cell.fxml";
                break;
            case VIEW_RIGHT_TEXT_TYPE:
                fxml = "/resources/fxml/chatright/message_cell.fxml";
                break;
            case VIEW_LEFT_CALL_TYPE:
                fxml = "/resources/fxml/chatleft/call_cell.fxml";
                break;
            case VIEW_RIGHT_CALL_TYPE:
                fxml = "/resources/fxml/chatright/call_cell.fxml";
                break;
            case VIEW_DAY_TYPE:
                fxml = "/resources/fxml/chatleft/date_cell.fxml";
                break;
            case WEB_VIEW_LEFT_TYPE:
                fxml = "/resources/fxml/chatleft/link_cell.fxml";
                break;
            case WEB_VIEW_RIGHT_TYPE:
                fxml = "/resources/fxml/chatright/link_cell.fxml";
                break;
            case VIEW_LEFT_LOCATION_TYPE:
                fxml = "/resources/fxml/chatleft/location_cell.fxml";
                break;
            case VIEW_RIGHT_LOCATION_TYPE:
                fxml = "/resources/fxml/chatright/location_cell.fxml";
                break;
            case VIEW_BOTS_TYPE:
                // Bot menus exist only as a left-side layout.
                fxml = "/resources/fxml/chatleft/bot_cell.fxml";
                break;
        }
        getItemViewType();
        // A new loader is created on every call, so each load produces a new node tree.
        return new FXMLLoader(getClass().getResource(fxml));
    }

    /**
     * Classifies the current message. Call, typing, menu and day types are checked first.
     * Otherwise NEW or RECEIVED status means the left side and anything else the right; on each
     * side, links come before locations, then text-like types, then file kinds.
     */
    public int getItemViewType() {
        int result = VIEW_LEFT_TEXT_TYPE;
        // For call messages the status alone picks the side: the listed statuses give the left
        // call layout, all others the right one.
        if (messageInfo.getType() == MessageInfo.TYPE_CALL) {
            if (messageInfo.getStatus() == 12
                    || messageInfo.getStatus() == MessageInfo.STATUS_CALL_IN
                    || messageInfo.getStatus() == MessageInfo.STATUS_CALL_IN
                    || messageInfo.getStatus() == 13) {
                result = VIEW_LEFT_CALL_TYPE;
            } else {
                result = VIEW_RIGHT_CALL_TYPE;
            }
        } else if (messageInfo.getType() == MessageInfo.TYPE_TYPING) {
            result = TYPING_TYPE;
        } else if (messageInfo.getType() == MessageInfo.TYPE_MENU
                && (messageInfo instanceof MenuInfo)) {
            // The menu layout needs both the menu type and a MenuInfo instance, because
            // bindBotCell casts to it.
            result = VIEW_BOTS_TYPE;
        } else if (messageInfo.getType() == 1001) {
            // Type 1001 marks a day separator row.
            result = VIEW_DAY_TYPE;
        } else if (messageInfo.getStatus() == MessageInfo.STATUS_NEW
                || messageInfo.getStatus() == MessageInfo.STATUS_RECEIVED) {
            if (messageInfo.getType() == 7
                    || isLink(messageInfo.getContent())) {
                result = WEB_VIEW_LEFT_TYPE;
            } else if (messageInfo.getType() == MessageInfo.TYPE_LOCATION
                    || messageInfo.getContent().startsWith(ClientApplication.LOCATION_PREFIX)
                    || messageInfo.getContent().indexOf("/maps/search/") != -1) {
                // On the left, content containing /maps/search/ also counts as a location; the
                // right side has no such check.
                result = VIEW_LEFT_LOCATION_TYPE;
            } else if (messageInfo.getType() == MessageInfo.TYPE_TEXT
                    || messageInfo.getType() == 16
                    || messageInfo.getType() == MessageInfo.TYPE_TEXT
                    || messageInfo.getType() == MessageInfo.TYPE_ADDED
                    || messageInfo.getType() == 12
                    || messageInfo.getType() == MessageInfo.TYPE_REMOVED
                    || messageInfo.getType() == 10) {
                result = VIEW_LEFT_TEXT_TYPE;
            } else if (messageInfo instanceof FileInfo) {
                // File subtypes are tested in the order image, video, sound; anything else is a
                // generic file.
                FileInfo fileInfo = (FileInfo) messageInfo;
                if (fileInfo.isImage()) {
                    result = VIEW_LEFT_IMAGE_TYPE;
                } else if (fileInfo.isVideo()) {
                    result = VIEW_LEFT_VIDEO_TYPE;
                } else if (fileInfo.isSound()) {
                    result = VIEW_LEFT_AUDIO_TYPE;
                } else {
                    result = VIEW_LEFT_FILE_TYPE;
                }
            }
        } else {
            // Right side, used for every status other than NEW or RECEIVED. Unlike the left side,
            // unmatched messages fall back explicitly to right text below.
            if (messageInfo.getType() == 7
                    || isLink(messageInfo.getContent())) {
                result = WEB_VIEW_RIGHT_TYPE;
            } else if (messageInfo.getType() == MessageInfo.TYPE_LOCATION
                    || messageInfo.getContent().startsWith(ClientApplication.LOCATION_PREFIX)) {
                result = VIEW_RIGHT_LOCATION_TYPE;
            } else if (messageInfo.getType() == MessageInfo.TYPE_TEXT
                    || messageInfo.getType() == 16
                    || messageInfo.getType() == MessageInfo.TYPE_TEXT
                    || messageInfo.getType() == MessageInfo.TYPE_ADDED
                    || messageInfo.getType() == 12
                    || messageInfo.getType() == MessageInfo.TYPE_REMOVED
                    || messageInfo.getType() == 10) {
                result = VIEW_RIGHT_TEXT_TYPE;
            } else if (messageInfo instanceof FileInfo) {
                FileInfo fileInfo = (FileInfo) messageInfo;
                if (fileInfo.isImage()) {
                    result = VIEW_RIGHT_IMAGE_TYPE;
                } else if (fileInfo.isVideo()) {
                    result = VIEW_RIGHT_VIDEO_TYPE;
                } else if (fileInfo.isSound()) {
                    result = VIEW_RIGHT_AUDIO_TYPE;
                } else {
                    result = VIEW_RIGHT_FILE_TYPE;
                }
            } else {
                // On the left the default VIEW_LEFT_TEXT_TYPE covers unmatched messages; here the
                // fallback is written out.
                result = VIEW_RIGHT_TEXT_TYPE;
            }
        }
        return result;
    }

    /**
     * Turns a comma-separated list of user ids into a comma-separated list of display names,
     * leaving out the current user. Ids are compared exactly, without trimming spaces.
     */
    public String getName(String content) throws Exception {
        String name = "";
        String[] parties = content.split(",");
        for (int j = 0; j < parties.length; j++) {
            String uid = parties[j];
            // The current user's own id is skipped, so "a,me,b" yields only two names.
            if (!uid.equals(ClientApplication.getInstance()
                    .getClientConnector().getUserId())) {
                ContactInfo contactInfo = ClientApplication.getInstance()
                        .getClientConnector().getContact(uid);
                String n = "";
                if (contactInfo != null) {
                    try {
                        // A name that parses as a number once dashes are removed, such as
                        // "123-45", is replaced by the localized unauthorised-contact text. Any
                        // other name throws in parseLong and is kept as is.
                        String contactName = contactInfo.getName();
                        contactName = contactName.replace("-", "");
                        Long.parseLong(contactName);
                        n = getResources().getString("contact_noauth");
                    } catch (Exception ex) {
                        n = contactInfo.getName();
                    }
                } else {
                    // Ids with no known contact also show the unauthorised-contact text.
                    n = getResources().getString("contact_noauth");
                }
                // A comma is placed only between names. Two visible names give "A,B", and an empty
                // result comes from a list holding only the current user.
                name += (((name.length() == 0) ? "" : ",") + n);
            }
        }
        return name;
    }

    /**
     * Swaps in a file icon that arrived after binding, using the same centered square crop with
     * the ratio preserved. It needs a non-null image and a layout that has fx_ivFileIcon.
     */
    public void updateFileIcon(Image image) {
        ImageView fx_ivFileIcon = (ImageView) mLLoader.getNamespace().get("fx_ivFileIcon");
        fx_ivFileIcon.setImage(image);
        double newMeasure = (image.getWidth() < image.getHeight()) ? image.getWidth() : image.getHeight();
        double x = (image.getWidth() - newMeasure) / 2;
        double y = (image.getHeight() - newMeasure) / 2;
        Rectangle2D rect = new Rectangle2D(x, y, newMeasure, newMeasure);
        fx_ivFileIcon.setViewport(rect);
        fx_ivFileIcon.setFitWidth(image.getWidth());
        fx_ivFileIcon.setFitHeight(image.getHeight());
        fx_ivFileIcon.setPreserveRatio(true);
        fx_ivFileIcon.setSmooth(true);
        fx_ivFileIcon.setImage(image);
        System.err.println("updateFileIcon " + messageInfo.getContent());

    }

    /**
     * Shows a content image that arrived after binding. It crops a centered square and fits it
     * into the maximum image side with the ratio preserved.
     */
    public void updateImage(Image image) {
        ImageView fx_ivImage = (ImageView) mLLoader.getNamespace().get("fx_ivImage");
        double newMeasure = (image.getWidth() < image.getHeight()) ? image.getWidth() : image.getHeight();
        double x = (image.getWidth() - newMeasure) / 2;
        double y = (image.getHeight() - newMeasure) / 2;
        Rectangle2D rect = new Rectangle2D(x, y, newMeasure, newMeasure);
        fx_ivImage.setViewport(rect);
        fx_ivImage.setFitWidth(ImageCache.maxImageSide);
        fx_ivImage.setFitHeight(ImageCache.maxImageSide);
        fx_ivImage.setPreserveRatio(true);
        fx_ivImage.setSmooth(true);
        fx_ivImage.setImage(image);
        // The image back pane gets 15 px more than the image side in both directions; it must
        // exist in the current layout.
        fx_imBackPane.setMaxHeight(ImageCache.maxImageSide + 15);
        fx_imBackPane.setMaxWidth(ImageCache.maxImageSide + 15);
        fx_imBackPane.setPrefHeight(ImageCache.maxImageSide + 15);
        fx_imBackPane.setPrefWidth(ImageCache.maxImageSide + 15);

    }

    /**
     * Refreshes content and styling on the already loaded layout without reloading FXML. Content
     * is bound first, then the background is recomputed.
     */
    public void updateDeliveryStatus() {
        bindView();
        initBackground();
    }

    /**
     * Styles the bubble from its side, its grouping with neighbours and its lifetime. It also sets
     * the bottom gap and attaches the context menu, and any exception is only printed.
     */
    private void initBackground() {
        try {
            // The controller decides grouping for this message and side; the result also sets the
            // flags that the public getters return.
            isSamePreviousItem = chatListViewController.isSamePreviousItem(messageInfo, isRight);
            isSameNextItem = chatListViewController.isSameNextItem(messageInfo, isRight);
            if (fx_BackPane != null) {
                // Only left-side locations use the location width; every other layout with a back
                // pane uses the controller's maximum width.
                fx_BackPane.setPrefWidth(viewType == VIEW_LEFT_LOCATION_TYPE
                        ? ImageCache.locationSide : ChatListViewController.MAX_WIDTH);
                fx_BackPane.setManaged(true);
                // A standalone bubble. CSS radii run top-left, top-right, bottom-right,
                // bottom-left, so right bubbles square their top-right corner and left bubbles
                // their top-left. A positive lifetime turns the fill pink on either side.
                if (!isSamePreviousItem && !isSameNextItem) {
                    if (isRight) {
                        fx_BackPane.setStyle(((messageInfo.getLifetime() > 0)
                                ? "-fx-background-color: #ffb7ba;"
                                : "-fx-background-color: derive(-fx-control-inner-background,-20%);")
                                + "-fx-border-radius: 10 0 10 10;-fx-background-radius: 10 0 10 10;");

                    } else {
                        fx_BackPane.setStyle(((messageInfo.getLifetime() > 0)
                                ? "-fx-background-color: #ffb7ba;"
                                : "-fx-background-color: white;")
                                + "-fx-border-radius: 0 10 10 10;-fx-background-radius: 0 10 10 10;");
                    }
                } else if (isSamePreviousItem && isSameNextItem) {
                    // A middle message of a group has all four corners square.
                    if (isRight) {
                        fx_BackPane.setStyle(((messageInfo.getLifetime() > 0)
                                ? "-fx-background-color: #ffb7ba;"
                                : "-fx-background-color: derive(-fx-control-inner-background,-20%);")
                                + "-fx-border-radius: 0 0 0 0;-fx-background-radius: 0 0 0 0;");
                    } else {
                        fx_BackPane.setStyle(((messageInfo.getLifetime() > 0)
                                ? "-fx-background-color: #ffb7ba;"
                                : "-fx-background-color: white;")
                                + "-fx-border-radius: 0 0 0 0;-fx-background-radius: 0 0 0 0;");
                    }
                } else if (!isSamePreviousItem && isSameNextItem) {
                    // The first message of a group rounds only its outer top corner: top-left for
                    // right bubbles, top-right for left ones.
                    if (isRight) {
                        fx_BackPane.setStyle(((messageInfo.getLifetime() > 0)
                                ? "-fx-background-color: #ffb7ba;"
                                : "-fx-background-color: derive(-fx-control-inner-background,-20%);")
                                + "-fx-border-radius: 10 0 0 0;-fx-background-radius: 10 0 0 0;");
                    } else {
                        fx_BackPane.setStyle(((messageInfo.getLifetime() > 0)
                                ? "-fx-background-color: #ffb7ba;"
                                : "-fx-background-color: white;")
                                + "-fx-border-radius: 0 10 0 0;-fx-background-radius: 0 10 0 0;");
                    }
                } else if (isSamePreviousItem && !isSameNextItem) {
                    // The last message of a group rounds only its two bottom corners.
                    if (isRight) {
                        fx_BackPane.setStyle(((messageInfo.getLifetime() > 0)
                                ? "-fx-background-color: #ffb7ba;"
                                : "-fx-background-color: derive(-fx-control-inner-background,-20%);")
                                + "-fx-border-radius: 0 0 10 10;-fx-background-radius: 0 0 10 10;");
                    } else {
                        fx_BackPane.setStyle(((messageInfo.getLifetime() > 0)
                                ? "-fx-background-color: #ffb7ba;"
                                : "-fx-background-color: white;")
                                + "-fx-border-radius: 0 0 10 10;-fx-background-radius: 0 0 10 10;");
                    }
                }
                // A message followed by one of its own group gets a 5 px gap; otherwise the gap is
                // 15 px.
                if ((isSamePreviousItem && isSameNextItem)
                        || (!isSamePreviousItem && isSameNextItem)) {
                    fx_hbBottomPadding.setPrefHeight(5);
                } else {
                    fx_hbBottomPadding.setPrefHeight(15);
                }
                buildContextPopup(fx_BackPane);
            } else if (fx_imBackPane != null) {
                // Layouts without a back pane but with an image pane always get the standalone
                // bubble shape; grouping does not affect them.
                String style = "";
                if (isRight) {
                    style = ((messageInfo.getLifetime() > 0)
                            ? "-fx-background-color: #ffb7ba;"
                            : "-fx-background-color: derive(-fx-control-inner-background,-20%);")
                            + "-fx-border-radius: 10 0 10 10;-fx-background-radius: 10 0 10 10;";
                } else {
                    style = ((messageInfo.getLifetime() > 0)
                            ? "-fx-background-color: #ffb7ba;"
                            : "-fx-background-color: white;")
                            + "-fx-border-radius: 0 10 10 10;-fx-background-radius: 0 10 10 10;";
                }
                fx_imBackPane.setStyle(style);
                buildContextPopup(fx_imBackPane);
            }
            // The root background is set on every path that gets this far without an exception.
            fx_RootPane.setStyle("-fx-background-color: derive(-fx-control-inner-background,-10%);");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the right-click menu for a bubble. The handlers read the messageInfo field when
     * clicked, so they act on the message shown at that moment.
     */
    private void buildContextPopup(Node control) {
        final ContextMenu contextMenu = new ContextMenu();
        // The first item hands the message to the controller as a reply target.
        MenuItem menuItem = new MenuItem(bundles.getString("message_menu0"));
        menuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                chatListViewController.addReplyMessage(messageInfo);
            }
        });
        contextMenu.getItems().add(menuItem);
        // The second item passes the message to the fragment controller's forward action.
        menuItem = new MenuItem(bundles.getString("message_menu1"));
        menuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                chatListViewController.getFragmentController().getForwardMessage(messageInfo);
            }
        });
        contextMenu.getItems().add(menuItem);
        // The third item copies the raw message content to the system clipboard as plain text.
        menuItem = new MenuItem(bundles.getString("message_menu2"));
        menuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(messageInfo.getContent());
                clipboard.setContent(content);
            }
        });
        contextMenu.getItems().add(menuItem);
        // The fourth item asks the server to delete the message; any failure is silently ignored.
        menuItem = new MenuItem(bundles.getString("message_menu3"));
        menuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {

                    SendRequest.deleteMessage(sessionInfo, messageInfo);
                } catch (Exception e) {
                }
            }
        });
        contextMenu.getItems().add(menuItem);
        // The fifth item changes the message's code bits and sends the updated message to the
        // server.
        menuItem = new MenuItem(bundles.getString("message_menu4"));
        menuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    ClientApplication.toLog(this.toString(), messageInfo.getContent() + " 1 code=" + messageInfo.getCode());
                    int code = messageInfo.getCode();
                    // When bit value 2 is set it is cleared, and the mask also drops any bits
                    // above 15. For example, code 3 becomes 1.
                    if ((code & 2) != 0) {
                        code = (code & 0xfffd);
                        ClientApplication.toLog(this.toString(), messageInfo.getContent() + " 2 code=" + code);
                    } else if (code == 2) {
                        code |= 2;
                    } else if (code == 0) {
                        // A zero code becomes 1.
                        code = 1;
                    } else {
                        // Otherwise the lowest bit is cleared. For example, code 1 becomes 0 and
                        // code 5 becomes 4.
                        code = (code & 0xfffe);
                    }
                    ClientApplication.toLog(this.toString(), " 3 code=" + code);
                    // The message object is changed in place before the update is sent, so the
                    // cell sees the new code even if the request fails.
                    messageInfo.setCode(code);
                    ClientApplication.toLog(this.toString(), messageInfo.getContent() + " 4 code=" + messageInfo.getCode());
                    SendRequest.updateMessage(sessionInfo, messageInfo);
                } catch (Exception e) {
                }
            }
        });
        contextMenu.getItems().add(menuItem);
        // The delivery-report item appears only in sessions with more than one party.
        if (sessionInfo.getParties() != null
                && sessionInfo.getParties().size() > 1) {
            menuItem = new MenuItem(bundles.getString("message_menu5"));
            menuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    chatListViewController.getFragmentController()
                            .onDeliveryReportCall(sessionInfo, messageInfo);
                }
            });
            contextMenu.getItems().add(menuItem);
        }

        // The menu opens at the pointer's screen position on a secondary click.
        control.addEventHandler(MouseEvent.MOUSE_CLICKED,
                new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        MouseButton button = event.getButton();
                        if (button == MouseButton.SECONDARY) {
                            contextMenu.show(control, event.getScreenX(), event.getScreenY());
                        }
                        // Every click on the bubble is consumed, so it does not bubble up to the
                        // list cell. Handlers on child nodes, such as the image double-click,
                        // still run first.
                        event.consume();
                    }
                });
    }

    /**
     * Fetches link preview data on a new thread. On success it caches the array and image by
     * message id and rebinds on the FX thread; on failure nothing is cached, so a later bind tries
     * again.
     */
    private void getLinkView() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String[] lMessages = null;
                    String content = messageInfo.getContent();
                    String messageId = messageInfo.getId();
                    // Content mentioning youtu is tried through the oEmbed endpoint first. A null
                    // result falls through to reading the page itself.
                    if (content.indexOf("youtu") != -1) {
                        lMessages = getYoutubeData(content);
                    }
                    if (lMessages == null) {
                        String url = getUrl(content);
                        lMessages = getTitles(url);
                    }
                    final String[] linkMessages = lMessages;
                    if (linkMessages != null) {
                        // The preview image is loaded here, off the FX thread, and cached only
                        // when loading succeeds.
                        if (linkMessages[WEB_IMAGE] != null
                                && linkMessages[WEB_IMAGE].length() != 0) {
                            final Image image = getImageBitmap(linkMessages[WEB_IMAGE]);
                            if (image != null) {
                                ClientApplication.getInstance().getImageCache().putImage(messageId, image);
                            }
                        }
                        // The array is cached even without an image, so bindLinkCell will show the
                        // default image instead of fetching again.
                        ClientApplication.setLinkMessage(messageId, linkMessages);
                        Platform.runLater(() -> {
                            // The cell may have been reused for another message during the fetch.
                            // It rebinds only if it still shows the message whose id was captured
                            // before the fetch.
                            if (messageInfo != null && messageId.equals(messageInfo.getId()))
                                bindLinkCell();
                        });
                    }
                } catch (Exception ex) {
                    ClientApplication.errorToLog(ex);
                }
            }
        }).start();
    }

    private String getUrl(String mContent) {
        int index = mContent.indexOf("http://");
        if (index == -1) {
            index = mContent.indexOf("https://");
            if (index == -1) {
                index = mContent.indexOf("www.");
                if (index == -1) {
                    return null;
                }
            }
        }
        String url = "";
        int i = mContent.indexOf(" ", index);
        if (i == -1) {
            url = mContent.substring(index);
        } else {
            url = mContent.substring(index, i);
        }
        if (url.indexOf("/www.") == -1) {
            url = url.replace("www.", "http://");
        }
        return url.trim();
    }

    /**
     * Slot indexes into the three-element preview arrays built by getTitles and getYoutubeData and
     * read by bindLinkCell.
     */
    public static int WEB_TITLE = 0;
    public static int WEB_DESCRIPTION = 1;
    public static int WEB_IMAGE = 2;
    public static int WEB_DATA_SIZE = 3;

    /**
     * Downloads the page with Jsoup and fills title, description and image URL. Open Graph
     * properties come first, then meta tags, then the first suitable img. Any error or linkage
     * failure returns whatever was built, null if the download failed.
     */
    private String[] getTitles(String url) {
        String[] data = null;
        try {
            Document doc = Jsoup.connect(url).get();
            // Only head elements carrying a property attribute are scanned for Open Graph data.
            Elements links = doc.head().getElementsByAttribute("property");
            data = new String[WEB_DATA_SIZE];
            data[WEB_TITLE] = doc.title();
            String description = null;
            String image = null;
            for (Element link : links) {
                String og = link.getElementsByAttribute("property").toString();
                if (og.indexOf("og:description") != -1) {
                    // Works on the element's HTML text: dropping the last two characters removes
                    // the closing quote and bracket, and the text after the last quote is the
                    // value. This expects the content attribute to come last in the tag.
                    og = og.substring(0, og.length() - 2);
                    og = og.substring(og.lastIndexOf("\"") + 1);
                    description = og;
                } else if (og.indexOf("og:image") != -1 && image == null) {
                    og = og.substring(0, og.length() - 2);
                    og = og.substring(og.lastIndexOf("\"") + 1);
                    image = og;
                }
            }
            if (description != null) {
                data[WEB_DESCRIPTION] = description;
            } else {
                // Fallback: the last meta tag whose name contains "description" wins; its content
                // may be empty.
                for (Element link : doc.select("meta")) {
                    String name = link.attr("name");
                    if (name.indexOf("description") != -1) {
                        description = link.attr("content");
                    }
                }
                data[WEB_DESCRIPTION] = description;
            }
            if (image != null) {
                data[WEB_IMAGE] = image;
            } else {
                // Image fallback uses the same rule with names containing "image".
                for (Element link : doc.select("meta")) {
                    String name = link.attr("name");
                    if (name.indexOf("image") != -1) {
                        image = link.attr("content");
                    }
                }
                if (image != null) {
                    data[WEB_IMAGE] = image;
                } else {
                    // As a last resort the first img not filtered out by host is used, resolved to
                    // an absolute URL.
                    image = getFirstImage(doc);
                    if (image != null) {
                        data[WEB_IMAGE] = image;
                    }
                }
            }
        } catch (ExceptionInInitializerError | NoClassDefFoundError | Exception e) {
        }
        return data;
    }

    /**
     * Loads an image synchronously from an http or https URL; other schemes return null, and a
     * malformed URL is logged and returns null.
     */
    private Image getImageBitmap(String url) {
        Image image = null;
        try {
            String protocol = new URL(url).getProtocol();
            if ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) {
                ImageView imageView = new ImageView(url);
                image = imageView.getImage();
            }
        } catch (Exception e) {
            ClientApplication.errorToLog(e);
        }
        return image;
    }

    /**
     * Returns the absolute src of the first image that passes the host filter, or null when none
     * passes or the lookup fails.
     */
    private String getFirstImage(Document doc) {
        try {
            Elements img = doc.getElementsByTag("img");
            // first image that is not served by an ad or feed host
            for (Element el : img) {
                // absUrl resolves the src against the page's base URL and returns an empty string
                // when it cannot be resolved.
                String src = el.absUrl("src");
                if (!(src.contains("doubleclick.net") || src.contains("feedburner.com")
                        || src.contains("feedsportal.com") || src.contains("ads"))) {
                    System.out.println("src attribute is : " + src);
                    return src;
                }
            }
        } catch (Exception ex) {
            ClientApplication.errorToLog(ex);
        }
        return null;
    }

    /**
     * Asks the oEmbed endpoint about the link. The title goes in the title slot, the author name
     * in the description slot and the thumbnail URL in the image slot. Any failure is logged and
     * returns the array as built so far.
     */
    public String[] getYoutubeData(String link) {

        String[] data = null;
        try {
            // The link is appended to the query as it stands.
            String url = "http://www.youtube.com/oembed?url=" + link + "&format=json";

            URL requestUrl = new URL(url);
            HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();

            // add request header
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "User-Agent");

            // Reading the response code sends the request; the body is read below.
            int responseCode = con.getResponseCode();
            System.out.println("\nSending 'GET' request to URL : " + url);
            System.out.println("Response Code : " + responseCode);

            // An error status makes getInputStream throw, which lands in the outer catch and is
            // logged.
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()))) {
                StringBuffer response;
                String inputLine;
                response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                JSONObject json = new JSONObject(response.toString());
                if (json != null) {
                    data = new String[WEB_DATA_SIZE];
                    // The three keys are read as strings; a missing key throws JSONException into
                    // the outer catch.
                    data[WEB_TITLE] = json.getString("title");
                    data[WEB_DESCRIPTION] = json.getString("author_name");
                    data[WEB_IMAGE] = json.getString("thumbnail_url");
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(ChatListViewCell.class.getName()).log(Level.SEVERE, null, ex);
        }
        return data;
    }
}
