/*
 * Receives GUI broadcasts: an action name, with or without a data map.
 */
package m1project.connector.listeners;

import java.util.Map;

public interface GUIClientListener
{

    void actionBroadcast(String action, Map map);
    
    void actionBroadcast(String action);
}
