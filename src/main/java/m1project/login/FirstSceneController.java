/*
 * Start-screen controller: once the FXML fields are injected, initialize shows the logo and routes
 * the sign-in and sign-up buttons to the application's login and registration scenes.
 */
package m1project.login;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import m1project.M1Project;
import m1project.connector.ClientApplication;

public class FirstSceneController {

    @FXML
    private ImageView fx_imgLogo;

    @FXML
    private Button fx_btnSingIn;
    
    @FXML
    private Button fx_btnSingUp;
    
    private M1Project m1Project;
    
    /**
     * Takes the application object that performs the scene switches; the FXML loader must be given
     * this instance because there is no no-arg constructor.
     */
    public FirstSceneController(M1Project m1){
         m1Project = m1;
    }       
    
    /**
     * The FXML loader calls this public no-argument initialize by reflection after injection.
     * Scene-switch failures are logged at SEVERE.
     */
    public void initialize() {
        Image img;

        img = ClientApplication.getInstance()
                .getImageCache()
                .getSvgImage("logo_mobile_one_big.svg", false);
        if (img != null) {
            fx_imgLogo.setImage(img);
        }
        
        fx_btnSingIn.setOnAction(event -> {
            
            try {
                m1Project.gotoLoginScene();
                
            } catch (Exception ex) {
                Logger.getLogger(FirstSceneController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        
        fx_btnSingUp.setOnAction(event -> {
            
            try {
                m1Project.gotoRegistrationScene();
                
            } catch (Exception ex) {
                Logger.getLogger(FirstSceneController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }    
    
}
