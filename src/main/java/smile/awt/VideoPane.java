/*
 * Paints the latest image at an offset and, as a display target, turns raw three-byte frames into
 * images scaled to fit the panel. Each drawImage stores the image and requests a repaint, so
 * paintComponent shows whichever frame is newest when Swing paints.
 */
package smile.awt;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import smile.cti.phone.video.DisplayPane;

public class VideoPane extends JPanel implements DisplayPane {
    private BufferedImage image;
    private int offX = 0;
    private int offY = 0;
    

    public void drawImage(BufferedImage img) {
        image = img;
        repaint();

    }

    public void drawImage(BufferedImage img, int ox, int oy) {
        offX = ox;
        offY = oy;
        drawImage(img);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image!=null) {
            g.drawImage(image, offX, offY, this);
        }
    }

    /**
     * Letterboxes the frame. A 320x180 frame in a 640x480 panel has ratio 1.78, above 1.33, so it
     * is drawn 640x360 from y = 60 with black bands. bpr is unused, and the panel needs a nonzero
     * size for the buffer.
     */
    public void drawImage(byte[] pixels, int width, int height, int bpr, boolean invert) {
        int[] pic = new int[width*height];
        BufferedImage image = new BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int i=0, n=0; i<pic.length; i++, n=n+3) {
            // three bytes per pixel in BGR order
            pic[i] = ((pixels[n+2]&0xff)<<16) | ((pixels[n+1]&0xff)<<8) | (pixels[n]&0xff);
        }
        image.getRaster().setDataElements(0, 0, width, height, pic);
        double ratio = (double)width/height;
        int w = getWidth();
        int h = getHeight();
        BufferedImage bimg = new BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bimg.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        int x = 0;
        int y = 0;
        double r = (double)w/h;
        if (ratio != r) {
            if (ratio > r) {
                h = (int)(w/ratio);
                y = (getHeight()-h)/2;
            } else if (ratio < r) {
                w = (int)(h*ratio);
                x = (getWidth()-w)/2;
            }
        }
        g.drawImage(image, x, y, x+w, y+h, 0, 0, width, height, null);
        g.dispose();
        if (invert) {
            // Scaling by -1 after translating by -width maps x to width - x, a left-right mirror.
            AffineTransform tx = AffineTransform.getScaleInstance(-1, 1);
            tx.translate(-bimg.getWidth(null), 0);
            AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
            bimg = op.filter(bimg, null);
        }
        drawImage(bimg);
    }

    public String getPixelFormat() {
        return "RGB24";
    }
}
