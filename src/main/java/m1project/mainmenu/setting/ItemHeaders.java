/*
 * Holds numeric codes for settings sections and, for a given mode, builds a list of localized
 * labels for that section's items. The mode passed to the constructor picks the switch case in
 * init. Codes 4 to 6, and any other value, fall to default and add nothing. Labels are looked up
 * with their English text as the bundle key.
 */
package m1project.mainmenu.setting;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class ItemHeaders {
    public final static int itemPrivacy = 0;
    public final static int itemNotifications = 1;
    public final static int itemCalls = 2;
    public final static int itemMedia = 3;
    public final static int itemActive = 4;
    public final static int itemBackup = 5; 
    public final static int itemGeneral = 6;    
    
    private ResourceBundle bundle;
    private int currentMode=0;

    /**
     * mode is meant to be one of the item constants above.
     */
    public ItemHeaders(ResourceBundle rb, int mode) {
        this.bundle=rb;
        this.currentMode = mode;
    }
    
    /**
     * Each getString throws MissingResourceException if the bundle lacks that key. The list exists
     * only inside this method.
     */
    private void init(){
        List<String> items=new ArrayList<>();
        switch (currentMode) {
            case itemPrivacy:
                items.add(bundle.getString("Show network status"));
                items.add(bundle.getString("Send status Viewed"));
                items.add(bundle.getString("Show your image"));
                items.add(bundle.getString("Facebook connect"));
                items.add(bundle.getString("Privacy Policy"));
                items.add(bundle.getString("Change password"));

                break;
            case itemNotifications:
                items.add(bundle.getString("Messages preview"));
                items.add(bundle.getString("Send status Viewed"));
                items.add(bundle.getString("Contact has joined M1"));
                items.add(bundle.getString("Contact has logged out of M1"));
                break;
            case itemCalls:
                items.add(bundle.getString("Video call"));
                // The key itself contains quote characters around Enter.
                items.add(bundle.getString("\"Enter\" key"));
                break;
            case itemMedia:
                items.add(bundle.getString("Autoload photos/videos"));
                items.add(bundle.getString("Save media in the cloud"));
                items.add(bundle.getString("Delete all messages from the cloud"));                
                break;

            default:
                break;
        }
    }

    /**
     * Public label and checked fields for one settings item.
     */
    public class ItemClass{
        
        public String label;
        public boolean checked;
        public ItemClass(String lable, boolean checked) {
            
        }
        
        
    }
}
