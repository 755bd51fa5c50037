/*
 * Shows another user's profile (name, avatar, email, country, gender and web page) in a panel that
 * slides in from the left, and lets the user send that person a contact invite. The FXML loader
 * calls initialize, which sets the icons and click handlers. setContactInfo then fills the fields,
 * loads the avatar on a background thread and slides the panel in. Both animations resize and
 * shift fx_sbMainMenuPanel by the shared expandedWidth, and showPane and hidePane start one only
 * when neither is running. Clicking the back icon slides the panel out, and the end of that
 * animation calls fragmentController.removeLastPane.
 */
package m1project.mainmenu.findcontact;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import m1project.ActionsThread;
import m1project.connector.ClientApplication;
import m1project.fragments.FragmentController;
import m1project.utils.BroadcastContacts;
import m1project.utils.SendRequest;
import m1project.utils.image.ImageCache;

import smile.awt.ScaledImage;
import smile.cti.client.ContactInfo;
import smile.utils.SpinnerLocaleObject;

public class AddContactProfileController implements Initializable {

    /**
     * Full panel width that both animations slide to or from. It starts at ImageCache.startWidth
     * and nothing in this class changes it.
     */
    private int expandedWidth = ImageCache.startWidth;
    private List<SpinnerLocaleObject> locales;
    private ResourceBundle bundles;
    private ContactInfo contactInfo;
    private String oldEmail;
    private int boundWidth = 0;
    private int boundHeight = 0;
    /**
     * Shrinks the panel over 250 ms while shifting it left by the width it has lost. With
     * expandedWidth 300 at frac 0.5, the width is 150 and translateX is -150; at frac 1 the width
     * is 0 and translateX is -300.
     */
    final Animation hideSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(250));
        }

        @Override
        protected void interpolate(double frac) {
            final double curWidth = expandedWidth * (1 - frac);
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };
    /**
     * Mirror of hideSidebar at half the speed (500 ms): at frac 0 the width is 0 and translateX is
     * -expandedWidth, and at frac 1 the panel is full width with translateX 0.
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

    private ImageView fx_ivAvatar;
    @FXML
    private ImageView fx_ivBack;
    @FXML
    private ImageView fx_ivUserEmail;

    @FXML
    private Label fx_lbUserName;

    @FXML

    private TextField fx_tfUserEmail;
    @FXML

    private TextField fx_tfWeb;
    @FXML
    private Label fx_cbCountry;
    @FXML
    private Label fx_cbGender;

    @FXML
    private Button fx_bGetPhoto;

    /**
     * The fragment controller is kept for its resource bundle, which gives the invite text, and
     * for removing this pane once it has slid out.
     */
    public AddContactProfileController(FragmentController fragmentController) {
        this.fragmentController = fragmentController;
    }

    /**
     * Uses the FXML fields, so it must run after initialize; contactInfo must be non-null, since
     * getName is called on it straight away.
     */
    public void setContactInfo(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
        fx_lbUserName.setText(contactInfo.getName());
        // Scales the avatar off the calling thread to the current on-screen bounds of fx_ivAvatar,
        // read here first, and sets it on the FX thread. Any failure leaves the previous image in
        // place.
        boundWidth = (int) fx_ivAvatar.getBoundsInParent().getWidth();
        boundHeight = (int) fx_ivAvatar.getBoundsInParent().getHeight();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {                    
                    if (AddContactProfileController.this.contactInfo != null && AddContactProfileController.this.contactInfo.getImageFile() != null) {
                        ScaledImage simage = new ScaledImage(AddContactProfileController.this.contactInfo.getImageFile(), boundWidth, boundHeight, 0, true);
                        Image image = simage.getImage();
                        Platform.runLater(() -> fx_ivAvatar.setImage(image));
                    }
                } catch (Exception ex) {
                }
            }
        };
        // A new unpooled thread per call, so the scaling does not block the caller; only the image
        // assignment is handed back to the FX thread.
        Thread thread = new Thread(runnable);
        thread.start();

        // The locales must be loaded before setInfo, whose country lookup scans them.
        locales = SpinnerLocaleObject.getLocales();

        setInfo();
        showPane();
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        bundles = rb;
        initImages();
        fx_pMenu.prefHeightProperty().bind(fx_sbMainMenuPanel.prefHeightProperty());

    }

    /**
     * Fills the email, country, gender and web fields from contactInfo's details. Country and
     * gender are set through Platform.runLater, while name, email and web are set directly on the
     * calling thread.
     */
    private void setInfo() {
        fx_lbUserName.setText(contactInfo.getName());
        List<ContactInfo.Detail> emaillist = contactInfo.getEmailDetails();
        // Only the first email detail is used, because the break at the end of the body leaves the
        // loop; with no email details the email field and oldEmail stay as they were.
        for (ContactInfo.Detail detail : emaillist) {
            @SuppressWarnings("unchecked")
			Map<String,Object> values = (Map<String, Object>) detail.getValue();
                fx_tfUserEmail.setText(detail.toString());
                oldEmail = detail.toString();

                // A missing "email" user detail makes getValue throw a NullPointerException here,
                // which is caught and logged; the country, gender and web fields are still filled.
                try {
                    Map<String,Object> map;
                    int plevel = 0;                   
                    @SuppressWarnings("unchecked")
					Map<String, Object> umap = (Map<String, Object>) contactInfo.getUserDetail("email").getValue();
                    // An absent "plevel" key keeps plevel at 0, which triggers the update below.
                    if (umap.get("plevel") != null) {
                        plevel = (Integer) umap.get("plevel");
                    }

                    // No privacy level set yet: publish the email with level 1
                    if (plevel == 0) {
                        map = new HashMap<>();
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

        // The lookup key is "country".
        ContactInfo.Detail fn = contactInfo.getUserDetail("Country".toLowerCase());
        if (fn != null && fn.getValue() != null) {
            String code = (String) fn.getValue();
            if (code == null || code.length() == 0) {
                // An empty stored code falls back to the JVM default locale's country, for example
                // "US" under an en_US default.
                code = Locale.getDefault().getCountry();
            }
            // Takes the first locale whose country code matches, and stays null when none does;
            // the country label is then left as it is.
            SpinnerLocaleObject curlocale = null;
            // Matching uses String.equals on the country code, so it is case-sensitive.
            for (int i = 0; i < locales.size(); i++) {
                SpinnerLocaleObject locale = locales.get(i);
                if (locale.getCountryCode().equals(code)) {
                    curlocale = locale;
                    break;
                }
            }
            final SpinnerLocaleObject cl = curlocale;
            if (cl != null) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        fx_cbCountry.setText(cl.toString());
                    }
                });
            }
        }

        fn = contactInfo.getUserDetail("gender");
        if (fn != null && fn.getValue() != null) {
            // The stored gender must parse as an integer. The value 0 (the first item of My profile)
            // shows the male text and any other number shows the female text.
            final int i = Integer.parseInt(fn.getValue().toString());

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    fx_cbGender.setText(i == 0 ? bundles.getString("gender_male") : bundles.getString("gender_famale"));
                }
            });

        }

        // The web page is shown as the detail value's toString; without a "userpage" detail
        // fx_tfWeb keeps its current text.
        fn = contactInfo.getUserDetail("userpage");
        if (fn != null && fn.getValue() != null) {
            fx_tfWeb.setText(fn.getValue().toString());
        }
    }

    public void showPane() {
        // Both guards skip the call while either animation runs, so a click during a slide is
        // ignored rather than queued.
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            if (!fx_sbMainMenuPanel.isVisible()) {
                // The panel is made visible before the slide-in so the animation can be seen, and
                // the visibility check above then stops a second show.
                fx_sbMainMenuPanel.setVisible(true);
                showSidebar.play();
            }
        }
    }

    public void hidePane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            // hidePane never sets the panel invisible; once the slide-out finishes, the pane is
            // removed through the fragment controller instead.
            if (fx_sbMainMenuPanel.isVisible()) {
                hideSidebar.play();
            }
        }
    }

    private void initImages() {
        // Each SVG icon is optional; a null image from the cache leaves that view or button
        // without its graphic.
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
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_add_contacts_white.svg");
        if (img != null) {
            ImageView iv = new ImageView(img);
            iv.setFitHeight(ImageCache.iconsOnButtons);
            iv.setFitWidth(ImageCache.iconsOnButtons);
            fx_bGetPhoto.setGraphic(iv);
        }
        // Sends the invite, waits one second, then queues a contact reload for this user id, on a
        // thread of its own so the window is not held. Any failure is logged.
        fx_bGetPhoto.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // The invite text is read on the FX thread, before the background thread starts,
                // and captured by the lambda.
                String info = fragmentController.getResource().getString("add_invite");
                new Thread(() -> {
                    try {
                        SendRequest.inviteContact(contactInfo, info);
                        Thread.sleep(1000);
                        Map<String, Object> data = new HashMap<>();
                        // The reload is keyed by the contact's user id under "contactId".
                        data.put("contactId", contactInfo.getUserId());
                        ActionsThread.addAction(BroadcastContacts.RELOAD_CONTACTS, data);

                    } catch (Exception ex) {
                        ClientApplication.errorToLog(ex);
                    }
                }).start();
            }
        });

        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_mail_black.svg");
        if (img != null) {
            fx_ivUserEmail.setImage(img);
        }

        // Runs only when hideSidebar completes, so removing the pane always comes after the
        // slide-out.
        hideSidebar.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                fragmentController.removeLastPane();
            }
        });
    }

}
