package m1project.utils.image;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Screen;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JFileChooser;

import m1project.MainController;
import m1project.connector.ClientApplication;
import m1project.connector.listeners.GUIClientListener;
import m1project.utils.BroadcastContacts;
import m1project.utils.BufferedImageTranscoder;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;

import smile.awt.ScaledImage;
import smile.cti.client.CallHistory;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Class that implements Cache
 *
 */
public class ImageCache {

    /**
     * Relative path to resource directory
     *
     */
    public static final String pathToSVG = "/resources/svg/";
    /**
     * Name of a default gallery
     */
    public static String GALLERY_NAME = "M1project";
    /**
     * Map for storing images.
     */
    private ImageCacheHashMap imageCacheMap;
    /**
     * Map locations
     *
     */
    private HashMap<String, String> locationsMap = new HashMap<String, String>();
    /**
     * Path to default contact icon
     */
    public static String DEFAULT_CONTACT_IMAGE;
    /**
     * Path to default group icon
     */
    public static String DEFAULT_GROUP_IMAGE;
    /**
     * Path to default phone icon
     */
    public static String DEFAULT_PHONE_IMAGE;
    /**
     * Path to default image icon
     */
    public static String DEFAULT_IMAGE_IMAGE;
    /**
     * Path to default files icon
     */
    public static String DEFAULT_FILE_IMAGE;
    /**
     * Constant belong to the size of image on buttons
     */
    public static int iconsOnButtons = 25;

    /**
     * Rounded avatars are loaded and snapshotted at this side length.
     */
    private int avatarSide = 40;
    /**
     * getFileImage reads this when it scales a file image, so changes apply to later loads.
     */
    public static int maxImageSide = 300; //changable image size
    /**
     * Map images are requested at this value minus 10 on each side.
     */
    public static int locationSide = 400; //changable location image size
    private GUIClientListener guiClientListener;
    public static double screenWidth;
    public static double screenHeight;
    public static int startHeight = 694;
    public static int startWidth = 361;
    public static int startBWidth = 1200;
    public static double coefficientPane = 2.33;

    /**
     * Constructor creates the cache map with a fixed size budget, reads the
     * screen bounds and loads the default images.
     *
     * @param guiClientListener a special gui listener
     */
    public ImageCache(GUIClientListener guiClientListener) {
        this.guiClientListener = guiClientListener;

        // The budget works out to 4096 * 1024 / 8 = 524,288 units, in the same units that sizeOf
        // below returns.
        final int memClassBytes = 4096 * 1024;
        final int cacheSize = memClassBytes / 8;

        imageCacheMap = new ImageCacheHashMap(cacheSize) {
            @Override
            protected int sizeOf(String key, Image value) {
                // This counts pixels in units of 1024, truncated. A 300x300 image counts 87
                // (90,000 / 1024), a 40x40 avatar counts 1, and anything under 1024 pixels, such
                // as a 24x24 icon, counts 0.
                return (int) ((value.getHeight() * value.getWidth()) / 1024);
            }

        };

        // These static fields are overwritten by every constructed instance. Visual bounds leave
        // out areas such as taskbars.
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        screenWidth = primaryScreenBounds.getWidth();
        screenHeight = primaryScreenBounds.getHeight();

        /**
         * Load images in the cache
         *
         */
        getDefaultContactImage();
        getDefaultGroupImage();
        getDefaultPhoneImage();
        getDefaultImageImage();
        getDefaultFileImage();

    }

    /**
     * Gets image avatar of session from cache. If it's not found - starts
     * loading the avatar file of the session or of its only party, if there is
     * one, and returns a default image meanwhile.
     *
     * @param sessionInfo is an object belonging to info about session
     * @return Image of an avatar of session
     */
    public Image getSessionAvatar(SessionInfo sessionInfo) {
        // One map holds several kinds of key: session ids, contact user ids, call history hash
        // codes, absolute file paths, lower-case file extensions, message ids and default image
        // names. Any two sources that produce the same string share one entry.
        Image img = imageCacheMap.get(sessionInfo.getSessionId());
        if (img == null) {
            try {
                if (sessionInfo.getImageFile() != null) {
                    // This only starts the load. img stays null, so a default image is returned
                    // below.
                    getAvatarImageFile(sessionInfo, sessionInfo.getImageFile());
                } else if (sessionInfo.getParties().size() == 1) {
                    final ContactInfo contactInfo = sessionInfo.getParties().get(0);
                    // A single-party session reuses the party's cached avatar and stores it under
                    // the session id, so the next lookup hits directly.
                    img = imageCacheMap.get(contactInfo.getUserId());
                    if (img != null) {
                        imageCacheMap.put(sessionInfo.getSessionId(), img);
                        return img;
                    }
                    if (contactInfo.getImageFile() != null) {
                        getAvatarImageFile(sessionInfo, contactInfo.getImageFile());
                    }
                }
                if (img == null) {
                    if (sessionInfo.getParties().size() > 1) {
                        return getDefaultGroupImage();
                    }
                    return getDefaultContactImage();
                }
            } catch (Exception ex) {
                if (sessionInfo.getParties().size() > 1) {
                    return getDefaultGroupImage();
                }
                return getDefaultContactImage();
            }
        }
        return img;

    }

    /**
     * Gets image avatar of contact from cache. If it's not found - starts
     * loading the avatar file, if the contact has one, and returns a default
     * image meanwhile.
     *
     * @param contactInfo is an object belonging to info about contact
     * @return Image of an avatar of contact
     */
    public Image getContactAvatar(ContactInfo contactInfo) {
        Image img = imageCacheMap.get(contactInfo.getUserId());

        if (img != null) {
            return img;
        }
        // Phone contacts always get the phone image, and no avatar file is loaded for them.
        boolean isphone = contactInfo.getProperty("kind") != null && contactInfo.getProperty("kind").equals("phone");
        if (isphone) {
            return getDefaultPhoneImage();
        }

        if (contactInfo.getImageFile() != null) {
            getAvatarImageFile(contactInfo, contactInfo.getImageFile());
        }
        return getDefaultContactImage();

    }

    /**
     * Gets image avatar of call from cache. If it's not found - uses the
     * avatar of the contact if it is one contact, starts loading its avatar
     * file if it has one, or falls back to the phone, contact or group image.
     *
     * @param callHistory is an object belonging to info about one of call
     * @return Image of an avatar of call
     */
    public Image getNumpadAvatar(CallHistory callHistory) {
        Image img = imageCacheMap.get(String.valueOf(callHistory.hashCode()));
        if (img == null) {
            if (callHistory.getContacts().size() == 1) {
                // A status of STATUS_NONE marks the entry as a phone number rather than a contact.
                if (callHistory.getContacts().get(0).getStatus() == ContactInfo.STATUS_NONE) {
                    img = getDefaultPhoneImage();
                } else {
                    img = getDefaultContactImage();
                }
            } else {
                img = getDefaultGroupImage();
            }
            if (callHistory.getContacts().size() == 1) {
                ContactInfo contactInfo = callHistory.getContacts().get(0);
                // This overwrites the default chosen above. If the contact has no cached avatar,
                // img becomes null, and the contact image at the end is returned. The only
                // exception is the STATUS_NONE case below, which restores the phone image.
                img = imageCacheMap.get(contactInfo.getUserId());
                if (img != null) {
                    imageCacheMap.put(String.valueOf(callHistory.hashCode()), img);
                    return img;
                }

                if (contactInfo.getImageFile() != null) {
                    getAvatarImageFile(callHistory, contactInfo.getImageFile());
                } else if (callHistory.getContacts().get(0).getStatus() == ContactInfo.STATUS_NONE) {
                    img = getDefaultPhoneImage();
                    // This is cached under the call key, so later lookups skip the checks above.
                    imageCacheMap.put(String.valueOf(callHistory.hashCode()), img);
                }
            }
        }

        if (img == null) {
            img = getDefaultContactImage();
        }
        return img;
    }

    /**
     * Gets image of default images sticker in the cache. If it's not found -
     * creates an image
     *
     * @return Image of an avatar of media files
     */
    public Image getDefaultImageImage() {
        Image img = imageCacheMap.get(DEFAULT_IMAGE_IMAGE);
        if (img != null) {
            return img;
        }
        // Unlike the other defaults, this one is loaded straight through a JavaFX Image at 24x24,
        // without going through the SVG transcoder.
        img = new Image(pathToSVG + DEFAULT_IMAGE_IMAGE, 24, 24, false, false);
        imageCacheMap.put(DEFAULT_IMAGE_IMAGE, img);
        return img;
    }

    /**
     * Gets image of default files sticker in the cache. If it's not found -
     * creates an image
     *
     * @return Image of an avatar of files
     */
    public Image getDefaultFileImage() {
        Image img = imageCacheMap.get(DEFAULT_FILE_IMAGE);
        if (img != null) {
            return img;
        }
        return getSvgImage(DEFAULT_FILE_IMAGE);
    }

    /**
     * Gets image of default contact sticker
     *
     * @return Image of an avatar of contact
     */
    public Image getDefaultContactImage() {
        // The entries under the default image names are expected to be WritableImage, as produced
        // by getSvgImage. Storing another Image type under one of these names through putImage
        // makes this cast throw.
        WritableImage img = (WritableImage) imageCacheMap.get(DEFAULT_CONTACT_IMAGE);
        if (img != null) {
            return img;
        }

        return getSvgImage(DEFAULT_CONTACT_IMAGE);
    }

    /**
     * Gets image of default group sticker
     *
     * @return Image of an avatar of group
     */
    public Image getDefaultGroupImage() {
        WritableImage img = (WritableImage) imageCacheMap.get(DEFAULT_GROUP_IMAGE);
        if (img != null) {
            return img;
        }
        return getSvgImage(DEFAULT_GROUP_IMAGE);
    }

    /**
     * Gets image of default phone sticker in the cache. If it's not found -
     * creates an image
     *
     * @return Image of an avatar of phone
     */
    private Image getDefaultPhoneImage() {
        WritableImage img = (WritableImage) imageCacheMap.get(DEFAULT_PHONE_IMAGE);
        if (img != null) {
            return img;
        }

        return getSvgImage(DEFAULT_PHONE_IMAGE);
    }

    /**
     * Gets images from pathToSVG directory from jar file
     *
     * @param imgName is a name of the image file
     *
     * @return SVG image
     */
    public Image getSvgImage(String imgName) {
        return getSvgImage(imgName, true);
    }

    /**
     * Gets images from pathToSVG directory from jar file
     *
     * @param imgName is a name of the image file
     * @param save is a flag for do caching or not
     *
     * @return SVG image
     */
    public Image getSvgImage(String imgName, boolean save) {

        // A cached entry is returned even when save is false.
        if (imageCacheMap.getEntryKeys().contains(imgName)) {
            return (WritableImage) imageCacheMap.get(imgName);
        }

        BufferedImageTranscoder trans = new BufferedImageTranscoder();
        WritableImage img = null;

        try (InputStream file = getClass().getResourceAsStream(pathToSVG + imgName)) {
            TranscoderInput transIn = new TranscoderInput(file);
            try {
                trans.transcode(transIn, null);
                img = SwingFXUtils.toFXImage(trans.getBufferedImage(), null);

                // An entry that already exists under this name is never replaced.
                if (save && !imageCacheMap.getEntryKeys().contains(imgName)) {
                    imageCacheMap.put(imgName, img);
                }

            } catch (TranscoderException ex) {
                java.util.logging.Logger.getLogger(MainController.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (IOException io) {
            java.util.logging.Logger.getLogger(MainController.class.getName()).log(Level.SEVERE, null, io);
        }

        // If transcoding fails, this returns null and caches nothing.
        return img;
    }

    /**
     * Gets images from pathToSVG directory from jar file and caches a
     * snapshot of the given size under its name
     *
     * @param imgName is a name of the image file
     * @param width is a new image width
     * @param height is a new image height
     *
     * @return SVG image
     */
    public WritableImage getRezisedSvgImage(String imgName, int width, int height) {
        BufferedImageTranscoder trans = new BufferedImageTranscoder();
        WritableImage img = null;

        try (InputStream file = getClass().getResourceAsStream(pathToSVG + imgName)) {
            TranscoderInput transIn = new TranscoderInput(file);
            try {
                trans.transcode(transIn, null);
                img = SwingFXUtils.toFXImage(trans.getBufferedImage(), null);
                // The snapshot is cached under the plain image name, the first time only. After
                // this, getSvgImage(imgName) returns the snapshot.
                if (!imageCacheMap.getEntryKeys().contains(imgName)) {
                    // This snapshot is taken on the JavaFX application thread only. It must be
                    // called there.
                    imageCacheMap.put(imgName, getRoundedImage(img, width, height));
                }

            } catch (TranscoderException ex) {
                java.util.logging.Logger.getLogger(MainController.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (IOException io) {
            java.util.logging.Logger.getLogger(MainController.class.getName()).log(Level.SEVERE, null, io);
        }

        // This returns the transcoded image at its own size, not the width x height snapshot.
        return img;
    }

    /**
     * Gets images from pathToSVG directory from jar file
     *
     * @param imgName is a name of the image file
     *
     * @return PNG image
     */
    public BufferedImage getPngImage(String imgName) {
        BufferedImage img = null;
        try (InputStream file = getClass().getResourceAsStream(pathToSVG + imgName)) {
            // ImageIO.read returns null when no reader recognises the data.
            img = ImageIO.read(file);
        } catch (IOException io) {
            java.util.logging.Logger.getLogger(MainController.class.getName()).log(Level.SEVERE, null, io);
        }
        return img;
    }

    /**
     * Updates SessionInfo and image(if SessionInfo changed)
     *
     */
    public void getSessionInfoAvatarChanged(SessionInfo sessionInfo) {
        // The old entry is dropped first so the lookup misses and reloads. The new image arrives
        // through the broadcast, and the return value is not needed here.
        imageCacheMap.remove(sessionInfo.getSessionId());
        getSessionAvatar(sessionInfo);

    }

    /**
     * Drops the cached avatar of the contact and of its one-to-one sessions,
     * and starts loading its new image file
     *
     */
    public void getContactAvatarChanged(ContactInfo contactInfo) {
        imageCacheMap.remove(contactInfo.getUserId());
        for (Iterator<SessionInfo> iterator = ClientApplication.getInstance().getClientConnector().getSessionInfos(); iterator.hasNext();) {
            SessionInfo sessionInfo = iterator.next();
            if (sessionInfo.getParties().size() == 1 && contactInfo.getUserId().equals(sessionInfo.getParties().get(0).getUserId())) {
                imageCacheMap.remove(sessionInfo.getSessionId());
            }
        }
        getContactAvatar(contactInfo);
    }

    /**
     * Gets image from cache
     *
     * @return cached image of the file or null
     */
    public Image getContentImage(FileInfo messageInfo) {
        if (messageInfo.getFile() != null) {
            // The key is the absolute path, the same key getFileImage caches under.
            return imageCacheMap.get(messageInfo.getFile().getAbsolutePath());
        }

        return null;
    }

    /**
     * Loads a scaled image of the file in the background, caches and
     * broadcasts it, or requests the file if it is not available locally
     */
    public void getFileImage(final String sessionId, final FileInfo messageInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = messageInfo.getFile();
                System.err.println("file=" + file + " messageInfo.getType()=" + messageInfo.getType());
                System.err.println("messageInfo=" + messageInfo.getContent());
                
                if (file != null) {
                    try {
                        // The image is scaled with maxImageSide (300 by default) as both bounds,
                        // off the JavaFX thread.
                        ScaledImage simage = new ScaledImage(file, maxImageSide, maxImageSide, 10, false);
                        Image image = simage.getImage();
                        imageCacheMap.put(file.getAbsolutePath(), image);
                        Map data = new HashMap();
                        data.put("sessionId", sessionId);
                        data.put("messageId", messageInfo.getId());
                        data.put("image", image);
                        guiClientListener.actionBroadcast(BroadcastContacts.IMAGE_LOAD, data);
                    } catch (FileNotFoundException ex) {
                        java.util.logging.Logger.getLogger(ImageCache.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (Exception ex) {
                        java.util.logging.Logger.getLogger(ImageCache.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else {
                    // When there is no local file, the file is requested instead. Nothing is
                    // cached or broadcast here.
                    ClientApplication.getInstance().getClientConnector().getFile(messageInfo);

                }
            }
        }).start();

    }

    /**
     * Scales the image to the given size on a transparent background
     *
     * @return WritableImage
     */
    public Image getRoundedImage(Image img, int width, int height) {
        ImageView fx_ivAvatar = new ImageView();

        fx_ivAvatar.setFitWidth(width);
        fx_ivAvatar.setFitHeight(height);
        fx_ivAvatar.setImage(img);
        SnapshotParameters parameters = new SnapshotParameters();
        parameters.setFill(Color.TRANSPARENT);
        // Passing null makes snapshot allocate an image sized to the view's bounds. Like every
        // snapshot, this must run on the JavaFX application thread.
        return fx_ivAvatar.snapshot(parameters, null);

    }

    /**
     * Loads an avatar file with size of avatarSide x avatarSide, clips it to a
     * rounded rectangle, caches and broadcasts it. If the file can't be
     * opened, broadcasts a default image instead.
     *
     * @param object is a SessionInfo, ContactInfo or CallHistory
     * @param file is the avatar file
     */
    private void getAvatarImageFile(final Object object, final File file) {
        // With no file, or a file that does not exist, nothing is cached or broadcast, and the
        // caller keeps showing its default.
        if (file != null && file.exists()) {
            try {
                // The image is stretched to avatarSide x avatarSide (40x40) without keeping the
                // ratio or smoothing.
                final Image image;
                try (FileInputStream in = new FileInputStream(file)) {
                    image = new Image(in, avatarSide, avatarSide, false, false);
                }
                // Node.snapshot must run on the JavaFX application thread, so the clipping,
                // caching and broadcast are deferred. The caller has already returned a default
                // image by then. The real avatar reaches the UI only through the IMAGE_LOAD
                // broadcast.
                Platform.runLater(new Runnable() {
                    public void run() {
                        ImageView fx_ivAvatar = new ImageView();

                        fx_ivAvatar.setFitWidth(avatarSide);
                        fx_ivAvatar.setFitHeight(avatarSide);
                        fx_ivAvatar.setImage(image);
                        Rectangle clip = new Rectangle(avatarSide, avatarSide);
                        // Arc width and height are diameters, so on a 40-pixel side an arc of 20
                        // gives corners with a radius of 10 pixels.
                        clip.setArcWidth(20);
                        clip.setArcHeight(20);
                        fx_ivAvatar.setClip(clip);
                        SnapshotParameters parameters = new SnapshotParameters();
                        parameters.setFill(Color.TRANSPARENT);
                        WritableImage roundedImage = fx_ivAvatar.snapshot(parameters, null);
                        fx_ivAvatar.setClip(null);
                        String key = null;
                        String id = null;
                        if (object instanceof SessionInfo) {
                            SessionInfo sessionInfo = (SessionInfo) object;
                            key = "sessionId";
                            id = sessionInfo.getSessionId();
                        } else if (object instanceof ContactInfo) {
                            ContactInfo contactInfo = (ContactInfo) object;
                            key = "contactId";
                            id = contactInfo.getUserId();
                        } else {
                            // Every object that is neither a SessionInfo nor a ContactInfo is cast
                            // to CallHistory. Callers may pass only these three types.
                            CallHistory callHistory = (CallHistory) object;
                            key = "callId";
                            id = String.valueOf(callHistory.hashCode());
                        }
                        // The cache key is the same id that is broadcast. A call history uses its
                        // hashCode in decimal, matching the key getNumpadAvatar looks up.
                        imageCacheMap.put(id, roundedImage);
                        try {
                            Map data = new HashMap();
                            data.put(key, id);
                            data.put("image", roundedImage);
                            guiClientListener.actionBroadcast(BroadcastContacts.IMAGE_LOAD, data);
                        } catch (Exception ex) {
                            ClientApplication.errorToLog(ex);
                        }
                    }
                });
            } catch (IOException ex) {
                // The file existed at the check but could not be opened. A default is broadcast
                // but not cached, so the next lookup tries the file again.
                String key = null;
                String id = null;
                Image image = null;
                if (object instanceof SessionInfo) {
                    SessionInfo sessionInfo = (SessionInfo) object;
                    key = "sessionId";
                    id = sessionInfo.getSessionId();
                    if (sessionInfo.getParties().size() < 2) {
                        image = getDefaultContactImage();
                    } else {
                        image = getDefaultGroupImage();
                    }
                } else if (object instanceof ContactInfo) {
                    ContactInfo contactInfo = (ContactInfo) object;
                    key = "contactId";
                    id = contactInfo.getUserId();
                    image = getDefaultContactImage();
                } else {
                    CallHistory callHistory = (CallHistory) object;
                    key = "callId";
                    id = String.valueOf(callHistory.hashCode());
                    if (callHistory.getContacts().size() < 2) {
                        if (callHistory.getContacts().get(0).getStatus() == ContactInfo.STATUS_NONE) {
                            image = getDefaultPhoneImage();
                        } else {
                            image = getDefaultContactImage();
                        }
                    } else {
                        image = getDefaultGroupImage();
                    }
                }
                try {
                    Map data = new HashMap();
                    data.put(key, id);
                    data.put("image", image);
                    guiClientListener.actionBroadcast(BroadcastContacts.IMAGE_LOAD, data);
                } catch (Exception ex1) {
                    ClientApplication.errorToLog(ex1);
                }
                java.util.logging.Logger.getLogger(ImageCache.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Gets location image
     *
     * @param messageInfo is an object belonging to info about message
     * @return Image of location from cache, or null while it is loading
     */
    public Image getLoactionImage(final MessageInfo messageInfo) {
        // Each call that misses the cache starts a new download thread, until one of them has
        // stored the image.
        Image img = imageCacheMap.get(messageInfo.getId());
        if (img != null) {

            return img;
        }

        new Thread(new Runnable() {
            public void run() {

                try {
                    Image image = null;

                    String location = messageInfo.getContent();

                    // Content without the location prefix never gets an image, so this method
                    // keeps returning null for it.
                    if (!location.startsWith(ClientApplication.LOCATION_PREFIX)) {
                        return;
                    }
                    // The coordinates are whatever follows the last '/'. For example, content
                    // ending in "/10.5,20.25" gives "10.5,20.25".
                    String loc = location.substring(location.lastIndexOf("/") + 1);
                    String marker = URLEncoder.encode("size=tiny|color:red|" + loc, "UTF-8");

                    // The requested map is locationSide - 10 on each side, which is 390x390 with
                    // the default of 400.
                    String MAP_API_ENDPOINT = "http://maps.googleapis.com/maps/api/staticmap?center=" + loc + (marker == null ? "" : ("&markers=" + marker)) + "&zoom=17&size=" + (locationSide - 10) + "x" + (locationSide - 10) + "&sensor=false";
                    System.err.println("MAP_API_ENDPOINT=" + MAP_API_ENDPOINT);

                    // Built with only a URL, the Image loads synchronously on this background
                    // thread.
                    image = new Image(MAP_API_ENDPOINT);
                    System.err.println("image=" + image);
                    try {
                        if (image != null) {
                            imageCacheMap.put(messageInfo.getId(), image);
                            Map data = new HashMap();
                            data.put("messageId", messageInfo.getId());
                            data.put("image", image);
                            guiClientListener.actionBroadcast(BroadcastContacts.IMAGE_LOAD, data);
                        }
                    } catch (Exception ex) {
                        ClientApplication.errorToLog(ex);
                    }

                } catch (UnsupportedEncodingException ex) {
                    java.util.logging.Logger.getLogger(ImageCache.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }).start();
        return img;
    }

    /**
     * Gets location address
     *
     * @param messageInfo is an object belonging to info about message
     * @return text of location, or an empty string while it is loading
     */
    public String getLoactionAddress(final MessageInfo messageInfo) {
        String address = locationsMap.get(messageInfo.getId());
        if (address != null) {
            return address;
        } else {

            new Thread(new Runnable() {
                public void run() {
                    try {
                        String location = messageInfo.getContent();
                        if (!location.startsWith(ClientApplication.LOCATION_PREFIX)) {
                            return;
                        }

                        String loc = location.substring(location.lastIndexOf("/") + 1);
                        String MAP_API_ENDPOINT = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + loc;

                        System.err.println("MAP_API_ENDPOINT=" + MAP_API_ENDPOINT);

                        URL url = new URL(MAP_API_ENDPOINT);
                        HttpURLConnection httpclient = (HttpURLConnection) url.openConnection();

                        // optional default is GET
                        httpclient.setRequestMethod("GET");
                        //add request header
                        httpclient.setRequestProperty("User-Agent", "Mozilla/5.0");

                        int responseCode = httpclient.getResponseCode();
                        System.out.println("GET Response Code :: " + responseCode);

                        // Any status other than 200 stores nothing, so the next call asks again.
                        if (responseCode == 200) {
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(httpclient.getInputStream()));
                            String inputLine;
                            StringBuffer response = new StringBuffer();

                            while ((inputLine = in.readLine()) != null) {
                                String line = inputLine.trim();
                                response.append(line);
                            }
                            in.close();
                            // When the response has no formatted address, an empty string is
                            // stored. Later calls then return it without a new request.
                            String address = "";
                            String name = "formatted_address\" : ";
                            if (response.indexOf(name) != -1) {
                                // The lines are trimmed and joined, so this relies on the key and
                                // its value sharing one line. Skipping name plus one character
                                // steps over the opening quote. For example, "formatted_address" :
                                // "Main St 1", yields Main St 1.
                                int index = response.indexOf(name) + name.length() + 1;
                                int end = response.indexOf("\",", index + 1);
                                address = response.substring(index, end);
                            }
                            locationsMap.put(messageInfo.getId(), address);
                        }
                        httpclient.disconnect();

                    } catch (MalformedURLException ex) {
                        java.util.logging.Logger.getLogger(ImageCache.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (ProtocolException ex) {
                        java.util.logging.Logger.getLogger(ImageCache.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        java.util.logging.Logger.getLogger(ImageCache.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

            }).start();

        }

        // A miss always returns an empty string at first. The address is only stored for a later
        // call, and no broadcast is sent.
        return "";
    }

    public Image fileIcon(String fname) {
        String ext = ".";
        // The key is the last extension, with its dot, in lower case. "Report.PDF" maps to ".pdf",
        // "a.tar.gz" to ".gz", and a name without a dot to ".".
        int p = fname.lastIndexOf('.');
        if (p >= 0) {
            ext = fname.substring(p).toLowerCase();
        }
        return imageCacheMap.get(ext);
    }

    /**
     * Loads the system icon for the file extension in the background, caches
     * and broadcasts it, if it is not cached yet
     *
     * @param messageInfo is an object belonging to info about message
     */
    public void getFileIcon(final MessageInfo messageInfo) {

        String fname = messageInfo.getContent();
        String ext = ".";
        int p = fname.lastIndexOf('.');
        if (p >= 0) {
            ext = fname.substring(p).toLowerCase();
        }
        Image fileIcon = imageCacheMap.get(ext);

        System.err.println("getFileIcon fileIcon " + fileIcon + " ext=" + ext);

        // Every call that misses starts its own thread, so files with the same extension may load
        // the icon more than once until one is cached.
        if (fileIcon == null) {

            final String extention = ext;
            new Thread(new Runnable() {
                public void run() {
                    Icon jswingIcon = null;

                    File file = new File(fname);

                    if (file.exists()) {

                        jswingIcon = getJSwingIconFromFileSystem(file);

                    } else {

                        File tempFile = null;

                        try {

                            // For a file that is not on disk, an empty temporary file with the
                            // same extension is used to get the system icon for that type. It is
                            // deleted in the finally block. An IOException here means no icon is
                            // produced.
                            tempFile = File.createTempFile("icon", extention);

                            jswingIcon = getJSwingIconFromFileSystem(tempFile);

                        } catch (IOException e) {

                        } finally {

                            if (tempFile != null) {

                                tempFile.delete();
                            }
                        }
                    }
                    System.err.println("getFileIcon " + jswingIcon);
                    if (jswingIcon != null) {
                        Image icon = jswingIconToImage(jswingIcon);
                        System.err.println("getFileIcon icon " + jswingIcon);
                        // The icon is cached per extension and shared by all files of that type.
                        // The broadcast names only the message that triggered the load.
                        imageCacheMap.put(extention, icon);

                        Map data = new HashMap();
                        data.put("messageId", messageInfo.getId());
                        data.put("image", icon);
                        guiClientListener.actionBroadcast(BroadcastContacts.IMAGE_LOAD, data);
                    }
                }
            }).start();
        }
    }

    /**
     * Gets the system icon of a file through a file chooser
     *
     * @param file the file
     * @return Icon
     */
    private Icon getJSwingIconFromFileSystem(File file) {
        JFileChooser fc = new JFileChooser();
        // The system icon comes from the file view of the Swing file chooser's UI.
        return fc.getUI().getFileView(fc).getIcon(file);
    }

    /**
     * Converts swing icon image to Image
     *
     * @param jswingIcon swing icon
     * @return Image
     */
    private Image jswingIconToImage(Icon jswingIcon) {
        BufferedImage bufferedImage = new BufferedImage(
                jswingIcon.getIconWidth(),
                jswingIcon.getIconHeight(),
                BufferedImage.TYPE_INT_ARGB);
        // TYPE_INT_ARGB keeps the icon's transparency when it is converted to a JavaFX image.
        jswingIcon.paintIcon(null, bufferedImage.getGraphics(), 0, 0);
        return SwingFXUtils.toFXImage(bufferedImage, null);
    }

    /**
     * Centers the image
     *
     * @param imageView to center
     */
    public void centerImage(ImageView imageView) {
        Image img = imageView.getImage();
        if (img != null) {
            double w = 0;
            double h = 0;

            double ratioX = imageView.getFitWidth() / img.getWidth();
            double ratioY = imageView.getFitHeight() / img.getHeight();

            double reducCoeff = 0;
            // The smaller ratio is the scale that fits the whole image. For example, a 200x100
            // image in a 100x100 view gives ratios 0.5 and 1, so it is drawn at 100x50 and offset
            // to y = 25.
            if (ratioX >= ratioY) {
                reducCoeff = ratioY;
            } else {
                reducCoeff = ratioX;
            }

            w = img.getWidth() * reducCoeff;
            h = img.getHeight() * reducCoeff;

            imageView.setX((imageView.getFitWidth() - w) / 2);
            imageView.setY((imageView.getFitHeight() - h) / 2);
        }
    }

    public void putImage(String id, Image image) {
        // An entry with the same id is replaced. For default image names, only a WritableImage may
        // be stored.
        imageCacheMap.put(id, image);
    }

    public Image getImage(String id) {
        return imageCacheMap.get(id);
    }
}
