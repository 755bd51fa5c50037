/*
 * Bounds a map of images by the summed sizeOf of its entries, evicting in least-recently-used
 * order. get refreshes an entry's recency, while put adds the entry's size and trims from the
 * oldest entry.
 */
package m1project.utils.image;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javafx.scene.image.Image;

/**
 * Image map bounded by the total of sizeOf over its entries; the least recently used go first.
 */
public class ImageCacheHashMap {

    /**
     * The access-order flag set to true makes every get move its entry to the end, so iteration
     * starts at the least recently used entry.
     */
    private final LinkedHashMap<String, Image> map = new LinkedHashMap<String, Image>(16, 0.75f, true);
    private final int maxSize;
    private int size;

    public ImageCacheHashMap(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Each entry weighs 1 by default, which makes maxSize a count of entries unless a subclass
     * overrides this.
     */
    protected int sizeOf(String key, Image value) {
        return 1;
    }

    public synchronized Image get(String key) {
        return map.get(key);
    }

    /**
     * When a key is replaced, the old image's size is subtracted, so the total matches the stored
     * images.
     */
    public synchronized void put(String key, Image value) {
        Image previous = map.put(key, value);
        size += sizeOf(key, value);
        if (previous != null) {
            size -= sizeOf(key, previous);
        }
        trimToSize();
    }

    public synchronized void remove(String key) {
        Image previous = map.remove(key);
        if (previous != null) {
            size -= sizeOf(key, previous);
        }
    }

    /**
     * Returns a copy, so callers can iterate over it while the cache changes.
     */
    public synchronized Set<String> getEntryKeys() {
        return new HashSet<String>(map.keySet());
    }

    /**
     * Evicts from the oldest entry until the total fits. For example, with maxSize 2, a third put
     * evicts the first key. A single entry heavier than maxSize is evicted too, since it is last
     * in line.
     */
    private void trimToSize() {
        Iterator<Map.Entry<String, Image>> it = map.entrySet().iterator();
        while (size > maxSize && it.hasNext()) {
            Map.Entry<String, Image> eldest = it.next();
            size -= sizeOf(eldest.getKey(), eldest.getValue());
            it.remove();
        }
    }
}
