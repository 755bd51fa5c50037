/*
 * Shows video frames from the client's phone video device. Frames the device sends to this panel
 * as its display channel fill a large pane, and frames sent to the inner painter as the local view
 * go to a small inset laid over it. The device is fetched once at construction. setDisplay,
 * setLocalPicture and setShowingDesktop attach or detach this panel and its painter on the device,
 * while the resize handler keeps the inset size and the requested output size in step with the
 * panel. The inset can be dragged, and a click toggles it between a small and a larger size.
 */
package m1project.video;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;

import m1project.connector.ClientApplication;

import smile.awt.VideoPane;
import smile.cti.phone.video.DisplayPane;
import smile.cti.phone.video.VideoDevice;

public class VideoPanel extends javax.swing.JPanel implements DisplayPane {

    /**
     * Sent to the device on every size change and reported by both painters; drawImage decodes
     * three bytes per pixel, so frames must arrive in that layout.
     */
    public static final String OUTPUT_PIX_FORMAT = "RGB24";

    private VideoPaneController videoPaneController;
    
    private JPanel backPanel;
    private JPanel mainPanel;
    private VideoDevice device;
    private javax.swing.JLayeredPane videoPanel;

    /**
     * Passing true for isLiveTv hides the local inset. The device is looked up once here and kept
     * for the panel's lifetime.
     */
    public VideoPanel(VideoPaneController videoPaneController, boolean isLiveTv) {
        this.videoPaneController = videoPaneController;
        
        device = ClientApplication.getInstance().getClientConnector().getPhoneDevice().getVideoDevice();
        
        this.initComponents();
        localImagePainter = new LocalImagePainter();
        if(isLiveTv){
            // Only the inset pane is hidden; whether the device still sends local frames is set by
            // setLocalPicture and setShowingDesktop.
            backPanel.setVisible(false);
        }
    }

    /**
     * Builds a three-level stack: the layered pane fills this panel, the main pane sits in it at
     * 640x480 with no layout manager, and the inset sits inside the main pane. Both panes are
     * VideoPane instances, which clear, drawImage and LocalImagePainter rely on when they cast
     * them.
     */
    private void initComponents(){//GEN-BEGIN:initComponents
        videoPanel = new JLayeredPane();
        mainPanel = new VideoPane();
        backPanel = new VideoPane();


        setBackground(new java.awt.Color(51, 51, 51));
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                formComponentResized(evt);
            }
        });

        setLayout(new java.awt.BorderLayout());

        videoPanel.setBackground(new java.awt.Color(0, 0, 0));
        videoPanel.setDoubleBuffered(true);
        videoPanel.setPreferredSize(new java.awt.Dimension(640, 480));

        mainPanel.setBackground(new java.awt.Color(0, 0, 0));
        mainPanel.setOpaque(false);
        mainPanel.setPreferredSize(new java.awt.Dimension(640, 480));
        mainPanel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseExited(java.awt.event.MouseEvent evt) {
                mainPanelMouseExited(evt);
            }

            public void mouseEntered(java.awt.event.MouseEvent evt) {
                mainPanelMouseEntered(evt);
            }
        });

        mainPanel.setLayout(null);

        backPanel.setBackground(new java.awt.Color(51, 51, 51));
        backPanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(102, 102, 255), 2));
        backPanel.setMinimumSize(new java.awt.Dimension(70, 60));
        backPanel.setOpaque(false);
        backPanel.setPreferredSize(new java.awt.Dimension(70, 60));
        backPanel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                backPanelMouseClicked(evt);
            }

            public void mousePressed(java.awt.event.MouseEvent evt) {
                backPanelMousePressed(evt);
            }
        });
        backPanel.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            public void mouseDragged(java.awt.event.MouseEvent evt) {
                backPanelMouseDragged(evt);
            }
        });

        backPanel.setLayout(null);

        mainPanel.add(backPanel);
        backPanel.setBounds(530, 400, 90, 70);

        videoPanel.add(mainPanel);
        // The layered pane does not lay out its children, so the resize handler sets the main
        // pane's size by hand.
        mainPanel.setBounds(0, 0, 640, 480);

        add(videoPanel, java.awt.BorderLayout.CENTER);
}//GEN-END:initComponents

    private void backPanelMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_backPanelMousePressed
        pressX = evt.getX();
        pressY = evt.getY();
    }//GEN-LAST:event_backPanelMousePressed

    /**
     * Event coordinates are relative to the inset, which moves with the drag, so the pointer keeps
     * its pressed spot inside it. Pressing at (10,10) and dragging to (15,12) moves the inset 5
     * right and 2 down, after which the pointer is again at (10,10) and the next delta uses the
     * same anchor.
     */
    private void backPanelMouseDragged(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_backPanelMouseDragged
        int x1 = evt.getX();
        int y1 = evt.getY();

        int dx = x1-pressX;
        int dy = y1-pressY;

        Point p = backPanel.getLocation();
        p.x = p.x+dx;
        p.y = p.y+dy;
        backPanel.setLocation(p);
    }//GEN-LAST:event_backPanelMouseDragged

    /**
     * Reads the size BorderLayout gave the layered pane and stretches the main pane to it. While
     * the local picture is on, the inset is resized and pinned 2 pixels from the left and 5 above
     * the bottom. The device is then asked for frames of the main pane's size.
     */
    private void formComponentResized(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_formComponentResized
        int w = videoPanel.getWidth();
        int h = videoPanel.getHeight();
        System.out.println("formComponentResized: "+w+"x"+h);
        if (w==0 || h==0) return;
        if (w>=5 && h>=5) {
            mainPanel.setSize(new Dimension(w, h));
            if (localPicture) {
                // A width of 40 marks the collapsed inset set by a click, which a resize keeps.
                // Otherwise the inset is a quarter of the width capped at 120, with 4:3 height:
                // 400 wide gives 100x75, and 800 wide gives 120x90.
                if (backPanel.getWidth()!=40) {
                    int wb = Math.min(120, w/4);
                    int hb = (int)(wb*0.75);
                    backPanel.setSize(new Dimension(wb, hb));
                }
                backPanel.setLocation(2, mainPanel.getHeight()-backPanel.getHeight()-5);
            }
            if (device != null)
                device.setOutputFormat(mainPanel.getWidth(), mainPanel.getHeight(), OUTPUT_PIX_FORMAT);
        }
    }//GEN-LAST:event_formComponentResized

    private void mainPanelMouseEntered(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_mainPanelMouseEntered
        int y = evt.getY();
    }//GEN-LAST:event_mainPanelMouseEntered

    private void mainPanelMouseExited(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_mainPanelMouseExited

    }//GEN-LAST:event_mainPanelMouseExited

    /**
     * Toggles the inset between collapsed 40x30 and the size the resize handler uses, then pins it
     * bottom-left. With a 640-wide layered pane, a click on the collapsed inset gives min(120,
     * 160) = 120 by 90.
     */
    private void backPanelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_backPanelMouseClicked
        int w = 40;
        int h = 30;
        if (backPanel.getWidth()==40) {
            w = Math.min(120, videoPanel.getWidth()/4);
            h = (int)(w*0.75);
        }
        backPanel.setSize(new Dimension(w, h));
        backPanel.setLocation(2, mainPanel.getHeight()-backPanel.getHeight()-5);
    }//GEN-LAST:event_backPanelMouseClicked


    private boolean capturing = false;
    private int imageWidth;
    private int imageHeight;
    /**
     * Pointer position inside the inset at the last press; the drag handler measures moves from
     * it.
     */
    private int pressX;
    private int pressY;
    /**
     * While true, the resize handler resizes and repositions the inset.
     */
    private boolean localPicture = true;
    private boolean fillMode;
    private boolean fullScreen;

    private boolean seeDesktop;
    private boolean showDesktop;

    private int pixelType = BufferedImage.TYPE_INT_RGB;

    private int frameCount = 0;

    private LocalImagePainter localImagePainter;


    public DisplayPane getLocalView() {
        return localImagePainter;
    }

    public void setCapturing(boolean b) {
        capturing = b;
        device.setCapturing(capturing);
    }

    /**
     * Showing registers this panel as the display channel and resends the output size so frames
     * match the main pane. Hiding unregisters it and blanks the pane through clear, which also
     * resets fullScreen and showDesktop.
     */
    public void setDisplay(boolean b) {
        System.out.println("setDisplay "+b+" showDesktop="+showDesktop);
        if (b) {
            device.setDisplayChannel(this);
            device.setOutputFormat(mainPanel.getWidth(), mainPanel.getHeight(), OUTPUT_PIX_FORMAT);
        } else {
            device.setDisplayChannel(null);
            clear();
        }
    }

    public void setFillMode(boolean b) {
        fillMode = b;
    }

    public void setFullScreenMode(boolean b) {
        fullScreen = b;
    }

    /**
     * While the desktop is shown, the device has no local view, so the inset gets no frames;
     * turning it off reattaches the painter.
     */
    public void setShowingDesktop(boolean b) {
        showDesktop = b;
        device.setShowDesktop(b);
        device.setLocalView( (b) ? null : localImagePainter );
        System.out.println("setShowingDesktop "+b+" showDesktop="+showDesktop);
    }

    /**
     * On puts the inset 5 pixels from the left and bottom and reattaches the painter. Off moves it
     * just past the left edge (x = -90 for a 90-wide inset) and detaches the painter, but only
     * while the desktop is not shown; the flag is stored in every case.
     */
    public void setLocalPicture(boolean on) {
        System.out.println("setLocalPicture "+on+" showDesktop="+showDesktop);
        if (on) {
            backPanel.setLocation(5, videoPanel.getHeight()-backPanel.getHeight()-5);
            device.setLocalView(localImagePainter);
        } else if (!showDesktop) {
            backPanel.setLocation(-1*backPanel.getWidth(), videoPanel.getHeight()-5);
            device.setLocalView(null);
        }
        localPicture = on;
    }

    public int getFrameWidth() {
        return mainPanel.getWidth();
    }

    public int getFrameHeight() {
        return mainPanel.getHeight();
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void addMouseListener(MouseListener l) {
        mainPanel.addMouseListener(l);
    }

    /**
     * Paints an all-black image the size of the main pane; BufferedImage rejects a zero width or
     * height, so the pane must already have a nonzero size.
     */
    private void clear() {
        fullScreen = false;
        showDesktop = false;

        int width = mainPanel.getWidth();
        int height = mainPanel.getHeight();

        int[] pic = new int[width*height];
        BufferedImage bimg = new BufferedImage(width, height, pixelType);
        for (int i=0; i<pic.length; i++) {
            pic[i] = 0;
        }
        bimg.getRaster().setDataElements(0, 0, width, height, pic);
        ((VideoPane)mainPanel).drawImage(bimg, 0, 0);
    }

    /**
     * Decodes BGR triplets into 0xRRGGBB ints without using bpr or invert, so data must hold at
     * least 3*width*height bytes with no row padding. The frame is drawn unscaled and centered: a
     * 320x240 frame in a 640x480 pane gets offset (160,120), and a larger frame gets negative
     * offsets and is cut evenly.
     */
    public void drawImage(byte[] data, int width, int height, int bpr, boolean invert) {
        imageWidth = width;
        imageHeight = height;
        BufferedImage bimg = new BufferedImage(width, height, pixelType);
        int[] pic = new int[width*height];
        for (int i=0, n=0; i<pic.length; i++, n=n+3) {
            // three bytes per pixel in BGR order
            pic[i] = ((data[n+2]&0xff)<<16) | ((data[n+1]&0xff)<<8) | (data[n]&0xff);
        }
        bimg.getRaster().setDataElements(0, 0, width, height, pic);
        int offx = (mainPanel.getWidth()-bimg.getWidth())/2;
        int offy = (mainPanel.getHeight()-bimg.getHeight())/2;
        ((VideoPane)mainPanel).drawImage(bimg, offx, offy);
        if (frameCount++ % 30 == 0) {
        }
    }

    public String getPixelFormat() {
        return OUTPUT_PIX_FORMAT;
    }

    /**
     * Forwards local frames to the inset's VideoPane, which scales them to the inset and applies
     * invert, unlike the main pane's unscaled path.
     */
    class LocalImagePainter implements DisplayPane {

        private int pixelType = BufferedImage.TYPE_INT_RGB;
        private int frameCount = 0;

        public void drawImage(byte[] pixels, int w, int h, int bpr, boolean invert) {
            VideoPane pane = (VideoPane)backPanel;
            pane.drawImage(pixels, w, h, bpr, invert);
        }

        public String getPixelFormat() {
            return OUTPUT_PIX_FORMAT;
        }
    }
}
