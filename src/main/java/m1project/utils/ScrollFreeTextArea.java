package m1project.utils;

import javafx.scene.control.TextArea;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * Wrapping message input that fills its pane and never grows past the container's maximum height.
 */
public class ScrollFreeTextArea extends StackPane {

    private final TextArea textArea = new TextArea();

    public ScrollFreeTextArea(Region container) {
        textArea.setWrapText(true);
        textArea.setPrefRowCount(1);
        maxHeightProperty().bind(container.maxHeightProperty());
        getChildren().add(textArea);
    }

    public TextArea getTextArea() {
        return textArea;
    }
}
