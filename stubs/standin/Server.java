// Stand-in for the messaging and telephony server that the client SDK talks to: it listens on a loopback
// TCP port, answers each connector's requests from its own state (kept in the folder named by the
// setting m1.server.data), and pushes events to the connections of the users they concern. Each area
// of the work is a class whose public methods named after a request take (Conn, List args).
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Server {

    public static final int DEFAULT_PORT = 47711;
    private static Server running;

    final Store store;
    final File dataDir;
    final Map<String, List<Conn>> online = new ConcurrentHashMap<>();
    private final List<Object> areas = new ArrayList<>();
    private final Map<String, Object[]> handlers = new HashMap<>();
    private final ServerSocket serverSocket;

    public Server(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        store = new Store(new File(dataDir, "server.ser"));
        areas.add(new Accounts(this));
        areas.add(new Contacts(this));
        areas.add(new Sessions(this));
        areas.add(new Files(this));
        areas.add(new Calls(this));
        areas.add(new Groups(this));
        areas.add(new Profiles(this));
        areas.add(new Messages(this));
        for (Object area : areas)
            for (Method m : area.getClass().getDeclaredMethods())
                if (java.lang.reflect.Modifier.isPublic(m.getModifiers()) && m.getParameterCount() == 2
                        && m.getParameterTypes()[0] == Conn.class)
                    handlers.put(m.getName(), new Object[] {area, m});
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "standin-server");
        t.setDaemon(true);
        t.start();
    }

    /** The data folder: the setting m1.server.data, by default ~/.m1/server. */
    static File defaultDataDir() {
        return new File(System.getProperty("m1.server.data", System.getProperty("user.home") + "/.m1/server"));
    }

    /** Starts the server in this process on the port, with the maps stand-in, unless it already runs here. */
    public static synchronized void startIfAbsent(int port) throws IOException {
        if (running == null) {
            running = new Server(port, defaultDataDir());
            Maps.startIfSet();
        }
    }

    public static void main(String[] args) throws Exception {
        String a = System.getProperty("m1.server", "localhost:" + DEFAULT_PORT);
        startIfAbsent(Integer.parseInt(a.substring(a.lastIndexOf(':') + 1)));
        System.out.println("stand-in server on " + a + ", data in " + defaultDataDir());
        Thread.currentThread().join();
    }

    public void close() throws IOException {
        serverSocket.close();
        for (List<Conn> list : online.values())
            for (Conn c : list)
                c.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                Conn c = new Conn(s);
                Thread t = new Thread(c::run, "standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Sends an event to every connection of a user. */
    void push(String userId, Map<String, Object> event) {
        List<Conn> list = online.get(userId);
        if (list != null)
            for (Conn c : list)
                c.send(event);
    }

    boolean isOnline(String userId) {
        List<Conn> list = online.get(userId);
        return list != null && !list.isEmpty();
    }

    static Map<String, Object> event(String name, Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        m.put("ev", name);
        for (int i = 0; i < keysAndValues.length; i += 2)
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /** One client connection; its user is set by signIn. */
    public class Conn {
        final Socket socket;
        private ObjectOutputStream out;
        String userId;
        Map<String, Object> device;

        Conn(Socket socket) {
            this.socket = socket;
        }

        @SuppressWarnings("unchecked")
        void run() {
            try {
                out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                out.flush();
                ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    Map<String, Object> req = (Map<String, Object>) in.readObject();
                    Map<String, Object> reply = new HashMap<>();
                    reply.put("rid", req.get("rid"));
                    try {
                        reply.put("ok", handle((String) req.get("op"), (List<Object>) req.get("args")));
                    } catch (Exception e) {
                        reply.put("err", e.getMessage() == null ? e.toString() : e.getMessage());
                    }
                    send(reply);
                }
            } catch (Exception e) {
                close();
            }
        }

        private Object handle(String op, List<Object> args) throws Exception {
            Object[] h = handlers.get(op);
            if (h == null)
                throw new UnsupportedOperationException("unknown request " + op);
            if (userId == null && !op.equals("findLogin") && !op.equals("signUp") && !op.equals("signIn"))
                throw new Exception("NotConnected");
            try {
                synchronized (store) {
                    return ((Method) h[1]).invoke(h[0], this, args);
                }
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }

        synchronized void send(Map<String, Object> m) {
            try {
                out.writeObject(m);
                out.flush();
                out.reset();
            } catch (Exception e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
            if (userId != null) {
                List<Conn> list = online.get(userId);
                if (list != null && list.remove(this)) {
                    synchronized (store) {
                        ((Accounts) areas.get(0)).signedOut(this);
                        for (Object area : areas)
                            if (area instanceof Calls)
                                ((Calls) area).closed(this);
                    }
                }
            }
        }
    }

    static List<Conn> newConnList() {
        return new CopyOnWriteArrayList<>();
    }
}
