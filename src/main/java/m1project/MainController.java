/*
 * Empty JavaFX controller: initialize does nothing, so this view gets no setup here.
 */
package m1project;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public class MainController implements Initializable {

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }    
    
}
