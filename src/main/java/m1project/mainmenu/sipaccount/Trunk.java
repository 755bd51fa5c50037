/*
 * Wraps the raw map of one SIP account, where an empty map marks an account not yet saved. Getters
 * read keys straight from the map, and updateMap copies edited fields into it.
 */
package m1project.mainmenu.sipaccount;

import java.util.Map;

public class Trunk {

    private Map trunk;
    /**
     * Time-based fallback id, used only while the map has no "oid".
     */
    private String oid = String.valueOf(System.currentTimeMillis());

    public Trunk(Map trunk_) {
        trunk = trunk_;
        if (!trunk.isEmpty())
            oid = (String) trunk.get("oid");
    }

    public String getOid() {
        // A new trunk takes the oid the server gave it once saved.
        return trunk.get("oid") != null ? (String) trunk.get("oid") : oid;
    }

    public boolean isNew() {
        return trunk.isEmpty();
    }

    public void updateMap(Map trunk_) {
        // Only these five keys are copied, so "oid" and "state" keep their values.
        trunk.put("name", trunk_.get("name"));
        trunk.put("user", trunk_.get("user"));
        trunk.put("domain", trunk_.get("domain"));
        trunk.put("auth", trunk_.get("auth"));
        trunk.put("pass", trunk_.get("pass"));
    }

    public Map getMap() {
        return trunk;
    }

    public String get(String key) {
        return (String) trunk.get(key);
    }

    public boolean isChecked() {
        // "state" must hold an Integer, and only the value 1 counts as checked.
        return trunk.get("state") != null && (Integer) trunk.get("state") == 1;
    }

    public String toString() {
        if (trunk.isEmpty())
            return "";
        else
            return (String) trunk.get("name");
    }
}
