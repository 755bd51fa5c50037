// Part of the stand-in server (see Server): the user's own profile (name, details, e-mail contact and
// avatar), SIP credentials and SIP accounts, and files uploaded to a resource path (bug reports).
package standin;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Profiles {

    private static final List<String> DETAILS = List.of("country", "gender", "about", "userpage");
    private static final List<String> SIP_FIELDS = List.of("name", "user", "domain", "auth", "pass");

    private final Server server;

    /** At start no connection is open: a device record left without a sign-out ends now. */
    @SuppressWarnings("unchecked")
    Profiles(Server server) {
        this.server = server;
        for (Object list : server.store.map("devices").values())
            for (Map<String, Object> d : (List<Map<String, Object>>) list)
                d.putIfAbsent("signout", System.currentTimeMillis());
        server.store.save();
    }

    private Map<String, Object> user(Server.Conn c) {
        return new Accounts(server).users().get(c.userId);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> details(Map<String, Object> u) {
        return (Map<String, Object>) u.computeIfAbsent("details", k -> new HashMap<String, Object>());
    }

    /** Saves, then sends the new profile to the user's own connections and to the users it relates to. */
    private Object changed(String id) {
        Accounts accounts = new Accounts(server);
        server.store.save();
        server.push(id, Server.event("contact", "contact", accounts.view(id, id)));
        for (String other : Contacts.relations(server, id).keySet())
            server.push(other, Server.event("contact", "contact", accounts.view(other, id)));
        return null;
    }

    /** "displayname" and the details; a detail absent from the map keeps its value, a negative gender clears it. */
    @SuppressWarnings("unchecked")
    public Object updateUserInfo(Server.Conn c, List<Object> a) {
        Map<String, Object> m = (Map<String, Object>) a.get(0);
        Map<String, Object> u = user(c);
        if (m.get("displayname") != null && !m.get("displayname").toString().trim().isEmpty())
            u.put("name", m.get("displayname").toString().trim());
        for (String key : DETAILS) {
            Object v = m.get(key);
            if (v == null)
                continue;
            if (v.toString().isEmpty() || key.equals("gender") && Integer.parseInt(v.toString()) < 0)
                details(u).remove(key);
            else
                details(u).put(key, key.equals("gender") ? Integer.parseInt(v.toString()) : v.toString());
        }
        return changed(c.userId);
    }

    /** The name, and with image bytes a new avatar version. */
    public Object setContactInfo(Server.Conn c, List<Object> a) {
        Map<String, Object> u = user(c);
        if (a.get(0) != null && !a.get(0).toString().trim().isEmpty())
            u.put("name", a.get(0).toString().trim());
        if (a.get(1) != null) {
            u.put("image", a.get(1));
            u.put("imageVersion", ((Number) u.getOrDefault("imageVersion", 0)).intValue() + 1);
        }
        return changed(c.userId);
    }

    /** The user's e-mail contact {email, plevel, nlevel}; plevel 0 keeps it from other users. */
    @SuppressWarnings("unchecked")
    public Object addUserContact(Server.Conn c, List<Object> a) throws Exception {
        Map<String, Object> m = (Map<String, Object>) a.get(0);
        String email = m.get("email") == null ? "" : m.get("email").toString().trim();
        if (!email.contains("@"))
            throw new Exception("Wrong email " + email);
        Map<String, Object> mail = new HashMap<>();
        mail.put("email", email);
        mail.put("plevel", m.get("plevel") == null ? 1 : ((Number) m.get("plevel")).intValue());
        mail.put("nlevel", m.get("nlevel") == null ? 1 : ((Number) m.get("nlevel")).intValue());
        details(user(c)).put("email", mail);
        return changed(c.userId);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> email(Server.Conn c, Map<String, Object> m) throws Exception {
        Map<String, Object> mail = (Map<String, Object>) details(user(c)).get("email");
        if (mail == null || m.get("email") == null || !m.get("email").toString().equalsIgnoreCase((String) mail.get("email")))
            throw new Exception("Not found");
        return mail;
    }

    @SuppressWarnings("unchecked")
    public Object removeUserContact(Server.Conn c, List<Object> a) throws Exception {
        email(c, (Map<String, Object>) a.get(0));
        details(user(c)).remove("email");
        return changed(c.userId);
    }

    @SuppressWarnings("unchecked")
    public Object updateUserContact(Server.Conn c, List<Object> a) throws Exception {
        Map<String, Object> m = (Map<String, Object>) a.get(0);
        Map<String, Object> mail = email(c, m);
        for (String key : List.of("plevel", "nlevel"))
            if (m.get(key) != null)
                mail.put(key, ((Number) m.get(key)).intValue());
        return changed(c.userId);
    }

    /** The user's SIP credentials, made once: the login, a generated password, and this server's address. */
    public Object getSIPCredentials(Server.Conn c, List<Object> a) {
        Map<String, Map<String, Object>> all = server.store.map("sipCredentials");
        Map<String, Object> cred = all.get(c.userId);
        if (cred == null) {
            cred = new HashMap<>();
            cred.put("userid", user(c).get("login"));
            cred.put("passw", Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36));
            cred.put("server", c.socket.getLocalAddress().getHostAddress() + ":" + c.socket.getLocalPort());
            all.put(c.userId, cred);
            server.store.save();
        }
        return new HashMap<>(cred);
    }

    private List<Map<String, Object>> accounts(Server.Conn c) {
        return server.store.<List<Map<String, Object>>>map("sipAccounts").computeIfAbsent(c.userId, k -> new ArrayList<>());
    }

    private Map<String, Object> account(Server.Conn c, Object oid) throws Exception {
        for (Map<String, Object> acc : accounts(c))
            if (acc.get("oid").equals(oid))
                return acc;
        throw new Exception("Not found");
    }

    public Object getSIPAccounts(Server.Conn c, List<Object> a) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> acc : accounts(c))
            list.add(new HashMap<>(acc));
        return list;
    }

    /** The enabled accounts. */
    public Object getSIPTrunks(Server.Conn c, List<Object> a) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> acc : accounts(c))
            if (Integer.valueOf(1).equals(acc.get("state")))
                list.add(new HashMap<>(acc));
        return list;
    }

    /** Saves an account; one without an oid is new, gets its oid here and starts disabled. */
    @SuppressWarnings("unchecked")
    public Object setSIPAccount(Server.Conn c, List<Object> a) throws Exception {
        Map<String, Object> m = (Map<String, Object>) a.get(0);
        Map<String, Object> acc;
        if (m.get("oid") == null) {
            acc = new HashMap<>();
            acc.put("oid", server.store.newId("sip"));
            acc.put("state", 0);
            accounts(c).add(0, acc);
        } else {
            acc = account(c, m.get("oid"));
        }
        for (String key : SIP_FIELDS)
            acc.put(key, m.get(key) == null ? "" : m.get(key).toString());
        server.store.save();
        return new HashMap<>(acc);
    }

    public Object setSIPAccountState(Server.Conn c, List<Object> a) throws Exception {
        account(c, a.get(0)).put("state", ((Number) a.get(1)).intValue() == 1 ? 1 : 0);
        server.store.save();
        return null;
    }

    public Object deleteSIPAccount(Server.Conn c, List<Object> a) throws Exception {
        accounts(c).remove(account(c, a.get(0)));
        server.store.save();
        return null;
    }

    /** Stores a file's bytes under the resource path in the data folder's "uploads". */
    public Object uploadFile(Server.Conn c, List<Object> a) throws Exception {
        String resource = ((String) a.get(0)).replaceFirst("^/+", "");
        File dir = new File(server.dataDir, "uploads").getCanonicalFile();
        File f = new File(dir, resource).getCanonicalFile();
        if (resource.isEmpty() || !f.toPath().startsWith(dir.toPath()))
            throw new Exception("Wrong resource " + a.get(0));
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), (byte[]) a.get(2));
        return null;
    }
}
