// Stand-in for the maker's smile.util.Utils library class: a shared timer and folder permissions.
package smile.util;

import java.io.File;
import java.util.Timer;

public class Utils {
    private static Timer timer;

    public static synchronized Timer getTimer() {
        if (timer == null) {
            timer = new Timer("Utils", true);
        }
        return timer;
    }

    public static void setWindowsAllPermissions(File file) {
        file.setReadable(true, false);
        file.setWritable(true, false);
        file.setExecutable(true, false);
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                setWindowsAllPermissions(f);
            }
        }
    }
}
