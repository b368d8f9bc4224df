package engine.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/** Reads files of one jar folder; with caching on, each file is read only once. */
public class ResourceLoader {
    private static boolean caching;
    private static Hashtable cache = new Hashtable();
    private String path;

    /** The flag is not used: every loader shares the one cache. */
    public ResourceLoader(String path, boolean flag) {
        this.path = path;
    }

    public static void setCaching(boolean on) {
        caching = on;
    }

    /** Reads path/name from the jar; a read error is printed and gives null. */
    public ResourceFile load(String name) {
        String key = path + "/" + name;
        ResourceFile file = (ResourceFile) cache.get(key);
        if (file != null) {
            return file;
        }
        try {
            InputStream in = getClass().getResourceAsStream(key);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            file = new ResourceFile(out.toByteArray());
        } catch (IOException e) {
            Layout.report(e);
            return null;
        }
        if (caching) {
            cache.put(key, file);
        }
        return file;
    }

    public ResourceFile[] loadAll(String[] names) {
        ResourceFile[] files = new ResourceFile[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = load(names[i]);
        }
        return files;
    }
}
