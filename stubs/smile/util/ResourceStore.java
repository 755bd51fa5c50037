// Stand-in for the maker's smile.util.ResourceStore: its log calls, sent to java.util.logging.
package smile.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceStore {
    private static final Logger LOG = Logger.getLogger("smile");

    public static void toLog(String text) {
        LOG.log(Level.FINE, text);
    }

    public static void error(String text) {
        LOG.log(Level.SEVERE, text);
    }
}
