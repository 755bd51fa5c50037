// Part of the stand-in server (see Server): files sent into sessions, kept in the data folder and fetched by
// message id, and files uploaded for a resource (the bug report).
package standin;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Files {

    private final Server server;

    Files(Server server) {
        this.server = server;
    }

    /** Stores the file and posts a file message (type 2, content the file name) into the session. */
    public Object sendFile(Server.Conn c, List<Object> a) throws Exception {
        Sessions sessions = new Sessions(server);
        Map<String, Object> s = sessions.session(c, a.get(0));
        String name = new File((String) a.get(1)).getName();
        byte[] bytes = (byte[]) a.get(2);
        String fileId = server.store.newId("f");
        File dir = new File(server.dataDir, "files");
        dir.mkdirs();
        java.nio.file.Files.write(new File(dir, fileId).toPath(), bytes);
        Map<String, Object> extra = new HashMap<>();
        extra.put("fileName", name);
        extra.put("size", (long) bytes.length);
        extra.put("fileId", fileId);
        return sessions.messageView(c.userId, sessions.post(s, c.userId, 2, name, ((Number) a.get(3)).intValue(), extra));
    }

    /** The bytes of a file message in a session the user belongs to. */
    public Object getFile(Server.Conn c, List<Object> a) throws Exception {
        Sessions sessions = new Sessions(server);
        Map<String, Object> s = sessions.session(c, a.get(0));
        for (Map<String, Object> m : sessions.visible(c.userId, s))
            if (m.get("id").equals(a.get(1)) && m.get("fileId") != null)
                return java.nio.file.Files.readAllBytes(new File(new File(server.dataDir, "files"), (String) m.get("fileId")).toPath());
        throw new Exception("Not found");
    }
}
