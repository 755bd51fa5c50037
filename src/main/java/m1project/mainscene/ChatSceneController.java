/*
 * FXML controller whose initialize callback is empty, so loading its view sets up nothing.
 */
package m1project.mainscene;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public class ChatSceneController implements Initializable {

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

}
