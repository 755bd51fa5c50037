/*
 * Drives a slide-in side menu: it sets the menu's icons and click handlers, shows the signed-in
 * user's name, avatar and account balance, and slides the panel in and out. FXML injects the fx_
 * fields and then calls initialize, which loads the icons through initImages and starts a thread
 * to scale the avatar. initUser later refreshes the name, balance and avatar on worker threads
 * that hand their results back through Platform.runLater. showPane and hidePane play two width
 * transitions that share expandedWidth and the panel, and the hide transition's finish handler
 * makes the panel invisible again. Most menu clicks delegate to the FragmentController given to
 * the constructor and then close the menu.
 */
package m1project.mainmenu;

import com.sun.javafx.application.HostServicesDelegate;

import java.io.FileInputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import m1project.connector.ClientApplication;
import m1project.fragments.FragmentController;
import m1project.utils.image.ImageCache;

import smile.awt.ScaledImage;
import smile.cti.client.ContactInfo;

public class DraiwerMenuController implements Initializable {

    /**
     * Full open width of the panel in pixels; both transitions scale it by their progress
     * fraction, so the panel's width always lies between zero and this value.
     */
    private int expandedWidth = ImageCache.startWidth;
    private ResourceBundle bundles;

    /**
     * Collapses the panel over 250 ms: the width shrinks to zero while translateX moves from 0 to
     * -expandedWidth, so the panel slides left as it narrows; e.g. with expandedWidth 300 at frac
     * 0.4, the width is 180 and translateX is -120.
     */
    final Animation hideSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(250.0));
        }

        @Override
        protected void interpolate(double frac) {
            double curWidth  = expandedWidth * (1.0 - frac);
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };

    /**
     * Opens the panel over 500 ms, the mirror of hideSidebar: at frac 0 it has width 0 and sits
     * expandedWidth to the left, and at frac 1 it has full width and translateX 0.
     */
    final Animation showSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(500.0));
        }

        @Override
        protected void interpolate(double frac) {
            final double curWidth = expandedWidth * frac;
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };

    /**
     * Target of most menu item clicks; set once in the constructor and used by the handlers that
     * initImages registers.
     */
    private FragmentController fragmentController;

    @FXML
    private StackPane fx_sbMainMenuPanel;

    @FXML
    private ScrollPane fx_ScrollPane;

    @FXML
    private Pane fx_pMenu;

    @FXML
    private ImageView fx_ivBack, fx_ivAvatar, fx_ivProfileItem, fx_ivBalanceItem,
            fx_ivInviteFriendIItem, fx_ivSearchItem, fx_ivLiveTvItem, fx_ivSipDeviceItem,
            fx_ivSipAccountsItem, fx_ivSettingsItem, fx_ivActionsItem, fx_ivGamesItem,
            fx_ivSupportItem, fx_ivInformationItem, fx_ivExitItem;

    @FXML
    private Label fx_lbProfileItem, fx_lbUserName, fx_lbUserBalance, fx_lbBalanceItem,
            fx_lbInviteFriendItem, fx_lbSearchItem, fx_lbLiveTvItem, fx_lbSipDeviceItem,
            fx_lbSipAccountsItem, fx_lbSettingsItem, fx_lbActionsItem, fx_lbGamesItem,
            fx_lbSupportItem, fx_lbInformationItem, fx_lbExitItem;

    public DraiwerMenuController(FragmentController fragmentController_) {
        fragmentController = fragmentController_;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Kept for setBalance, which reads the localized balance prefix from it later on the FX
        // thread.
        bundles = rb;
        initImages();

        fx_ScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        fx_ScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // The menu content takes the panel's preferred height, so the scroll pane scrolls the
        // items inside that height.
        fx_pMenu.prefHeightProperty().bind(fx_sbMainMenuPanel.prefHeightProperty());

        // If getUserInfo(false) returns null, the name label and avatar keep their FXML contents
        // and no worker thread starts.
        final ContactInfo contactInfo = ClientApplication.getInstance().getClientConnector().getUserInfo(false);
        if (contactInfo != null) {
            fx_lbUserName.setText(contactInfo.getName());

            // Scales the avatar on a worker thread, sized to the avatar view's bounds read here on
            // the FX thread; the scaled image is set on the FX thread.
            final int boundWidth = (int) fx_ivAvatar.getBoundsInParent().getWidth();
            final int boundHeight = (int) fx_ivAvatar.getBoundsInParent().getHeight();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (contactInfo != null && contactInfo.getImageFile() != null) {
                            ScaledImage simage = new ScaledImage(contactInfo.getImageFile(),
                                    boundWidth, boundHeight, 0, true);
                            Image image = simage.getImage();
                            Platform.runLater(() -> fx_ivAvatar.setImage(image));
                            // SIP credentials are initialised only after an image file has been
                            // scaled, so a user without an image file never reaches this call from
                            // initialize.
                            ClientApplication.getInstance().initSipCredentials();
                        }
                    } catch (Exception ex) {
                        // Any failure while reading or scaling is only printed, and the avatar
                        // view keeps its previous image.
                        ex.printStackTrace();
                    }
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Refreshes the user header: it sets the name from contactInfo.toString() at once, clears the
     * avatar, then starts one thread for the balance and one for the avatar, which update the
     * labels in whichever order they finish. Because it writes controls directly, it has to be
     * called on the FX thread.
     */
    public void initUser() {
        ContactInfo contactInfo = ClientApplication.getInstance().getClientConnector().getUserInfo(false);
        if (contactInfo != null) {
            fx_lbUserName.setText(contactInfo.toString());
        }
        // Clearing first means the old avatar is not left showing when getAvatar finds no image
        // file.
        fx_ivAvatar.setImage(null);
        setBalance();
        getAvatar();
    }

    /**
     * Fetches AccountBalance billing info on a new thread after a one-second pause and writes the
     * localized label through Platform.runLater. A null map or a missing balance entry shows 0.00;
     * a non-Number value throws ClassCastException, which is caught and printed to stderr, leaving
     * the label unchanged.
     */
    private void setBalance() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        // An interruption of the pause is swallowed, and the fetch goes ahead
                        // either way.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }

                    final double balance;
                    final Map map_info = (Map) ClientApplication.getInstance().getClientConnector()
                            .getBillingInfo("AccountBalance", null);
                    if (map_info != null && map_info.get("balance") != null) {
                        balance = ((Number) map_info.get("balance")).doubleValue();
                    } else {
                        balance = 0.0;
                    }

                    // Always two decimals: 7.5 shows as 7.50 and 3.14159 as 3.14.
                    final DecimalFormat precision = new DecimalFormat("0.00");
                    Platform.runLater(new Runnable() {
                        public void run() {
                            fx_lbUserBalance.setText(bundles.getString("drawer_balance")
                                    + ": " + precision.format(balance));
                        }
                    });
                } catch (Exception e) {
                    System.err.println("Balance e.getMessage()=" + e.getMessage());
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Calls getUserInfo(true) on a new thread and decodes the user's image file there. On the FX
     * thread it then sets the name, the avatar and its centering through the image cache. When
     * there is no contact or no image file, nothing on screen changes.
     */
    public void getAvatar() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    final ContactInfo contactInfo = ClientApplication.getInstance().getClientConnector().getUserInfo(true);

                    ClientApplication.toLog(getClass().getSimpleName(), "getSIPTrunks=" + ClientApplication.getInstance().getClientConnector().getSIPTrunks());

                    if (contactInfo != null && contactInfo.getImageFile() != null) {
                        final Image image;
                        // try-with-resources closes the stream after the Image constructor has
                        // read it, and that constructor reads the whole stream before returning.
                        try (FileInputStream in = new FileInputStream(contactInfo.getImageFile())) {
                            image = new Image(in);
                        }
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                fx_lbUserName.setText(contactInfo.toString());
                                fx_ivAvatar.setImage(image);
                                ClientApplication.getInstance().getImageCache().centerImage(fx_ivAvatar);
                            }
                        });
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Starts only when neither transition is running and the panel is hidden, so clicks during an
     * animation are ignored instead of restarting it. The panel is made visible before playing, so
     * the growing panel is drawn from the first frame.
     */
    public void showPane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
                && hideSidebar.statusProperty().get() == Animation.Status.STOPPED
                && !fx_sbMainMenuPanel.isVisible()) {
            fx_sbMainMenuPanel.setVisible(true);
            showSidebar.play();
        }
    }

    /**
     * Uses the same guard as showPane but needs a visible panel. The panel stays visible until
     * hideSidebar's finish handler turns it off, and that is what lets showPane run again.
     */
    public void hidePane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
                && hideSidebar.statusProperty().get() == Animation.Status.STOPPED
                && fx_sbMainMenuPanel.isVisible()) {
            hideSidebar.play();
        }
    }

    /**
     * Loads each item's SVG icon from the image cache, keeping the FXML image when the cache
     * returns null, then registers the click handlers. The back arrow uses the one-argument
     * getSvgImage, while every other icon passes false.
     */
    private void initImages() {
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_contacts_all_white.svg", false);
        if (img != null) {
            fx_ivProfileItem.setImage(img);
        }
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_balance_white.svg", false);
        if (img != null) {
            fx_ivBalanceItem.setImage(img);
        }
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_add_contacts_white.svg", false);
        if (img != null) {
            fx_ivInviteFriendIItem.setImage(img);
        }
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_search_white.svg", false);
        if (img != null) {
            fx_ivSearchItem.setImage(img);
        }
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_live_tv_white.svg", false);
        if (img != null) {
            fx_ivLiveTvItem.setImage(img);
        }
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_sip_white.svg", false);
        if (img != null) {
            fx_ivSipDeviceItem.setImage(img);
        }
        // Both SIP items get the same icon.
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_sip_white.svg", false);
        if (img != null) {
            fx_ivSipAccountsItem.setImage(img);
        }
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_settings_white.svg", false);
        if (img != null) {
            fx_ivSettingsItem.setImage(img);
        }
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_message_white.svg", false);
        if (img != null) {
            fx_ivActionsItem.setImage(img);
        }
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_games_white.svg", false);
        if (img != null) {
            fx_ivGamesItem.setImage(img);
        }
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_help_white.svg", false);
        if (img != null) {
            fx_ivSupportItem.setImage(img);
        }
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_info_white.svg", false);
        if (img != null) {
            fx_ivInformationItem.setImage(img);
        }
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_exit_white.svg", false);
        if (img != null) {
            fx_ivExitItem.setImage(img);
        }
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_arrow_back_white.svg");
        if (img != null) {
            fx_ivBack.setImage(img);
        }

        fx_ivBack.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                hidePane();
            }
        });

        // Items that switch the app's view call fragmentController and then close the menu. The
        // invite, search, SIP, profile, balance and settings handlers further down call it without
        // hiding the pane.
        fx_lbLiveTvItem.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                fragmentController.updateLiveTv(false);
                hidePane();
            }
        });

        fx_lbExitItem.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                fragmentController.changeUser();
                hidePane();
            }
        });

        fx_lbActionsItem.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                fragmentController.setEventMode();
                hidePane();
            }
        });

        fx_lbInformationItem.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                // Opens an external page in the default browser through host services obtained for
                // the object returned by getM1Project, then closes the menu.
                HostServicesDelegate hostServices = HostServicesDelegate.getInstance(ClientApplication.getInstance().getM1Project());
                hostServices.showDocument("http://portal.example/info");
                hidePane();
            }
        });

        fx_lbSupportItem.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                HostServicesDelegate hostServices = HostServicesDelegate.getInstance(ClientApplication.getInstance().getM1Project());
                hostServices.showDocument("http://portal.example/support");
                hidePane();
            }
        });

        fx_lbGamesItem.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                HostServicesDelegate hostServices = HostServicesDelegate.getInstance(ClientApplication.getInstance().getM1Project());
                hostServices.showDocument("http://portal.example/games");
                hidePane();
            }
        });

        fx_lbInviteFriendItem.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                fragmentController.onInviteFrendCall();
            }
        });
        fx_lbSearchItem.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                fragmentController.onFindContactCall();
            }
        });
        fx_lbSipAccountsItem.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                fragmentController.onSipAccountCall();
            }
        });
        fx_lbSipDeviceItem.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                fragmentController.onSipEquipmentCall();
            }
        });

        fx_lbProfileItem.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                fragmentController.onMyProfileCall();
            }
        });
        fx_lbBalanceItem.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                fragmentController.onBalanceCall();
            }
        });
        fx_lbSettingsItem.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                fragmentController.onSettingsCall();
            }
        });

        // Hiding the panel only when the slide ends keeps it on screen for the whole animation,
        // and it resets the isVisible check that showPane depends on.
        hideSidebar.onFinishedProperty().set(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent actionEvent) {
                fx_sbMainMenuPanel.setVisible(false);
            }
        });
    }
}
