// Stand-in for the client SDK's file message (smile.cti.client.FileInfo): a message whose content is a
// file name; the file itself is fetched with ClientConnector.getFile.
package smile.cti.client;

import java.io.File;
import java.util.Map;

public class FileInfo extends MessageInfo {

    File file;
    volatile boolean loading;

    FileInfo(Map<String, Object> d) {
        super(d);
    }

    private boolean ext(String... exts) {
        String name = str("fileName").toLowerCase();
        for (String e : exts)
            if (name.endsWith("." + e))
                return true;
        return false;
    }

    public File getFile() { return file; }
    public boolean isLoading() { return loading; }
    public boolean isImage() { return ext("png", "jpg", "jpeg", "gif", "bmp"); }
    public boolean isVideo() { return ext("mp4", "avi", "mov", "mkv", "3gp"); }
    public boolean isSound() { return ext("wav"); }
    public boolean isAudio() { return ext("mp3", "ogg", "m4a", "aac", "flac"); }
}
