// Stand-in for the SDK's smile.cti.phone.video.DisplayPane: a sink for packed BGR video frames.
package smile.cti.phone.video;

public interface DisplayPane {
    void drawImage(byte[] pixels, int width, int height, int bpr, boolean invert);

    String getPixelFormat();
}
