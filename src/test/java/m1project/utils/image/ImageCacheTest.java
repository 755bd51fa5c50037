/*
 * Tests three image helpers: the size-limited least-recently-used map ImageCacheHashMap,
 * ImageCache lookups by SVG name, and ScaledImage fitting, cropping and JPEG output. The
 * ScaledImage tests draw three colour stripes with bands and probe single pixels to see which part
 * of the source landed where. Only the ImageCache test needs the JavaFX toolkit, and it is skipped
 * through assumeTrue when no display can start it.
 */
package m1project.utils.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import smile.awt.ScaledImage;

class ImageCacheTest {

    @Test
    void evictsLeastRecentlyUsedImagesBeyondTheSizeBudget() {
        ImageCacheHashMap map = new ImageCacheHashMap(2) {
            @Override
            protected int sizeOf(String key, Image value) {
                // Size counts whole units of 1024 pixels: 32x32 gives 1, while 24x24 gives
                // 576/1024 = 0, so the icon never uses the budget of 2.
                return (int) ((value.getHeight() * value.getWidth()) / 1024);
            }
        };
        Image a = new WritableImage(32, 32);
        Image b = new WritableImage(32, 32);
        Image c = new WritableImage(32, 32);
        Image icon = new WritableImage(24, 24);
        map.put("a", a);
        map.put("b", b);
        map.put("icon", icon);
        // Reading a makes b the least recently used; c then raises the total to 3, so b is evicted
        // while the icon, weighing 0, stays.
        map.get("a");
        map.put("c", c);

        assertNull(map.get("b"));
        assertSame(a, map.get("a"));
        assertSame(c, map.get("c"));
        assertSame(icon, map.get("icon"));

        // After a is removed, c and d weigh 2 together, within budget, so c stays; this relies on
        // remove lowering the total.
        map.remove("a");
        map.put("d", new WritableImage(32, 32));
        assertSame(c, map.get("c"));
    }

    @Test
    void returnsTheCachedImageForAnSvgName() throws Exception {
        assumeTrue(startToolkit(), "the JavaFX toolkit needs a display");
        // The default names are set before construction, because the constructor is what loads
        // them.
        ImageCache.DEFAULT_CONTACT_IMAGE = "default_contact.svg";
        ImageCache.DEFAULT_GROUP_IMAGE = "default_group.svg";
        ImageCache.DEFAULT_PHONE_IMAGE = "default_phone.svg";
        ImageCache.DEFAULT_FILE_IMAGE = "default_file.svg";
        ImageCache.DEFAULT_IMAGE_IMAGE = "default_image.png";
        // The cache is built on the FX thread; get waits up to 30 seconds for it.
        FutureTask<ImageCache> task = new FutureTask<>(() -> new ImageCache(null));
        Platform.runLater(task);
        ImageCache cache = task.get(30, TimeUnit.SECONDS);

        Image contact = cache.getDefaultContactImage();
        assertNotNull(contact);
        // The same instance from both lookups shows that the default image is served from the
        // cache.
        assertSame(contact, cache.getSvgImage(ImageCache.DEFAULT_CONTACT_IMAGE, false));
        assertSame(contact, cache.getImage(ImageCache.DEFAULT_CONTACT_IMAGE));

        FutureTask<Image> resized = new FutureTask<>(() -> {
            // After a 12x12 resize, a plain lookup of the name must return the resized image, grey
            // at its centre.
            cache.getRezisedSvgImage("ic_call_big.svg", 12, 12);
            return cache.getSvgImage("ic_call_big.svg", false);
        });
        Platform.runLater(resized);
        Image icon = resized.get(30, TimeUnit.SECONDS);
        assertEquals(12, icon.getWidth());
        assertEquals(Color.web("#9e9e9e"), icon.getPixelReader().getColor(6, 6));
    }

    @Test
    void fittingKeepsTheWholePictureInsideAWiderCanvas() throws Exception {
        // Without cropping, a 200x100 picture in a 400x100 canvas stays 200x100, centred from x
        // 100 to 300; x 50 and 350 must be transparent, x 120 lies in the red third and x 280 in
        // the blue one.
        ScaledImage fitted = new ScaledImage(bands(200, 100), 400, 100, 0, false);
        BufferedImage out = ImageIO.read(new ByteArrayInputStream(fitted.getBytes("png")));
        assertEquals(200, fitted.getWidth());
        assertEquals(100, fitted.getHeight());
        assertEquals(0, out.getRGB(50, 50) >>> 24);
        assertEquals(0xffff0000, out.getRGB(120, 50));
        assertEquals(0xff0000ff, out.getRGB(280, 50));
        assertEquals(0, out.getRGB(350, 50) >>> 24);
    }

    @Test
    void croppingFillsAWideOrTallTargetWithoutStretching() throws Exception {
        // The probes sit at the centres of the thirds, so the stripes must keep their proportions:
        // only the short side may be trimmed, not the striped one stretched.
        BufferedImage wide = ImageIO.read(new ByteArrayInputStream(new ScaledImage(bands(300, 100), 200, 50, 0, true).getBytes("png")));
        assertEquals(0xffff0000, wide.getRGB(33, 25));
        assertEquals(0xff00ff00, wide.getRGB(100, 25));
        assertEquals(0xff0000ff, wide.getRGB(166, 25));
        BufferedImage tall = ImageIO.read(new ByteArrayInputStream(new ScaledImage(bands(100, 300), 50, 200, 0, true).getBytes("png")));
        assertEquals(0xffff0000, tall.getRGB(25, 33));
        assertEquals(0xff00ff00, tall.getRGB(25, 100));
        assertEquals(0xff0000ff, tall.getRGB(25, 166));
    }

    @Test
    void aScaledImageGivesItsJpegBytes() throws Exception {
        // getBytes with no format must give bytes ImageIO can read back at the 60-pixel target
        // width.
        byte[] jpeg = new ScaledImage(bands(300, 100), 60, 60, 10, true).getBytes();
        assertEquals(60, ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth());
    }

    /** Red, green and blue thirds along the picture's long side. */
    private static BufferedImage bands(int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] colors = {0xff0000, 0x00ff00, 0x0000ff};
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                image.setRGB(x, y, colors[3 * (w >= h ? x : y) / Math.max(w, h)]);
        return image;
    }

    private static boolean startToolkit() {
        try {
            // A toolkit that is already running counts as started; UnsupportedOperationException
            // means no display, so the test is skipped.
            Platform.startup(() -> { });
            return true;
        } catch (IllegalStateException alreadyRunning) {
            return true;
        } catch (UnsupportedOperationException noDisplay) {
            return false;
        }
    }
}
