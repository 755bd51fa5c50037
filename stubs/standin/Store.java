// Part of the stand-in server (see Server): its whole state, a tree of plain Maps and Lists, saved to one
// file after each change.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

class Store {

    private final File file;
    final Map<String, Object> root;

    @SuppressWarnings("unchecked")
    Store(File file) {
        this.file = file;
        Map<String, Object> r;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            r = (Map<String, Object>) in.readObject();
        } catch (Exception e) {
            r = new HashMap<>();
        }
        root = r;
    }

    /** The map stored under a name, made when absent. */
    @SuppressWarnings("unchecked")
    <V> Map<String, V> map(String name) {
        return (Map<String, V>) root.computeIfAbsent(name, k -> new HashMap<String, V>());
    }

    /** A new id with a prefix, unique within this store. */
    String newId(String prefix) {
        long n = ((Number) root.getOrDefault("seq", 1000L)).longValue() + 1;
        root.put("seq", n);
        return prefix + n;
    }

    void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(root);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
