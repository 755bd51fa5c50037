/*
 * Holds a file name with the width and height read once from a WritableImage at construction, so
 * these sizes stay fixed even if the image changes later.
 */
package m1project.utils.image;

import javafx.scene.image.WritableImage;

public class ImageIdentifier {

    private final double width;
    private final double height;
    private final String fileName;

    public ImageIdentifier(String fileName, WritableImage image) {
        width = image.getWidth();
        height = image.getHeight();
        this.fileName = fileName;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public String getFileName() {
        return fileName;
    }
}
