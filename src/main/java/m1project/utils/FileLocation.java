/*
 * Finds, creates and caches folders under ".m1" in the user's home. Each folder getter first
 * checks the shared directories table by folder name. On a miss it builds a File under
 * getStorageDirectory(), creates it with mkdir if absent, stores it and returns it, so only the
 * first call per folder touches the disk. The root comes from getStorageDirectory, which uses
 * mkdirs, so its parent folders exist before any mkdir below it runs.
 */
package m1project.utils;

import java.io.File;
import java.util.Hashtable;

import m1project.utils.image.ImageCache;

public class FileLocation {
    private static File storageDirectory;
    /**
     * Keyed by folder name; the four media keys are ImageCache.GALLERY_NAME plus " Video", "
     * Audio", " Images" or " Documents", so changing GALLERY_NAME renames all four.
     */
    public static Hashtable<String, File> directories = new Hashtable<>(5);

    public static File getProfileImagesStoreDirectory(){
        if(directories.containsKey("Profile Images"))
            return directories.get("Profile Images");

        File dir = new File(getStorageDirectory(), "Profile Images");
        if(dir == null || !dir.exists())
            dir.mkdir();

        // The File is stored whether or not mkdir succeeded, and later calls return it without
        // looking at the disk again.
        directories.put("Profile Images", dir);
        return dir;
    }

    public static File getVideoStoreDirectory(){
        if(directories.containsKey(ImageCache.GALLERY_NAME+" Video"))
            return directories.get(ImageCache.GALLERY_NAME+" Video");

        File dir = new File(getStorageDirectory(), ImageCache.GALLERY_NAME+" Video");
        if(dir == null || !dir.exists())
            dir.mkdir();

        directories.put(ImageCache.GALLERY_NAME+" Video", dir);
        return dir;
    }

    public static File getAudioStoreDirectory(){
        if(directories.containsKey(ImageCache.GALLERY_NAME+" Audio"))
            return directories.get(ImageCache.GALLERY_NAME+" Audio");

        File dir = new File(getStorageDirectory(), ImageCache.GALLERY_NAME+" Audio");
        if(dir == null || !dir.exists())
            dir.mkdir();

        directories.put(ImageCache.GALLERY_NAME+" Audio", dir);
        return dir;
    }

    public static File getImagesStoreDirectory(){
        if(directories.containsKey(ImageCache.GALLERY_NAME+" Images"))
            return directories.get(ImageCache.GALLERY_NAME+" Images");

        File dir = new File(getStorageDirectory(), ImageCache.GALLERY_NAME+" Images");
        if(dir == null || !dir.exists())
            dir.mkdir();

        directories.put(ImageCache.GALLERY_NAME+" Images", dir);
        return dir;
    }

    public static File getDocumentsStoreDirectory(){
        if(directories.containsKey(ImageCache.GALLERY_NAME+" Documents"))
            return directories.get(ImageCache.GALLERY_NAME+" Documents");

        File dir = new File(getStorageDirectory(), ImageCache.GALLERY_NAME+" Documents");
        if(dir == null || !dir.exists())
            dir.mkdir();

        directories.put(ImageCache.GALLERY_NAME+" Documents", dir);
        return dir;
    }


    /**
     * Set and made on first call and reused after, e.g. a home of "/home/u" gives "/home/u/.m1".
     */
    public static File getStorageDirectory(){
        if(storageDirectory != null)
            return storageDirectory;
        storageDirectory = new File(System.getProperty("user.home")+"/.m1");
        // mkdirs also makes any missing parent folders, and its result is not checked.
        storageDirectory.mkdirs();
        return storageDirectory;
    }
}
