// Stand-in for the client SDK's bot menu message (smile.cti.client.MenuInfo).
package smile.cti.client;

import java.util.List;
import java.util.Map;

public class MenuInfo extends MessageInfo {

    MenuInfo(Map<String, Object> d) {
        super(d);
    }

    public List<Map> getMenu() { return list("menu"); }
    public int getColumns() { return num("columns", 1); }
    public int getRows() { return num("rows", getMenu() == null ? 0 : getMenu().size()); }
    public int getRowHeight() { return num("rowHeight", 40); }
}
