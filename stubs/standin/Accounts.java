// Part of the stand-in server (see Server): accounts (sign-up, login check, password reset, sign-in and
// presence), the users as others see them, signed-in devices, and the billing stand-in.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Accounts {

    private final Server server;

    Accounts(Server server) {
        this.server = server;
    }

    Map<String, Map<String, Object>> users() {
        return server.store.map("users");
    }

    Map<String, Object> byLogin(String login) {
        for (Map<String, Object> u : users().values())
            if (((String) u.get("login")).equalsIgnoreCase(login))
                return u;
        return null;
    }

    static Map<String, Object> reply(int code, String message) {
        Map<String, Object> r = new HashMap<>();
        r.put("code", code);
        if (message != null) {
            r.put("errcode", code);
            r.put("message", message);
        }
        return r;
    }

    public Object findLogin(Server.Conn c, List<Object> a) {
        return reply(byLogin((String) a.get(0)) == null ? 0 : 1, null);
    }

    /** With "create": a new account; without: a new password, when the e-mail is the account's. */
    @SuppressWarnings("unchecked")
    public Object signUp(Server.Conn c, List<Object> a) {
        Map<String, Object> m = (Map<String, Object>) a.get(0);
        String login = (String) m.get("login"), email = (String) m.get("email"), passw = (String) m.get("passw");
        Map<String, Object> u = byLogin(login);
        if (Boolean.TRUE.equals(m.get("create")) || "true".equals(String.valueOf(m.get("create")))) {
            if (u != null)
                return reply(1, "The login " + login + " is already taken");
            u = new HashMap<>();
            String id = server.store.newId("u");
            u.put("userId", id);
            u.put("login", login);
            u.put("passw", passw);
            u.put("name", login);
            u.put("stateTime", System.currentTimeMillis());
            Map<String, Object> details = new HashMap<>();
            Map<String, Object> mail = new HashMap<>();
            mail.put("email", email);
            mail.put("plevel", 1);
            mail.put("nlevel", 1);
            details.put("email", mail);
            u.put("details", details);
            users().put(id, u);
            server.store.save();
            Map<String, Object> r = reply(0, null);
            r.put("userId", id);
            return r;
        }
        if (u == null)
            return reply(2, "No account has the login " + login);
        Map<String, Object> mail = (Map<String, Object>) ((Map<String, Object>) u.get("details")).get("email");
        if (email == null || mail == null || !email.equalsIgnoreCase((String) mail.get("email")))
            return reply(3, "The email does not match the account " + login);
        u.put("passw", passw);
        server.store.save();
        return reply(0, null);
    }

    public Object signIn(Server.Conn c, List<Object> a) throws Exception {
        Map<String, Object> u = byLogin((String) a.get(0));
        if (u == null || !u.get("passw").equals(a.get(1)))
            throw new Exception("Forbidden");
        String id = (String) u.get("userId");
        c.userId = id;
        c.device = new HashMap<>();
        c.device.put("signin", System.currentTimeMillis());
        c.device.put("devinfo", a.get(2));
        c.device.put("address", c.socket.getInetAddress().getHostAddress() + ":" + c.socket.getPort());
        List<Map<String, Object>> devices = (List<Map<String, Object>>) server.store.map("devices")
                .computeIfAbsent(id, k -> new ArrayList<Map<String, Object>>());
        devices.add(c.device);
        boolean wasOnline = server.isOnline(id);
        server.online.computeIfAbsent(id, k -> Server.newConnList()).add(c);
        u.put("stateTime", System.currentTimeMillis());
        server.store.save();
        if (!wasOnline)
            presenceChanged(id);
        Map<String, Object> r = new HashMap<>();
        r.put("userId", id);
        r.put("time", System.currentTimeMillis());
        r.put("user", view(id, id));
        return r;
    }

    /** The connection closed: its device is signed out, and the user goes offline with the last one. */
    void signedOut(Server.Conn c) {
        c.device.put("signout", System.currentTimeMillis());
        if (!server.isOnline(c.userId)) {
            users().get(c.userId).put("stateTime", System.currentTimeMillis());
            presenceChanged(c.userId);
        }
        server.store.save();
    }

    /** Tells each user who has this one as a contact its new presence. */
    void presenceChanged(String id) {
        for (String other : Contacts.relations(server, id).keySet())
            server.push(other, Server.event("contact", "contact", view(other, id)));
    }

    public Object ping(Server.Conn c, List<Object> a) {
        return null;
    }

    public Object getContactInfo(Server.Conn c, List<Object> a) throws Exception {
        if (!users().containsKey(a.get(0)))
            throw new Exception("Not found");
        return view(c.userId, (String) a.get(0));
    }

    /** A user as the viewer sees it: relation (status), presence (state) if approved, offline if it blocked the viewer. */
    @SuppressWarnings("unchecked")
    Map<String, Object> view(String viewer, String id) {
        Map<String, Object> u = users().get(id);
        Map<String, Object> v = new HashMap<>();
        v.put("userId", id);
        v.put("username", u.get("login"));
        v.put("name", u.get("name"));
        v.put("description", u.get("description"));
        Map<String, Object> details = new HashMap<>((Map<String, Object>) u.get("details"));
        Object mail = details.get("email");
        if (!viewer.equals(id) && mail != null && ((Number) ((Map<String, Object>) mail).getOrDefault("plevel", 0)).intValue() == 0)
            details.remove("email");
        v.put("details", details);
        v.put("userInfo", u.get("userInfo"));
        int status = viewer.equals(id) ? 4 : Contacts.status(server, viewer, id);
        v.put("status", status);
        v.put("state", status == 4 ? (server.isOnline(id) && Contacts.status(server, id, viewer) != 3 ? 1 : 0) : -1);
        v.put("stateTime", u.getOrDefault("stateTime", 0L));
        if (u.get("image") != null) {
            v.put("image", u.get("image"));
            v.put("imageVersion", u.get("imageVersion"));
        }
        return v;
    }

    public Object getDevices(Server.Conn c, List<Object> a) {
        List<Map<String, Object>> list = new ArrayList<>();
        Object devices = server.store.map("devices").get(c.userId);
        if (devices != null)
            for (Object d : (List<?>) devices)
                list.add(new HashMap<>((Map<String, Object>) d));
        return list;
    }

    /** Billing stand-in: unpaid, balance 0 and no history rows. */
    public Object getBillingInfo(Server.Conn c, List<Object> a) {
        if ("AccountBalance".equals(a.get(0))) {
            Map<String, Object> r = new HashMap<>();
            r.put("balance", 0);
            return r;
        }
        return new ArrayList<>();
    }
}
