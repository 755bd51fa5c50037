// Stand-in for the client SDK's e-mail message (smile.cti.client.EmailInfo).
package smile.cti.client;

import java.util.Map;

public class EmailInfo extends MessageInfo {

    EmailInfo(Map<String, Object> d) {
        super(d);
    }

    public String getSubject() { return str("subject"); }
    public String getText() { return str("text"); }
}
