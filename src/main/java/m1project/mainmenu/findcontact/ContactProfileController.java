/*
 * Controller for a contact's profile panel. The constructor stores the fragment controller, the
 * contact and the add-contact flag, and initialize then builds the panel from them. initialize
 * sets icons and click handlers, then fills one of two layouts: a bot layout for usernames
 * starting with "@", whose menu is fetched in the background, or a regular layout with email,
 * country, gender, web page, state and call and chat buttons. In both layouts the avatar is scaled
 * on worker threads to bounds read on the FX thread, and the result is set back through
 * Platform.runLater. showPane and hidePane slide the panel, and each does nothing while either
 * animation runs.
 */
package m1project.mainmenu.findcontact;

import com.sun.javafx.application.HostServicesDelegate;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import m1project.ActionsThread;
import m1project.connector.ClientApplication;
import m1project.connector.listeners.ClientListener;
import m1project.fragments.FragmentController;
import m1project.utils.BroadcastContacts;
import m1project.utils.SendRequest;
import m1project.utils.image.ImageCache;

import org.apache.commons.lang3.StringEscapeUtils;

import smile.awt.ScaledImage;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.utils.SpinnerLocaleObject;

/**
 * This class is controller for Contact Profile fxml.
 *
 */
public class ContactProfileController implements Initializable {
    
    /**
     * Expanded width of the profile panel.
     */
    private int expandedWidth = ImageCache.startWidth;

    
    /**
     * List of available Locales.
     */
    private List<SpinnerLocaleObject> locales = new ArrayList<>();
    
    /**
     * ResourceBundle to be used with UI.
     */
    private ResourceBundle bundles;
    
    /**
     * Contact Info which displayed on this Profile Form.
     */
    private ContactInfo contactInfo;

    /*
     * Variable for old email.
     */
    private String oldEmail;

    /**
     * Avatar width.
     */
    private int boundWidth=0;
    /**
     * Avatar height.
     */
    private int boundHeight=0;
    
     /**
     * Variable to check either we from add contact form.
     */
    private boolean isAddContact;
    
    /**
     * Animation for Hiding MainMenu.
     */
    final Animation hideSidebar = new Transition() {
        {
            // The hide cycle lasts 250 ms; during it neither showPane nor hidePane will act,
            // because both require this animation to be stopped.
            setCycleDuration(Duration.millis(250));
        }

        // Each frame only sets the panel invisible and leaves its width and translation as they
        // were, so the panel is hidden from the first frame of the cycle.
        @Override
        protected void interpolate(double frac) {
            final double curWidth = expandedWidth * (1.0 - frac);
            fx_sbMainMenuPanel.setVisible(false);
        }

    };
    
    
    /**
     * Animation for showing MainMenu.
     */
    final Animation showSidebar = new Transition() {
        {
            // Showing takes 500 ms, twice as long as hiding.
            setCycleDuration(Duration.millis(500));
        }

        @Override
        protected void interpolate(double frac) {
            // Width grows linearly while the panel is shifted left by the part not yet shown; with
            // expandedWidth 300 and frac 0.5 the width is 150 and translateX is -150, and at frac
            // 1 the panel sits at 0 with full width.
            final double curWidth = expandedWidth * frac;
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };

    //Working instance of FragmentController.
    private FragmentController fragmentController;
    
    /**
     * UI object which responsible for holding all panels.
     */
    @FXML
    private Pane fx_pMenu;
    
    /**
     * UI object which holds user info.
     */
    @FXML
    private VBox fx_vbBotInfo;

    /**
     * UI object which holds user name,status,last seen time,profile image and
     * button to call,edit profile.
     */
    @FXML
    private StackPane fx_sbMainMenuPanel;

    /**
     * UI ImageView to hold proile image.
     */
    @FXML
    private ImageView fx_ivAvatar;
    
    /**
     * UI ImageView to hold image of back button.
     */
    @FXML
    private ImageView fx_ivBack;
    
    /**
     * UI ImageView to hold image of email.
     */
    @FXML
    private ImageView fx_ivUserEmail;
    
    /**
     * UI Label which presents user name.
     */
    @FXML
    private Label fx_lbUserName;
    
    /**
     * UI Label which presents user state.
     */
    @FXML
    private Label fx_lbUserState;
    
    /**
     * UI Label which presents user email.
     */
    @FXML
    private Label fx_tfUserEmail;
    
    /**
     * UI Label which presents user website link.
     */
     @FXML
    private Label fx_tfWeb;
    
    /**
     * UI Label which presents user country
     */
    @FXML
    private Label fx_cbCountry;
    

    /**
     * UI Label which presents user gender.
     */
    @FXML
    private Label fx_cbGender;

    /**
     * UI ImageView to hold image of the add contact button.
     */
    @FXML
    private ImageView fx_ivCreateSession;

    /**
     * UI ImageView to hold image of delete contact button.
     */
    @FXML
    private ImageView fx_ivDeleteContact;
    
    /**
     * UI ImageView to hold image on video call button.
     */
    @FXML
    private ImageView fx_ivVideoCall;
    
    /**
     * UI ImageView to hold image on audio call button.
     */
    @FXML
    private ImageView fx_ivAudioCall;
    
    /**
     * UI Button which opens a chat with the contact.
     */
    @FXML
    private Button fx_bGetPhoto;
    
    /**
     * setBotInfo removes this pane's second child to make room for the bot menu.
     */
    @FXML
    private BorderPane fx_bpInfoPane;
    
    
    /**
     * initialize reads all three values, so they have to be set here before the FXML loader
     * injects fields and calls initialize.
     */
    public ContactProfileController(FragmentController fragmentController, ContactInfo contactInfo,
            boolean isAddContact) {
        this.fragmentController = fragmentController;
        this.contactInfo = contactInfo;
        this.isAddContact = isAddContact;
    }

    /**
     * Runs on the FX thread after field injection; the resource bundle is kept for the state and
     * gender strings used later in setInfo.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.bundles = rb;
        // Initialize images on fields.
        initImages();
        // A username beginning with "@" marks a bot-style contact and selects the menu layout; any
        // other username gets the regular detail layout.
        if(contactInfo.getUsername().startsWith("@")){
            setBotInfo();
        }else{
            // Set info to UI.
            setInfo();
        }
        
        // Only in add-contact mode is the icon given an image, made visible and given a click
        // handler; otherwise it is just hidden.
        if (isAddContact) {
            Image img = ClientApplication.getInstance().getImageCache().
                    getSvgImage("ic_add_contacts_black.svg");
            if (img != null) {
                fx_ivCreateSession.setImage(img);
            }

            fx_ivCreateSession.setVisible(true);
            fx_ivCreateSession.addEventHandler(MouseEvent.MOUSE_CLICKED,
                    new EventHandler<MouseEvent>() {
                        @Override
                        public void handle(MouseEvent event) {
                            // The invite text is read on the FX thread before the worker starts,
                            // so the thread only needs the finished string.
                            String info = fragmentController.getResource().
                            getString("add_invite");
                            new Thread(() -> {
                                try {
                                
                                    SendRequest.inviteContact(contactInfo, info);
                                
                                    // The one-second pause comes between sending the invite
                                    // and queueing the contacts reload. It runs on a thread of
                                    // its own, so the window is not held; the pane hides after.
                                    Thread.sleep(1000);
                                
                                    // The reload action carries the contact's user id under
                                    // "contactId" and is queued through ActionsThread.
                                    Map data = new HashMap();
                                
                                    data.put("contactId", contactInfo.getUserId());
                                
                                    ActionsThread.addAction(
                                            BroadcastContacts.RELOAD_CONTACTS, data);
                                
                                    // Hiding touches nodes and animations, so it is posted back to
                                    // the FX thread from the worker.
                                    Platform.runLater(() -> hidePane());
                                } catch (Exception e) {
                                    // Any failure in invite, wait or queueing is logged, and the
                                    // pane then stays open.
                                    ClientApplication.errorToLog(e);
                                }
                            }).start();
                        }
                    });
        } else {
            fx_ivCreateSession.setVisible(false);
        }
    }
    private void setBotInfo(){
        // The bot menu box follows the panel's preferred size through bindings, so later size
        // changes carry over.
        fx_vbBotInfo.prefHeightProperty().bind(fx_sbMainMenuPanel.prefHeightProperty());
        fx_vbBotInfo.prefWidthProperty().bind(fx_sbMainMenuPanel.prefWidthProperty());
        fx_bpInfoPane.getChildren().remove(1);
        fx_lbUserName.setText(contactInfo.getName());
        // Both avatar passes scale to the ImageView's bounds, read here on the FX thread.
        boundWidth = (int) fx_ivAvatar.getBoundsInParent()
                .getWidth();
        boundHeight = (int) fx_ivAvatar.getBoundsInParent()
                .getHeight();
        
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // With no contact or no image file the default contact image is used; any
                    // exception during scaling is swallowed, leaving the avatar as it was.
                    if (contactInfo != null
                            && contactInfo.getImageFile() != null) {
                        ScaledImage simage = new ScaledImage(
                                contactInfo.getImageFile(), boundWidth,
                                boundHeight, 0, true);
                        Image image = simage.getImage();
                        Platform.runLater(() -> fx_ivAvatar.setImage(image));

                    } else {
                        Platform.runLater(() -> fx_ivAvatar.setImage(ClientApplication.getInstance()
                                .getImageCache().getDefaultContactImage()));
                    }
                } catch (Exception e) {
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
        // This second thread waits for the first pass, so its refreshed avatar is set after it,
        // then fetches the contact again by user id and replaces contactInfo, and rebuilds the
        // avatar. If the wait or the fetch throws, the earlier contactInfo is kept and only logged.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                Image image = null;
                try {
                    thread.join();
                    // The result of the first lookup is not kept; contactInfo is then replaced by
                    // the lookup by user id, and the menu below is built from that replacement.
                    ClientApplication.getInstance().getClientConnector().getContactInfo(contactInfo);
                    contactInfo = ClientApplication.getInstance().getClientConnector().getContactInfo(contactInfo.getUserId());
                } catch (Exception ex) {
                    Logger.getLogger(ContactProfileController.class.getName()).log(Level.SEVERE, null, ex);
                }
                try {
                // Same choice as the first pass, but on the refreshed contact; if scaling throws,
                // image stays null.
                if (contactInfo != null
                            && contactInfo.getImageFile() != null) {
                    ScaledImage simage = new ScaledImage(
                            contactInfo.getImageFile(), boundWidth,
                            boundHeight, 0, true);
                    image = simage.getImage();
                    } else {
                        image = ClientApplication.getInstance()
                                .getImageCache().getDefaultContactImage();
                    }
                } catch (Exception e) {
                }
                // A final copy is needed for the inner Runnable; a null here clears the ImageView.
                final Image img = image;
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            fx_ivAvatar.setImage(img);
                            // Each map in the user info list supplies "text" for the row title and
                            // "image" for its icon code point; a null list adds no rows.
                            if(contactInfo.getUserInfo() != null){
                                List<Map> menu = contactInfo.getUserInfo();
                                // Every menu row gets a fixed preferred height of 68.
                                double height = 68d;
                                for(Map map : menu){
                                    final String title = (String) map.get("text");
                                    String unicode = (String) map.get("image");
                                    // Strips the "U+" prefix, so "U+1F600" becomes "1F600".
                                    unicode = unicode.replace("U+","");
                                    String pair = "";

                                    if(unicode.length() == 4){
                                        pair  = StringEscapeUtils.unescapeJava("\\u"+unicode);
                                    }else{
                                        pair = getSurrogatePair(unicode);
                                    }
                                    HBox item = new HBox();
                                    item.setPadding(new Insets(10,0,10,10));
                                    // Row width is bound to fx_pMenu's preferred width, which
                                    // setBotInfo does not bind.
                                    item.prefWidthProperty().bind(fx_pMenu.prefWidthProperty());
                                    item.setPrefHeight(height);
                                    Label uniLabel = new Label();
                                    uniLabel.prefHeight(height);
                                    uniLabel.prefWidth(height);
                                    uniLabel.setText(pair);
                                    item.getChildren().add(uniLabel);
                                    // Titles that isLink rejects become plain black labels; the
                                    // rest become hyperlinks that open their own text.
                                    if(!isLink(title)){
                                        Label textLabel = new Label();
                                        textLabel.setPadding(new Insets(0,0,0,10));
                                        textLabel.setPrefHeight(height);
                                        textLabel.setStyle("-fx-text-fill: black;"
                                        + "-fx-font-family: \"Roboto-Regular\";"
                                        + "-fx-font-size: 14px;"
                                        + "-fx-line-height: 1.19;");
                                        textLabel.setText(title);
                                        item.getChildren().add(textLabel);
                                    }else{
                                        final Hyperlink link = new Hyperlink();
                                        link.setPadding(new Insets(0,0,0,10));
                                        link.setPrefHeight(height);
                                        link.setText(title);
                                        link.setStyle("-fx-font-family: \"Roboto-Regular\";"
                                                + "-fx-font-size: 14px;"
                                                + "-fx-line-height: 1.19;"
                                        );
                                        item.getChildren().add(link);
                                        link.setOnAction(new EventHandler<ActionEvent>()
                                        {
                                            @Override
                                            public void handle(ActionEvent e)
                                            {
                                               // The link's text itself is passed to showDocument,
                                               // so the shown title is the address that opens.
                                               HostServicesDelegate hostServices = 
                                                       HostServicesDelegate.getInstance(ClientApplication.getInstance().getM1Project());
                                                hostServices.showDocument(link.getText());
                                            }
                                        });

                                    }
                                    fx_vbBotInfo.getChildren().add(item);
                                }
                            }
                        }catch (Exception ex) {
                            // An exception stops the loop, but rows already added to fx_vbBotInfo
                            // stay in place.
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
        th.start();
        
        // The bot layout never shows call or chat controls; these run on the FX thread right after
        // the threads start.
        fx_ivAudioCall.setVisible(false);
        fx_ivVideoCall.setVisible(false);
        fx_bGetPhoto.setVisible(false);
        
    }
    private boolean isLink(String content){
        return (!content.startsWith(ClientApplication.LOCATION_PREFIX)&&(content.indexOf("http://") != -1 ||
                content.indexOf("https://") != -1 || content.indexOf("www.") != -1 ));
    }
    private void setInfo(){
        // The detail pane follows the panel's preferred size, as the bot box does in setBotInfo.
        fx_pMenu.prefHeightProperty().bind(fx_sbMainMenuPanel.prefHeightProperty());
        fx_pMenu.prefWidthProperty().bind(fx_sbMainMenuPanel.prefWidthProperty());
        fx_lbUserName.setText(contactInfo.getName());
        List<ContactInfo.Detail> emaillist = contactInfo.getEmailDetails();
        // Only the first email detail is shown; an empty list leaves the email label and oldEmail
        // untouched.
        Iterator<ContactInfo.Detail> iterator = emaillist.iterator();
        if (iterator.hasNext()) {
            ContactInfo.Detail detail = iterator.next();
            Map values = (Map) detail.getValue();
            fx_tfUserEmail.setText(detail.toString());
            oldEmail = detail.toString();
            try {
                int plevel = 0;
                // A missing "plevel" counts as 0; at 0 the email is sent back with plevel and
                // nlevel both 1, and any other value sends nothing.
                Map map = (Map) contactInfo.getUserDetail("email").getValue();
                if (map.get("plevel") != null) {
                    plevel = (int) map.get("plevel");
                }
                if (plevel == 0) {
                    map = new HashMap();
                    map.put("email", oldEmail);
                    map.put("plevel", 1);
                    map.put("nlevel", 1);

                    ClientApplication.toLog(this.toString(), "updateUserInfo map="+ map);
                    ClientApplication.getInstance().getClientConnector().updateUserContact(map);
                }

            } catch (Exception ex) {
                // Any exception in this block, including from the detail lookup or the update
                // request, is logged and setInfo continues with the country.
                ClientApplication.errorToLog(ex);
            }
        }
        this.locales = SpinnerLocaleObject.getLocales();
        /*
        * Load country
        */
        ContactInfo.Detail fn = contactInfo.getUserDetail("Country".toLowerCase());
        // The stored value is a country code matched against each locale's getCountryCode in list
        // order; the first match wins.
        if (fn != null && fn.getValue() != null) {
            String code = (String) fn.getValue();
            // An empty code falls back to the default locale's country, so a contact without a
            // country shows the user's own.
            if (code == null || code.length() == 0) {
                code = Locale.getDefault().getCountry();
            }
            SpinnerLocaleObject curlocale = null;
            for (int i = 0; i < locales.size(); i++) {
                SpinnerLocaleObject locale = locales.get(i);
                if (locale.getCountryCode().equals(code)) {
                    curlocale = locale;
                    break;
                }
            }
            // When no locale matches, the country label keeps its FXML text; the text is posted
            // with runLater.
            if (curlocale != null) {
                SpinnerLocaleObject cl = curlocale;
                Platform.runLater(new Runnable(){
                    @Override
                    public void run()
                    {
                       fx_cbCountry.setText(cl.toString());
                    }
                });
            }
        }
        /*
        * Load gender
        */
        fn = contactInfo.getUserDetail("gender");
        if (fn != null && fn.getValue() != null) {
            // A gender value of 0 (the first item of My profile) selects gender_male and any other
            // number selects the other key.
            // A non-numeric value throws NumberFormatException, which is not caught here and ends
            // setInfo.
            int i = Integer.parseInt(fn.getValue().toString());
            Platform.runLater(new Runnable(){
                @Override
                public void run()
                {
                   fx_cbGender.setText(i == 0 ?  bundles.getString("gender_male") :  bundles.getString("gender_famale"));
                }
            });
        }
        // The user page is shown as plain label text, not as a clickable link.
        fn = contactInfo.getUserDetail("userpage");
        if (fn != null && fn.getValue() != null) {
            fx_tfWeb.setText(fn.getValue().toString());
        }
        
        fx_lbUserName.setText(contactInfo.getName());
        // An exception while building the state string leaves the state label unchanged and is not
        // logged.
        try {
            String state = "";
            // When ClientListener.currentState is offline, the last-seen text is always shown.
            // Otherwise the online state shows chat_party_state, and any other state shows
            // chat_party_state_ followed by the formatted state timestamp.
            if (ClientListener.currentState != ClientConnector.OFFLINE) {
                if (contactInfo.getState() == ContactInfo.STATE_ONLINE) {
                    state = bundles.getString("chat_party_state");
                } else {
                    state =
                            bundles.getString("chat_party_state_") + " " + ClientApplication.getInstance().
                            getDateTimeMonthString(contactInfo.getStateTimestamp());
                }
            } else {

                state =
                        bundles.getString("chat_party_state_") + " " + ClientApplication.getInstance().
                        getDateTimeMonthString(contactInfo.getStateTimestamp());
            }
            fx_lbUserState.setText(state);
        } catch (Exception e) {
        }
        
        
        
        /*
        * Load image: scaled on a worker thread to the ImageView's bounds, which are read here on
        * the FX thread, and set on the FX thread.
        */
        boundWidth = (int) fx_ivAvatar.getBoundsInParent()
                .getWidth();
        boundHeight = (int) fx_ivAvatar.getBoundsInParent()
                .getHeight();
        
        // Same scaling logic as the bot layout's first pass: default image when there is no file,
        // and exceptions swallowed.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (contactInfo != null
                            && contactInfo.getImageFile() != null) {
                        ScaledImage simage = new ScaledImage(
                                contactInfo.getImageFile(), boundWidth,
                                boundHeight, 0, true);
                        Image image = simage.getImage();
                        Platform.runLater(() -> fx_ivAvatar.setImage(image));

                    } else {
                        Platform.runLater(() -> fx_ivAvatar.setImage(ClientApplication.getInstance()
                                .getImageCache().getDefaultContactImage()));
                    }
                } catch (Exception e) {
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
        // If getSession throws, the error is logged and the three buttons keep whatever visibility
        // they had.
        try {
            SessionInfo sessionInfo
                    = ClientApplication.getInstance().getClientConnector().
                    getSession(contactInfo);
            
            // With a session, each button follows the matching session capability. Without one,
            // an approved contact has the call buttons hidden unless it is online and the username
            // has no "@", and the chat button hidden only for "@" names. Any other status hides all
            // three.
            if (sessionInfo != null) {
                fx_ivAudioCall.setVisible(sessionInfo.canMakeCall());
                fx_ivVideoCall.setVisible(sessionInfo.canMakeVideoCall());
                fx_bGetPhoto.setVisible(sessionInfo.canChat());
            } else {
                // For an approved contact the chat button stays as it was unless the username
                // starts with "@".
                if (contactInfo.getStatus() == ContactInfo.STATUS_APPROVED) {
                    if(contactInfo.getState() != ContactInfo.STATE_ONLINE || 
                        contactInfo.getUsername().startsWith("@")){
                        fx_ivAudioCall.setVisible(false);
                        fx_ivVideoCall.setVisible(false);
                    }
                    if(contactInfo.getUsername().startsWith("@")){
                        fx_bGetPhoto.setVisible(false);
                    }
                } else {
                    fx_ivAudioCall.setVisible(false);
                    fx_ivVideoCall.setVisible(false);
                    fx_bGetPhoto.setVisible(false);
                   
                }
            }

        } catch (Exception ex) {
            Logger.getLogger(ContactProfileController.class.getName()).log(
                    Level.SEVERE, null, ex);
        }
        
        

    }

    /**
     * Calculate surrogate pair for hex value
     * @param hexNumber code point in hexadecimal form
     * @return the surrogate pair, or an empty string if it can't be calculated
     */
    private String getSurrogatePair(String hexNumber){
        String pair = "";
        hexNumber = hexNumber.trim();
        try {
            // Standard UTF-16 split: for "1F600", 0x1F600 - 0x10000 = 0xF600, so the high unit is
            // 0xF600 / 0x400 = 0x3D plus 0xD800 = 0xD83D, and the low unit is 0xF600 % 0x400 =
            // 0x200 plus 0xDC00 = 0xDE00.
            double H = Math.floor((Long.parseLong(hexNumber, 16) - 0x10000) / 0x400) + 0xD800;
            double L = ((Long.parseLong(hexNumber, 16) - 0x10000) % 0x400) + 0xDC00;
            pair = StringEscapeUtils.unescapeJava("\\u"+Long.toHexString((int)H).toUpperCase())+
                    StringEscapeUtils.unescapeJava("\\u"+Long.toHexString((int) L).toUpperCase());
        } catch (Exception ex) {
            ex.printStackTrace();
            pair="";
        }
        return pair;
    }
    
    /**
     * Method responsible for opening profile pane.
     */
    public void showPane() {
        // Opening is refused while either animation runs or while the panel is already visible;
        // visibility is set before playing so the growing width is seen.
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
                && hideSidebar.statusProperty().get() == Animation.Status.STOPPED && !fx_sbMainMenuPanel.isVisible()) {
            fx_sbMainMenuPanel.setVisible(true);
            showSidebar.play();
        }

    }
    
    /**
     * Method responsible for hiding  profile pane.
     */
    public void hidePane() {
        // Hiding is refused while either animation runs or when the panel is already hidden, so
        // repeated calls during a slide have no effect.
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
                && hideSidebar.statusProperty().get() == Animation.Status.STOPPED
        && fx_sbMainMenuPanel.isVisible()) {
            hideSidebar.play();
        }
    }
    
    /**
     * Method responsible for initializing images in this fxml.
     */
    private void initImages() {
         // Each icon is set only when the cache returns an image; a null leaves the FXML default.
         Image img = ClientApplication.getInstance().getImageCache()
                .getSvgImage("ic_arrow_back_black.svg");
        if (img != null) {
            fx_ivBack.setImage(img);
        }
        fx_ivBack.addEventHandler(MouseEvent.MOUSE_CLICKED,
                new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                            // Going back clears the chat pane through the fragment controller.
                            fragmentController.clearChatPane();
                        }
                    }
                );
        
        img = ClientApplication.getInstance().getImageCache()
                .getSvgImage("ic_videocam_black.svg",false);
        if (img != null) {
            fx_ivVideoCall.setImage(img);
        }

        img = ClientApplication.getInstance().getImageCache()
                .getSvgImage("ic_phone_white.svg",false);
        if (img != null) {
            fx_ivAudioCall.setImage(img);
        }

        img = ClientApplication.getInstance().getImageCache().getSvgImage(
                "trash_grey.svg",false);
        if (img != null) {
            fx_ivDeleteContact.setImage(img);
        }

        fx_ivDeleteContact.addEventHandler(MouseEvent.MOUSE_CLICKED,
                new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        deleteContactInfo();
                    }
                });

        // The session is looked up at click time, not from setInfo, so it reflects the current
        // session state.
        fx_ivAudioCall.addEventHandler(MouseEvent.MOUSE_CLICKED,
                new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        try {
                            SessionInfo sessionInfo
                                    = ClientApplication.getInstance().getClientConnector().
                                    getSession(contactInfo);
                            if (sessionInfo != null) {
                                // With a session the call goes through it with video false;
                                // without one, the contact's number is dialled instead.
                                ClientApplication.getInstance().makeCall(null,
                                        sessionInfo, false);

                            } else {
                                ClientApplication.getInstance().makeCall(
                                        contactInfo.getNumber(), false);
                            }
                            // The chat pane is cleared only after makeCall returns; if the lookup
                            // or call throws, the error is logged and the pane stays.
                            fragmentController.clearChatPane();
                        } catch (Exception ex) {
                            Logger.getLogger(
                                    ContactProfileController.class.getName()).
                                    log(Level.SEVERE, null, ex);
                        }

                    }
                });

        fx_ivVideoCall.addEventHandler(MouseEvent.MOUSE_CLICKED,
                new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        try {
                            SessionInfo sessionInfo
                                    = ClientApplication.getInstance().getClientConnector().
                                    getSession(contactInfo);
                            // Takes the same session-or-number path as the audio call handler, with video.
                            if (sessionInfo != null) {
                                ClientApplication.getInstance().makeCall(null,
                                        sessionInfo, true);

                            } else {
                                ClientApplication.getInstance().makeCall(
                                        contactInfo.getNumber(), true);
                            }
                            // As with audio, the pane is cleared only when the call request did
                            // not throw.
                            fragmentController.clearChatPane();
                        } catch (Exception ex) {
                            Logger.getLogger(
                                    ContactProfileController.class.getName()).
                                    log(Level.SEVERE, null, ex);
                        }

                    }
                });
        

        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_mail_black.svg");
        if (img != null) {
            fx_ivUserEmail.setImage(img);
        }
        hideSidebar.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
               
            }
        });
        // The message icon is wrapped in a square ImageView of ImageCache.iconsOnButtons and used
        // as the button's graphic.
        img = ClientApplication.getInstance().getImageCache()
                .getSvgImage("ic_message_white.svg");
        if (img != null) {
            ImageView iv = new ImageView(img);
            iv.setFitHeight(ImageCache.iconsOnButtons);
            iv.setFitWidth(ImageCache.iconsOnButtons);
            fx_bGetPhoto.setGraphic(iv);
        }
        fx_bGetPhoto.addEventHandler(MouseEvent.MOUSE_CLICKED,
                new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        try {
                            // The current chat pane is cleared before a chat pane for this contact
                            // is created; an IOException from creation is logged.
                            fragmentController.clearChatPane();
                            fragmentController.ceateChatPane(contactInfo);
                        } catch (IOException ex) {
                            Logger.getLogger(ContactProfileController.class.
                                    getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });
    }
    
    /**
     * Method responsible for deleting Contact.
     */
    private void deleteContactInfo() {
        // The confirmation uses YES and CANCEL; showAndWait blocks the handler until the dialog
        // closes.
        Alert alert
                = new Alert(Alert.AlertType.CONFIRMATION, fragmentController.
                        getResource().getString("remove_chat_dialog"), ButtonType.YES, ButtonType.CANCEL);
        alert.setTitle(fragmentController.getResource().getString("main_menu_1"));
        alert.setResizable(true);
        alert.showAndWait();
        // Closing the dialog or choosing CANCEL does nothing; only YES proceeds.
        if (alert.getResult() == ButtonType.YES) {
            fragmentController.clearChatPane();
            try {
                // An open session is deleted first if one exists; a failure there is logged and
                // does not stop the contact deletion below.
                SessionInfo sessionInfo
                        = ClientApplication.getInstance().getClientConnector().
                        getSession(contactInfo);
                if (sessionInfo != null) {
                    SendRequest.deleteSession(sessionInfo);
                }
            } catch (Exception ex) {
                Logger.getLogger(ContactProfileController.class.getName()).
                        log(Level.SEVERE, null, ex);
            }

            // The contact is deleted whether or not a session was found or its deletion failed.
            SendRequest.deleteContactInfo(contactInfo);
        }
    }

}
