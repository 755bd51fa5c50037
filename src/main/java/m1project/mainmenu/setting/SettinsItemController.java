/*
 * Drives a slide-in panel that lists SIP accounts as Trunk entries. FXMLLoader calls initialize
 * after injecting the @FXML fields; it sets icons, binds the list heights to the panel, wires the
 * back arrow to hidePane and starts a background load of the accounts from the client connector.
 * showPane and hidePane play transitions that change the panel's width and offset. When the hide
 * transition ends, the owning FragmentController's removeLastPane is called. deleteTrunk and
 * updateTrunk change the local observable list at once and send the change to the server on a new
 * thread.
 */
package m1project.mainmenu.setting;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import m1project.connector.ClientApplication;
import m1project.fragments.FragmentController;
import m1project.mainmenu.sipaccount.SipAccountEditController;
import m1project.mainmenu.sipaccount.SipAccountListViewCell;
import m1project.mainmenu.sipaccount.Trunk;
import m1project.utils.image.ImageCache;

public class SettinsItemController implements Initializable
{

    /**
     * Full panel width; both transitions scale the panel's width between 0 and this value.
     */
    private  int expandedWidth = ImageCache.startWidth;
    private ResourceBundle bundles;
    private String userid;
    private List<Map> mapAccounts;
    private SipAccountEditController sipAccountEditController;


    
    /**
     * Slides the panel out over 250 ms. At fraction f the width is expandedWidth·(1−f) and the
     * panel is shifted left by the width it has lost. With a width of 300, f=0.5 gives width 150
     * and translateX −150, and f=1 gives width 0 and translateX −300.
     */
    final Animation hideSidebar = new Transition()
    {
        {
            setCycleDuration(Duration.millis(250));
        }

            @Override
            protected void interpolate(double frac)
            {
                 final double curWidth = expandedWidth * (1.0 - frac);
                fx_sbMainMenuPanel.setPrefWidth(curWidth);
                fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
            }
        };
    /**
     * Mirror of hideSidebar over 500 ms: the width grows as expandedWidth·f while the left shift
     * falls to zero. With width 300, f=0.25 gives width 75 and translateX −225.
     */
    final Animation showSidebar = new Transition()
        {
            {
                setCycleDuration(Duration.millis(500));
            }

            @Override
            protected void interpolate(double frac)
            {
                final double curWidth = expandedWidth * frac;
                fx_sbMainMenuPanel.setPrefWidth(curWidth);
                fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);

            }
        };  
    private FragmentController fragmentController;

    public SettinsItemController(FragmentController fragmentController) {
            this.fragmentController = fragmentController;
    }

    /**
     * Only starts when neither transition is running and the panel is hidden, so a call during an
     * animation or while the panel is shown is ignored. Visibility is set before playing so the
     * panel is drawn while it grows.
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
     * Uses the same idle check and only plays when the panel is visible. Visibility is not cleared
     * here; the onFinished handler set in initialize hands removal to the fragment controller.
     */
    public void hidePane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
               && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
                if (fx_sbMainMenuPanel.isVisible()) {
                        hideSidebar.play();
                }
        }
    }

    /**
     * Drops the last-added child of the panel. The panel must hold at least one child, because on
     * an empty list the index −1 makes remove throw.
     */
    public void removeLastPane() {
        fx_sbMainMenuPanel.getChildren().remove(fx_sbMainMenuPanel.getChildren().size()-1);
    }
       

    
    @FXML private StackPane fx_sbMainMenuPanel;	  
    @FXML private ImageView fx_ivBack;
    @FXML private Button fx_ivAddAccount;
    @FXML private StackPane fx_spAccounts;

    @FXML //  fx:id="x_lvAccounts"
    private ListView x_lvAccounts; // Value injected by FXMLLoader
    
    @FXML //  fx:id="fx_lvAccounts"
    private ListView<Trunk> fx_lvAccounts; // Value injected by FXMLLoader
    
    /*Инициализация компонентов*/
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        bundles = rb;


        // Both containers follow the panel's preferred height, so the list fills the panel
        // whatever height it is given.
        fx_spAccounts.prefHeightProperty().bind(fx_sbMainMenuPanel.prefHeightProperty());
        fx_lvAccounts.prefHeightProperty().bind(fx_sbMainMenuPanel.prefHeightProperty());


        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_arrow_back_white.svg");
        if(img != null)
        {
            fx_ivBack.setImage(img);
        }

        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_plus_white.svg");
        if(img != null)
        {
            ImageView iv = new ImageView(img);
            iv.setFitHeight(ImageCache.iconsOnButtons);
            iv.setFitWidth(ImageCache.iconsOnButtons);
            fx_ivAddAccount.setGraphic(iv);
        }

       
        
        fx_ivBack.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() 
        {
            @Override
            public void handle(MouseEvent event)
            {  
                hidePane();
            }
        });
        

        // Runs only after a completed slide-out, not after showPane.
        hideSidebar.setOnFinished(new EventHandler<ActionEvent>() 
        {
            @Override
            public void handle(ActionEvent event)
            {  
                fragmentController.removeLastPane();
            }
        });

        initAccounts();
    }    

    /**
     * Fetches the accounts on a new thread so initialize returns without waiting. Each returned
     * map becomes one Trunk in olAccouns. An exception is only printed, and any entries added
     * before it stay. The ListView receives the list, on the FX thread via Platform.runLater, only
     * when at least one entry exists.
     */
    private void initAccounts()
    {
        final Thread th = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    mapAccounts = ClientApplication.getInstance().getClientConnector().getSIPAccounts();
                    System.err.println("mapAccounts="+mapAccounts.size());
                    for(int i=0;i<mapAccounts.size();i++)
                    {
                        Map map = mapAccounts.get(i);
                        olAccouns.add(new Trunk(map));
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                if(!olAccouns.isEmpty())
                {
                    Platform.runLater(() ->
                    {
                        // Clearing first makes the ListView rebuild its cells, because setting the
                        // same list instance again would not register as a change.
                        fx_lvAccounts.setItems(null);
                        fx_lvAccounts.setItems(olAccouns);
                    });
                }
            }
        });
        th.start();
    }

    /**
     * Removes every local entry whose oid equals the given trunk's oid, walking from the end so
     * that removing index i does not shift entries still to be checked. For example, deleting oid
     * a from [a, b, a] removes index 2, then index 0, leaving [b]. The server delete is sent
     * whether or not a local match was found. Its failure is only printed and the local list is
     * not restored.
     */
    public void deleteTrunk(final Trunk trunk)
    {
        boolean isRemove = false;
        for(int i = olAccouns.size()-1; i>=0; i--)
        {
            Trunk tr = olAccouns.get(i);
            if(tr.getOid().equals(trunk.getOid()))
            {
                olAccouns.remove(i);
                isRemove = true;
            }
        }
        if(isRemove)
        {
            fx_lvAccounts.setItems(null);
            fx_lvAccounts.setItems(olAccouns);
            fx_lvAccounts.setManaged(true);
        }

        final Thread th = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                 {
                     ClientApplication.getInstance().getClientConnector().deleteSIPAccount(trunk.getOid());
                 }
                 catch(Exception e)
                 {
                     e.printStackTrace();
                 }
            }
        });
        th.start();
    }

    /**
     * Sends trunk.getMap() on a new thread and refreshes the view without waiting for the reply.
     * When isInserted is true, the trunk goes to index 0 so it shows first. Otherwise the trunk
     * must already be the object held in the list, so a refresh is enough to show its values.
     */
    public void updateTrunk(final Trunk trunk, boolean isInserted)
    {
        final Thread th = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                 {
                     ClientApplication.getInstance().getClientConnector().setSIPAccount(trunk.getMap());
                 }
                 catch(Exception e)
                 {
                     e.printStackTrace();
                 }
            }
        });
        th.start();

        if(isInserted)
        {
            olAccouns.add(0, trunk);
        }
        fx_lvAccounts.setItems(null);
        fx_lvAccounts.setItems(olAccouns);
        fx_lvAccounts.setManaged(true);

        System.err.println("updateTrunk olAccouns="+olAccouns+" trunk="+trunk+" isInserted="+isInserted);
    }

   public ListView getListView()
    {
        return fx_lvAccounts;
    }

    /**
     * Backing list for fx_lvAccounts; initAccounts fills it, and deleteTrunk and updateTrunk
     * change it.
     */
    private ObservableList<Trunk> olAccouns = FXCollections.observableArrayList();
    private List<SipAccountListViewCell> accountsCells = new ArrayList<SipAccountListViewCell>();
}
