// Stand-in for the client SDK (smile.cti.client): the common base of its data objects, each kept as
// the plain Map that the stand-in server sends (see standin.Server).
package smile.cti.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Data {

    Map<String, Object> d;

    Data(Map<String, Object> d) {
        this.d = d == null ? new HashMap<>() : d;
    }

    void update(Map<String, Object> m) {
        d.putAll(m);
    }

    String str(String k) {
        Object v = d.get(k);
        return v == null ? null : v.toString();
    }

    int num(String k, int def) {
        Object v = d.get(k);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    long lng(String k) {
        Object v = d.get(k);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    @SuppressWarnings("unchecked")
    <T> List<T> list(String k) {
        return (List<T>) d.get(k);
    }
}
