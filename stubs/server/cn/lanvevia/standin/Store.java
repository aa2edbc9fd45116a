package cn.lanvevia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Part of the stand-in for the app's server: the state, in memory. At start it is seeded from every
 * classpath file /standin/*.json (stubs/data/standin/, one file per area). The top-level members of
 * all files are joined into one object: arrays under the same name are concatenated, objects merged,
 * anything else: the later file (by name) wins.
 * <p>
 * Endpoint classes reach it through {@link StandInServer#store()}. Requests are handled one at a time
 * while holding the Store's lock; a test that reads or changes it should do so in
 * {@code synchronized (server.store()) {...}}.
 */
public final class Store {

    /** The app's date-time format ("yyyy-MM-dd HH:mm:ss"). */
    public static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private final JsonObject root = new JsonObject();

    Store() {
        reseed();
    }

    /** Drops all state and seeds it again from the data files. */
    void reseed() {
        root.keySet().clear();
        Map<String, JsonObject> files = new TreeMap<>();
        for (Map.Entry<String, URL> e : seedFiles().entrySet()) {
            try (InputStream in = e.getValue().openStream()) {
                files.put(e.getKey(), JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (IOException | RuntimeException ex) {
                throw new IllegalStateException("stand-in: cannot read seed file " + e.getValue() + ": " + ex, ex);
            }
        }
        for (Map.Entry<String, JsonObject> f : files.entrySet()) {
            merge(f.getValue());
            StandInServer.log("seeded " + f.getKey() + ": " + f.getValue().keySet());
        }
    }

    /** The whole state: one object with the top-level members of all seed files. */
    public JsonObject root() {
        return root;
    }

    /** The array under the name (created empty when missing). */
    public JsonArray list(String name) {
        JsonElement e = root.get(name);
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            root.add(name, e);
        }
        return e.getAsJsonArray();
    }

    /** The object under the name (created empty when missing). */
    public JsonObject object(String name) {
        JsonElement e = root.get(name);
        if (e == null || !e.isJsonObject()) {
            e = new JsonObject();
            root.add(name, e);
        }
        return e.getAsJsonObject();
    }

    /** The first object in the named list whose member field (as a string) equals value, or null. */
    public JsonObject find(String list, String field, String value) {
        if (value == null) {
            return null;
        }
        for (JsonObject o : objects(list)) {
            if (value.equals(str(o, field))) {
                return o;
            }
        }
        return null;
    }

    /** All objects in the named list whose member field (as a string) equals value. */
    public List<JsonObject> findAll(String list, String field, String value) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : objects(list)) {
            if (value != null && value.equals(str(o, field))) {
                r.add(o);
            }
        }
        return r;
    }

    /** The objects of the named list. */
    public List<JsonObject> objects(String list) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : list(list)) {
            if (e.isJsonObject()) {
                r.add(e.getAsJsonObject());
            }
        }
        return r;
    }

    /** The account (list "accounts") with this id (the app's uid), or null. */
    public JsonObject accountById(String uid) {
        return find("accounts", "id", uid);
    }

    /** The account (list "accounts") with this phone number ("mobile"), or null. */
    public JsonObject accountByPhone(String mobile) {
        return find("accounts", "mobile", mobile);
    }

    /** The account with this phone number and role ("3" = institution), or null. */
    public JsonObject accountByPhone(String mobile, String role) {
        for (JsonObject a : findAll("accounts", "mobile", mobile)) {
            if (role == null || role.equals(str(a, "role"))) {
                return a;
            }
        }
        return null;
    }

    /** A new id for the named list: one more than the largest numeric "id" in it (1 if none), as a string. */
    public String nextId(String list) {
        long max = 0;
        for (JsonObject o : objects(list)) {
            try {
                max = Math.max(max, Long.parseLong(str(o, "id")));
            } catch (NumberFormatException | NullPointerException ignored) {
                // ids that are not numbers do not count
            }
        }
        return String.valueOf(max + 1);
    }

    /** Now, in the app's format "yyyy-MM-dd HH:mm:ss". */
    public static String now() {
        return new SimpleDateFormat(DATE_TIME, Locale.CHINA).format(new Date());
    }

    /** A member as a string (null when missing or JSON null; objects/arrays as JSON text). */
    public static String str(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** MD5 hex (lower case) of the UTF-8 bytes, as the app's MD5Util sends passwords. */
    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void merge(JsonObject file) {
        for (Map.Entry<String, JsonElement> e : file.entrySet()) {
            JsonElement old = root.get(e.getKey());
            JsonElement add = e.getValue().deepCopy();
            if (old != null && old.isJsonArray() && add.isJsonArray()) {
                old.getAsJsonArray().addAll(add.getAsJsonArray());
            } else if (old != null && old.isJsonObject() && add.isJsonObject()) {
                for (Map.Entry<String, JsonElement> m : add.getAsJsonObject().entrySet()) {
                    old.getAsJsonObject().add(m.getKey(), m.getValue());
                }
            } else {
                root.add(e.getKey(), add);
            }
        }
    }

    /** name -> URL of every /standin/*.json on the classpath (directories and jars). */
    private static Map<String, URL> seedFiles() {
        Map<String, URL> r = new TreeMap<>();
        try {
            Enumeration<URL> dirs = Store.class.getClassLoader().getResources("standin");
            for (URL dir : Collections.list(dirs)) {
                if ("file".equals(dir.getProtocol())) {
                    File[] files = new File(dir.toURI()).listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.isFile() && f.getName().endsWith(".json")) {
                                r.put(f.getName(), f.toURI().toURL());
                            }
                        }
                    }
                } else if ("jar".equals(dir.getProtocol())) {
                    JarURLConnection c = (JarURLConnection) dir.openConnection();
                    c.setUseCaches(false);
                    try (JarFile jar = c.getJarFile()) {
                        for (JarEntry en : Collections.list(jar.entries())) {
                            String n = en.getName();
                            if (n.startsWith("standin/") && n.endsWith(".json") && n.indexOf('/', "standin/".length()) < 0) {
                                r.put(n.substring("standin/".length()), new URL("jar:" + c.getJarFileURL() + "!/" + n));
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("stand-in: cannot list /standin/*.json: " + e, e);
        }
        if (r.isEmpty()) {
            StandInServer.log("no seed files /standin/*.json on the classpath");
        }
        return r;
    }
}
