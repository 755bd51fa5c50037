/*
 * Builds a fixed-size ARGB picture from a file, stream or BufferedImage. It either fits the whole
 * source inside the target box or cuts it to fill the box, optionally with rounded corners. The
 * file and stream constructors read the source with ImageIO and pass it to the BufferedImage
 * constructor, which picks the drawing method. The result is kept and later returned as a JavaFX
 * image or as encoded bytes. The width and height fields start as the requested size, and fitting
 * can shrink one of them to the drawn content.
 */
package smile.awt;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import javafx.embed.swing.SwingFXUtils;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class ScaledImage {

    private BufferedImage image;
    private int width;
    private int height;

    /**
     * ImageIO.read returns null when no reader knows the data, and the drawing method then fails
     * on the null source.
     */
    public ScaledImage(File file, int w, int h, int radius, boolean crop) throws Exception {
        this(ImageIO.read(file), w, h, radius, crop);
    }

    public ScaledImage(InputStream stream, int w, int h, int radius, boolean crop) throws Exception {
        this(ImageIO.read(stream), w, h, radius, crop);
    }

    public ScaledImage(BufferedImage image, int w, int h, int radius, boolean crop) throws Exception {
        width = w;
        height = h;
        if (crop)
            crop(image, w, h, radius);
        else
            resize(image, w, h, radius);
    }

    /**
     * Fits the whole source in the box. For a 100x100 target and a 400x200 source, sr = 2, so the
     * source is first scaled to 200x100. Since 2 > 1, the drawn height becomes 50 and y = 25,
     * leaving transparent bands above and below, and getHeight then returns 50.
     */
    private void resize(BufferedImage src, int w, int h, int radius) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int sWidth = src.getWidth();
        int sHeight = src.getHeight();
        double sr = (double)sWidth/sHeight;
        if (sr > 1) {
            sWidth = (int)(width*sr);
            sHeight = height;
        } else {
            sWidth = width;
            sHeight = (int)(height/sr);
        }
        Image img = src.getScaledInstance(sWidth, sHeight, java.awt.Image.SCALE_SMOOTH);
        int x = 0;
        int y = 0;
        if (sr > (double)w/h) {
            height = (int)(width/sr);
            y = (h-height)/2;
        } else if (sr < (double)w/h) {
            width = (int)(height*sr);
            x = (w-width)/2;
        }
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // A white rounded rectangle is painted as a mask, and SrcIn then keeps the picture only
        // where the mask is opaque, leaving the corners transparent.
        if (radius>0) {
            g.setComposite(AlphaComposite.Src);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, radius, radius));
            g.setComposite(AlphaComposite.SrcIn);
        }
        g.drawImage(img, x, y, x+width, y+height, 0, 0, sWidth, sHeight, null);
        g.dispose();
    }

    private void crop(BufferedImage src, int w, int h) {
        image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int sWidth = src.getWidth();
        int sHeight = src.getHeight();
        double sr = (double)sWidth/sHeight;
        if (sr > 1) {
            sWidth = width;
            sHeight = (int)(height*sr);
        } else {
            sWidth = width;
            sHeight = (int)(height/sr);
        }
        Image img = src.getScaledInstance(sWidth, sHeight, java.awt.Image.SCALE_SMOOTH);
        double ratio = (double)w/h;                
        int x = 0;
        int y = 0;
        int d = sWidth-sHeight;
        if (d>0) {
            x = (int)(d/ratio/2);
            sWidth = (int)(sHeight*ratio);
        } else {
            y = (int)(-d/ratio/2);
            sHeight = (int)(sWidth*ratio);
        }
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, x, y, x+sWidth, y+sHeight, null);
        g.dispose();
    }

    /**
     * Fills the whole box and cuts the overflow evenly. A 400x200 source into 100x100 is scaled to
     * 200x100, d = 100, so the 100-wide middle from x = 50 is drawn. A 200x400 source becomes
     * 100x200, and its middle rows from y = 50 are drawn.
     */
    private void crop(BufferedImage src, int w, int h, int radius) {
        image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int sWidth = src.getWidth();
        int sHeight = src.getHeight();
        double sr = (double)sWidth/sHeight;
        if (sr > 1) {
            sWidth = (int)(height*sr);
            sHeight = height;
        } else {
            sWidth = width;
            sHeight = (int)(width/sr);
        }
        Image img = src.getScaledInstance(sWidth, sHeight, java.awt.Image.SCALE_SMOOTH);
        double ratio = (double)w/h;                
        int x = 0;
        int y = 0;
        double d = sWidth-sHeight*ratio;
        if (d>0) {
            x = (int)(d/2);
            sWidth = (int)(sHeight*ratio);
        } else {
            y = (int)(-d/ratio/2);
            sHeight = (int)(sWidth/ratio);
        }
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        if (radius>0) {
            g.setComposite(AlphaComposite.Src);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, radius, radius));
            g.setComposite(AlphaComposite.SrcIn);
        }
        g.drawImage(img, 0, 0, w, h, x, y, x+sWidth, y+sHeight, null);
        g.dispose();
    }

    /**
     * Converts the stored picture anew on each call.
     */
    public javafx.scene.image.Image getImage() {
        return SwingFXUtils.toFXImage(image, null);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getBytes() throws Exception {
        return getBytes("jpg");
    }

    /**
     * Closing the cache stream flushes it into the byte buffer, so it must come before
     * toByteArray. ImageIO.write returns false without writing when no writer handles the format,
     * leaving the array empty.
     */
    public byte[] getBytes(String format) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
        MemoryCacheImageOutputStream mos = new MemoryCacheImageOutputStream(bos);
        // JPEG holds no alpha, so its writer gets an opaque copy on white.
        BufferedImage out = image;
        if (format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg")) {
            out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            out.createGraphics().drawImage(image, 0, 0, Color.WHITE, null);
        }
        ImageIO.write(out, format, mos);
        mos.close();
        return bos.toByteArray();
    }
}
