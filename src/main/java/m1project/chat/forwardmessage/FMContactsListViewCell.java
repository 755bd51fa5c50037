/*
 * A list cell that shows one contact's name, avatar and online-state icon, with an optional
 * checkbox whose state callers read through isChecked. The cell loads its FXML once, with itself
 * as controller, and reuses those nodes for every contact it shows later.
 */
package m1project.chat.forwardmessage;

import java.io.IOException;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import m1project.connector.ClientApplication;

import smile.cti.client.ContactInfo;

public class FMContactsListViewCell extends ListCell<ContactInfo> {

    /**
     * When false, the checkbox is hidden and no listener is added, so isChecked stays false.
     */
    private boolean isCheckedVisibility = true;
    
    @FXML
    private Label fx_lbContactName;
    @FXML
    private CheckBox fx_cbCheckBox;

    @FXML
    private ImageView fx_ivAvatar;
    @FXML
    private ImageView fx_ivState;
    @FXML
    private HBox fx_RootPane;
    private FXMLLoader mLLoader;
    private ContactInfo contactInfo;
    
    /**
     * Mirrors the checkbox through the listener that is added along with the FXML.
     */
    private boolean isSelected = false;
    
    public FMContactsListViewCell(boolean isCheckedVisibility_)
    {
        this.isCheckedVisibility = isCheckedVisibility_;
    }
    
    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    @Override
    protected void updateItem(final ContactInfo contactInfo_, boolean empty) {
        super.updateItem(contactInfo_, empty);
        // A cell reused for another contact, or emptied, starts unchecked.
        if (contactInfo_ != contactInfo && fx_cbCheckBox != null)
            fx_cbCheckBox.setSelected(false);
        // Stored before the empty check, so an emptied cell reports null from getContactInfo.
        this.contactInfo = contactInfo_;
        if (empty || contactInfo == null) {
            setText(null);
            setGraphic(null);
        } else {
            // The FXML is loaded the first time the cell shows an item, then reused for every
            // later item; the checkbox listener is added with it.
            boolean firstItem = mLLoader == null;
            if (mLLoader == null) {
                mLLoader = new FXMLLoader(getClass().getResource("/resources/fxml/getcontacts/addcontacts_cell.fxml"));
                mLLoader.setController(this);
                try {
                    mLLoader.load();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            fx_lbContactName.setText(contactInfo.getName()); 
            // The avatar is set again for each item, so a reused cell never keeps the previous
            // contact's picture.
            Image img = ClientApplication.getInstance().getImageCache().getContactAvatar(contactInfo);
            fx_ivAvatar.setImage(img);
            setState();
            // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the maximum width follows the
            // preferred width that the forwarding controller binds.
            setMaxWidth(Double.NEGATIVE_INFINITY);
            setText(null);
            // The graphic is attached on a later UI pulse through runLater, not during updateItem,
            // and only if the cell has not been emptied by then.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    if (!isEmpty())
                        setGraphic(fx_RootPane);
                }
            });
            
            // The listener is added only for the first item, since the same checkbox serves every
            // later contact.
            if(isCheckedVisibility == false)
                fx_cbCheckBox.setVisible(false);
            else if (firstItem)
            {
                fx_cbCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>(){
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                        isSelected = newValue;
                    }
                });

            }
        }
    }
    
    public boolean isChecked()
    {
        return isSelected;
    }

    /**
     * Sets the image directly. The forwarding controller calls this only for cells holding a
     * contact, and such cells have already loaded their FXML.
     */
    public void updateAvatar(Image image) {
        fx_ivAvatar.setImage(image);
    }
    
  /**
   * Needs a non-null contactInfo. An unapproved contact, or a state with no image, hides the icon.
   * The icon stays managed in every case, so its space in the row is kept.
   */
  public void setState()
  {
        if(!ClientApplication.getInstance().isContactApproved(contactInfo))
         {  
            
            if(fx_ivState.isVisible()){
                fx_ivState.setVisible(false);
                fx_ivState.setManaged(true);
                }
         }   
        else
        {
            int state = contactInfo.getState() ;
            Image stateImage = ClientApplication.getInstance().getResourceOnLineStateSvg(state);
            if (stateImage != null) {
               if(!fx_ivState.isVisible()){
                fx_ivState.setVisible(true);
                fx_ivState.setManaged(true);
                }
               fx_ivState.setImage(stateImage);
            } else {
              fx_ivState.setVisible(false);
              fx_ivState.setManaged(true);
            }
        }    
  }
      
}
