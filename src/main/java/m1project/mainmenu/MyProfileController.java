/*
 * Runs the user's own profile pane. It shows the current name, state and avatar at once, then
 * loads the full profile on background threads and fills the form through Platform.runLater. On
 * save it sends the edited fields, a newly picked avatar and, when the email changed, an email
 * confirmation request. The pane slides in and out with two Transitions that set
 * fx_sbMainMenuPanel's preferred width and x offset from expandedWidth. showPane and hidePane
 * start them only while neither is running, and the fragment controller drops the pane once hiding
 * ends.
 */
package m1project.mainmenu;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.HashMap;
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
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import m1project.M1Project;
import m1project.connector.ClientApplication;
import m1project.fragments.FragmentController;
import m1project.utils.SendRequest;
import m1project.utils.image.ImageCache;

import smile.cti.client.ContactInfo;
import smile.utils.SpinnerLocaleObject;

public class MyProfileController implements Initializable {

    /**
     * Width of the fully open pane, and both animations scale it by their fraction. For example,
     * at frac 0.4 in showSidebar the width is 0.4 of it and translateX is minus 0.6 of it.
     */
    private int expandedWidth = ImageCache.startWidth;
    private List<SpinnerLocaleObject> locales;
    private ResourceBundle bundles;
    private ContactInfo contactInfo;
    /**
     * Email loaded from the profile by setInfo; update compares the email field against it to
     * choose between confirming a change and closing. Null until an email detail is found.
     */
    private String oldEmail = null;
    /**
     * Last file picked in setAvatar. A later cancelled pick leaves it set, and every save while it
     * is non-null uploads it again.
     */
    private File imageFile;
    private int boundWidth = 0;
    private int boundHeight = 0;

    /**
     * Slides the pane out in 250 ms. curWidth falls from expandedWidth to 0 while translateX goes
     * from 0 to -expandedWidth (it equals -expandedWidth * frac), so the panel shrinks and moves
     * left together.
     */
    final Animation hideSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(250));
        }

        @Override
        protected void interpolate(double frac) {
            final double curWidth = expandedWidth * (1.0 - frac);
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };

    /**
     * Reverse of hideSidebar over 500 ms: width grows from 0 to expandedWidth and translateX rises
     * from -expandedWidth to 0.
     */
    final Animation showSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(500));
        }

        @Override
        protected void interpolate(double frac) {
            final double curWidth = expandedWidth * frac;
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };
    private FragmentController fragmentController;

    @FXML
    private Pane fx_pMenu;
    @FXML
    private StackPane fx_sbMainMenuPanel;
    @FXML
    private ScrollPane fx_ScrollPane;

    @FXML
    private ImageView fx_ivAvatar;

    @FXML
    private ImageView fx_ivBack;
    @FXML
    private Label fx_lbSave;

    @FXML
    private ImageView fx_ivUser;
    @FXML
    private ImageView fx_ivUserEmail;

    @FXML
    private Label fx_lbUserName;
    @FXML
    private Label fx_lbUserState;

    @FXML
    private TextField fx_tfUserName;
    @FXML
    private TextField fx_tfUserEmail;
    @FXML
    private TextArea fx_taPersonalInfo;
    @FXML
    private TextField fx_tfWeb;

    @FXML
    private ComboBox fx_cbCountry;
    @FXML
    private ComboBox fx_cbGender;

    @FXML
    private Button fx_bGetPhoto;

    /**
     * The stored FragmentController removes this pane when the hide animation ends and handles
     * email confirmation from update. The FXML fields are injected later, before initialize runs.
     */
    public MyProfileController(FragmentController fragmentController) {
        this.fragmentController = fragmentController;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        bundles = rb;

        initImages();
        fx_ScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        fx_ScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        // Keeps the menu pane as tall as the sliding panel's preferred height.
        fx_pMenu.prefHeightProperty().bind(fx_sbMainMenuPanel.prefHeightProperty());

        // This first fetch passes false and supplies the name, state and avatar shown right away.
        // setInfo later fetches again with true and replaces contactInfo from its own thread.
        contactInfo = ClientApplication.getInstance().getClientConnector().getUserInfo(false);
        fx_lbUserName.setText(contactInfo.getName());
        // The online state shows "chat_party_state". Any other state shows "settings_l5_l4" in
        // lower case.
        fx_lbUserState.setText(contactInfo.getState() == ContactInfo.STATE_ONLINE ? bundles.getString("chat_party_state"):bundles.getString("settings_l5_l4").toLowerCase());


        fx_cbCountry.setEditable(false);

        // The avatar file is read off the FX thread so opening the pane does not wait on disk, and
        // the image is then set on the FX thread. All exceptions are swallowed, so a missing or
        // unreadable file leaves the current avatar.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (contactInfo != null && contactInfo.getImageFile() != null) {
                        final Image image;
                        try (FileInputStream in = new FileInputStream(contactInfo.getImageFile())) {
                            image = new Image(in);
                        }
                        Platform.runLater(() -> {
                            fx_ivAvatar.setImage(image);
                            ClientApplication.getInstance().getImageCache().centerImage(fx_ivAvatar);
                        });
                    }
                } catch (Exception ex) {

                }
            }
        };

        // The thread is started and not joined, so initialize goes on while the avatar is still
        // loading.
        Thread thread = new Thread(runnable);
        thread.start();

        // The order of this list sets the combo indexes. setInfo maps a stored country code to an
        // index in it, and update maps the selected index back to a code.
        locales = SpinnerLocaleObject.getLocales();
        fx_cbCountry.getItems().addAll(locales);
        // The two gender items sit at index 0 and 1. setInfo selects the stored gender value as an
        // index, and update stores the selected index, so this order fixes what each number means.
        fx_cbGender.getItems().addAll(bundles.getString("gender_male"), bundles.getString("gender_famale"));

        fx_taPersonalInfo.setWrapText(true);
        setInfo();
    }

    /**
     * Reads the full user info on a new thread and fills the form fields through
     * Platform.runLater.
     */
    private void setInfo() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // This replaces the shared contactInfo. A save made before this thread gets here
                // works on the object from the first fetch in initialize.
                contactInfo = ClientApplication.getInstance().getClientConnector().getUserInfo(true);
                contactInfo.getPhoneDetails();
                String name;
                // An empty or null display name falls back to the username, and that value fills
                // both the text field and the header label.
                if (contactInfo.getName() != null && !contactInfo.getName().isEmpty()) {
                    name = contactInfo.getName();
                } else {
                    name = contactInfo.getUsername();
                }

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        fx_tfUserName.setText(name);
                        fx_lbUserName.setText(name);

                    }
                });

                // Only the first email detail is used
                List<ContactInfo.Detail> emaillist = contactInfo.getEmailDetails();
                for (ContactInfo.Detail detail : emaillist) {
                    Map values = (Map) detail.getValue();
                    // The lambda captures the same detail, so the field shows exactly the text
                    // kept in oldEmail.
                    Platform.runLater(() -> fx_tfUserEmail.setText(detail.toString()));
                    oldEmail = detail.toString();

                    // When the stored email detail has no plevel or a plevel of 0, the email is
                    // sent back with plevel and nlevel set to 1 through updateUserContact. Any
                    // exception is logged and the loop still ends after this first detail, for
                    // example a missing email detail or a plevel that is not an Integer.
                    try {
                        int plevel = 0;
                        Map map = (Map) contactInfo.getUserDetail("email").getValue();
                        if (map.get("plevel") != null) {
                            plevel = (int) map.get("plevel");
                        }
                        if (plevel == 0) {
                            map = new HashMap();
                            map.put("email", oldEmail);
                            map.put("plevel", 1);
                            map.put("nlevel", 1);
                            ClientApplication.toLog(toString(), "updateUserInfo map=" + map);
                            ClientApplication.getInstance().getClientConnector().updateUserContact(map);
                        }

                    } catch (Exception ex) {
                        ClientApplication.errorToLog(ex);
                    }
                    break;
                }

                ContactInfo.Detail fn = contactInfo.getUserDetail("Country".toLowerCase());

                // An empty stored code falls back to the default locale's country. If no locale
                // matches the code, ind stays 0 and the first entry in the list is selected.
                if (fn != null && fn.getValue() != null) {
                    String code = (String) fn.getValue();
                    if (code == null || code.length() == 0) {
                        code = Locale.getDefault().getCountry();
                    }

                    int ind = 0;
                    for (int i = 0; i < locales.size(); i++) {
                        SpinnerLocaleObject locale = locales.get(i);
                        if (locale.getCountryCode().equals(code)) {
                            ind = i;
                            break;
                        }
                    }
                    final int index = ind;
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            fx_cbCountry.getSelectionModel().select(index);
                        }
                    });
                }

                fn = contactInfo.getUserDetail("gender");

                if (fn != null && fn.getValue() != null) {
                    // Gender is stored as a number string. A value that does not parse throws out
                    // of run(), and then the about and userpage fields are not filled.
                    final int i = Integer.parseInt(fn.getValue().toString());
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            fx_cbGender.getSelectionModel().select(i);
                        }
                    });
                }

                fn = contactInfo.getUserDetail("About".toLowerCase());
                if (fn != null && fn.getValue() != null) {
                    final String about = fn.getValue().toString();
                    Platform.runLater(() -> fx_taPersonalInfo.setText(about));
                }

                fn = contactInfo.getUserDetail("userpage");
                if (fn != null && fn.getValue() != null) {
                    final String userpage = fn.getValue().toString();
                    Platform.runLater(() -> fx_tfWeb.setText(userpage));
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * The guards ignore the call while either animation runs or while the panel is already
     * visible. The panel is made visible before play so its growth from width 0 can be seen.
     */
    public void showPane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED && !fx_sbMainMenuPanel.isVisible()) {
            fx_sbMainMenuPanel.setVisible(true);
            showSidebar.play();
        }
    }

    /**
     * Only the animation is started here. The panel is not set invisible; the finish handler set
     * in initImages removes the pane through fragmentController.
     */
    public void hidePane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED && fx_sbMainMenuPanel.isVisible()) {
            hideSidebar.play();
        }
    }

    /**
     * Opens the chooser over the main stage. A cancelled dialog returns null and keeps any earlier
     * pick, which is then shown again. The image is read on the FX thread, and exceptions go to
     * the click handler, which logs them.
     */
    public void setAvatar() throws Exception {

        FileChooser fileChooser = new FileChooser();
        configureFileChooser(fileChooser);

        File file = fileChooser.showOpenDialog(M1Project.getStage());

        if (file != null && file.exists()) {
            imageFile = file;
        }

        if (imageFile != null && imageFile.exists()) {
            Image image = new Image(new FileInputStream(imageFile));
            fx_ivAvatar.setImage(image);
            ClientApplication.getInstance().getImageCache().centerImage(fx_ivAvatar);
            fx_ivAvatar.setManaged(true);

        }
    }

    /**
     * The dialog starts in the user's home folder, and the first filter, "*.*", lists every file
     * next to the JPG and PNG filters.
     */
    private static void configureFileChooser(
            final FileChooser fileChooser) {
        fileChooser.setTitle("View Files");

        fileChooser.setInitialDirectory(
                new File(System.getProperty("user.home"))
        );
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("All Images", "*.*"),
                new FileChooser.ExtensionFilter("JPG", "*.jpg"),
                new FileChooser.ExtensionFilter("PNG", "*.png")
        );
    }

    /**
     * Builds the data map and sends it with SendRequest.updateUserInfo, then uploads any picked
     * avatar, then ends with either email confirmation or hidePane. An empty name, about text or
     * web page is left out of the map, not cleared. Gender is sent as the selected index, which is
     * -1 when nothing is selected. Country is sent only when one is selected.
     */
    private void update() throws Exception {
        Map data = new HashMap();
        if (fx_tfUserName.getText().length() > 0) {
            data.put("displayname".toLowerCase(), fx_tfUserName.getText());
            // Setting the name on contactInfo as well means the setContactInfo call below carries
            // the new name.
            contactInfo.setName(fx_tfUserName.getText());
        }
        try{
        int i = fx_cbGender.getSelectionModel().getSelectedIndex();
            data.put("gender", i);
        }catch (Exception ex){
            ClientApplication.errorToLog(ex);
        }

        String info = fx_taPersonalInfo.getText().trim();
        if (info.length() > 0) {
            data.put("About".toLowerCase(), info);
        }
        String web = fx_tfWeb.getText().trim();
        if (web.length() > 0) {
            data.put("userpage", web);
        }
        int i = fx_cbCountry.getSelectionModel().getSelectedIndex();
        if (i >= 0) {
            SpinnerLocaleObject locale = locales.get(i);
            data.put("Country".toLowerCase(), locale.getCountryCode());
        }
        // A failed info update is logged, and the avatar and email steps still run.
        try {
            SendRequest.updateUserInfo(data);
        } catch (Exception ex) {
            ClientApplication.errorToLog(ex);
        }

            ClientApplication.toLog(this.getClass().getSimpleName(), "currentFileName=" + imageFile);
            // The file contactInfo refers to is deleted from disk first. The picked file is then
            // attached and sent with setContactInfo(contactInfo, true). Exceptions here are logged
            // and do not stop the email step.
            if (imageFile != null) {
                try {
                    ClientApplication.toLog(this.getClass().getSimpleName(), "currentFile contactInfo.getImageFile()=" + contactInfo.getImageFile());
                    if (contactInfo.getImageFile() != null && contactInfo.getImageFile().exists()) {
                        contactInfo.getImageFile().delete();
                    }
                    ClientApplication.toLog(this.getClass().getSimpleName(), "currentFile file=" + imageFile + " file.exists()=" + (imageFile != null ? imageFile.exists() : false));
                    if (imageFile != null && imageFile.exists()) {
                        contactInfo.setImageFile(imageFile);
                        SendRequest.setContactInfo(contactInfo, true);
                    }
                } catch (Exception e) {
                    ClientApplication.errorToLog(e);
                }
            }


        // A null oldEmail becomes "" so that a blank field with no stored email counts as
        // unchanged and closes the pane. Typing any address when none was stored starts
        // confirmation with an empty old value.
        String email = fx_tfUserEmail.getText().toString().trim();
        if (oldEmail == null) {
            oldEmail = "";
        }
        // A changed email has to be confirmed before the pane closes
        if (!oldEmail.equals(email)) {
            fragmentController.onEmailConfurmCall(email, oldEmail, false);
        } else {
            hidePane();
        }

    }

    /**
     * Each SVG icon is set only when the cache returns non-null, so a missing icon leaves what the
     * FXML set. The handlers are attached either way.
     */
    private void initImages() {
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

        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_photo_big.svg");
        if (img != null) {
            ImageView iv = new ImageView(img);
            // The photo icon is scaled to ImageCache.iconsOnButtons in both width and height.
            iv.setFitHeight(ImageCache.iconsOnButtons);
            iv.setFitWidth(ImageCache.iconsOnButtons);
            fx_bGetPhoto.setGraphic(iv);
        }
        fx_bGetPhoto.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                try {
                    setAvatar();
                } catch (Exception ex) {
                    Logger.getLogger(MyProfileController.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        });

        // Clicking the save label runs update on the FX thread. Any exception it throws is logged
        // at SEVERE and the pane stays open.
        fx_lbSave.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                try {
                    update();
                } catch (Exception ex) {
                    Logger.getLogger(MyProfileController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_contacts_black.svg");
        if (img != null) {
            fx_ivUser.setImage(img);
        }


        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_mail_black.svg");
        if (img != null) {
            fx_ivUserEmail.setImage(img);
        }

        // The pane is removed only after the hide animation ends, so it slides out fully before
        // leaving the fragment stack.
        hideSidebar.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                fragmentController.removeLastPane();
            }
        });
    }

}
