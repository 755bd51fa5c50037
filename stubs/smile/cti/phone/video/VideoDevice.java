// Stand-in for the SDK's smile.cti.phone.video.VideoDevice: no camera; paints a plain frame while capturing.
package smile.cti.phone.video;

import java.util.Arrays;

public class VideoDevice {
    private static final int LOCAL_WIDTH = 160;
    private static final int LOCAL_HEIGHT = 120;
    private volatile DisplayPane display;
    private volatile DisplayPane localView;
    private volatile int width;
    private volatile int height;
    private boolean showDesktop;
    private Thread painter;

    public void setOutputFormat(int width, int height, String pixFmt) {
        this.width = width;
        this.height = height;
    }

    public void setDisplayChannel(DisplayPane pane) {
        display = pane;
    }

    public void setLocalView(DisplayPane pane) {
        localView = pane;
    }

    public void setShowDesktop(boolean b) {
        showDesktop = b;
    }

    public synchronized void setCapturing(boolean capturing) {
        if (capturing && painter == null) {
            painter = new Thread(this::paint, "VideoDevice");
            painter.setDaemon(true);
            painter.start();
        } else if (!capturing && painter != null) {
            painter.interrupt();
            painter = null;
        }
    }

    private void paint() {
        while (!Thread.currentThread().isInterrupted()) {
            draw(display, width, height, false);
            draw(localView, LOCAL_WIDTH, LOCAL_HEIGHT, true);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void draw(DisplayPane pane, int w, int h, boolean invert) {
        if (pane == null || w <= 0 || h <= 0) {
            return;
        }
        byte[] frame = new byte[w * h * 3];
        Arrays.fill(frame, (byte) 0x60);
        try {
            pane.drawImage(frame, w, h, w * 3, invert);
        } catch (RuntimeException e) {
        }
    }
}
