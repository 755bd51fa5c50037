package m1project.utils.image;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import org.junit.jupiter.api.Test;

class ImageCacheTest {

    @Test
    void evictsLeastRecentlyUsedImagesBeyondTheSizeBudget() {
        ImageCacheHashMap map = new ImageCacheHashMap(2) {
            @Override
            protected int sizeOf(String key, Image value) {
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
        map.get("a");
        map.put("c", c);

        assertNull(map.get("b"));
        assertSame(a, map.get("a"));
        assertSame(c, map.get("c"));
        assertSame(icon, map.get("icon"));

        map.remove("a");
        map.put("d", new WritableImage(32, 32));
        assertSame(c, map.get("c"));
    }

    @Test
    void returnsTheCachedImageForAnSvgName() throws Exception {
        assumeTrue(startToolkit(), "the JavaFX toolkit needs a display");
        ImageCache.DEFAULT_CONTACT_IMAGE = "default_contact.svg";
        ImageCache.DEFAULT_GROUP_IMAGE = "default_group.svg";
        ImageCache.DEFAULT_PHONE_IMAGE = "default_phone.svg";
        ImageCache.DEFAULT_FILE_IMAGE = "default_file.svg";
        ImageCache.DEFAULT_IMAGE_IMAGE = "default_image.png";
        FutureTask<ImageCache> task = new FutureTask<>(() -> new ImageCache(null));
        Platform.runLater(task);
        ImageCache cache = task.get(30, TimeUnit.SECONDS);

        Image contact = cache.getDefaultContactImage();
        assertNotNull(contact);
        assertSame(contact, cache.getSvgImage(ImageCache.DEFAULT_CONTACT_IMAGE, false));
        assertSame(contact, cache.getImage(ImageCache.DEFAULT_CONTACT_IMAGE));
    }

    private static boolean startToolkit() {
        try {
            Platform.startup(() -> { });
            return true;
        } catch (IllegalStateException alreadyRunning) {
            return true;
        } catch (UnsupportedOperationException noDisplay) {
            return false;
        }
    }
}
