// Stand-in for the Firebase Realtime Database legacy client (com.firebase:firebase-client-android)
// and its server: the in-process database behind the stand-in. One JSON tree per URL host, kept
// in static state shared by every reference in the process, with the listeners registered on it.
// Used by Firebase/Query/DataSnapshot and by the REST answer in LocalRestConnection.
package com.firebase.client;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class LocalDatabase {

    /** Guards every tree, every listener list and the push-key state. */
    private static final Object LOCK = new Object();
    private static final Map<String, LocalDatabase> DATABASES = new HashMap<>();

    /**
     * Children in the real client's order: keys that are 32-bit integers first, by value (then
     * by length), the other keys after them by String order.
     */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = parseIndex(a, true);
            Integer ib = parseIndex(b, true);
            if (ia != null && ib != null) {
                int c = Integer.compare(ia, ib);
                return c != 0 ? c : Integer.compare(a.length(), b.length());
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    /**
     * The tree. A node is null (absent), a String, Long, Double, Boolean, or a TreeMap of
     * children that is never changed once stored (writes copy the maps along the written path).
     */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private LocalDatabase() {
    }

    // ---- URLs and paths ----

    static LocalDatabase forHost(String host) {
        synchronized (LOCK) {
            String name = host.toLowerCase();
            LocalDatabase database = DATABASES.get(name);
            if (database == null) {
                database = new LocalDatabase();
                DATABASES.put(name, database);
            }
            return database;
        }
    }

    static LocalDatabase forUrl(String url) {
        return forHost(hostOfUrl(url));
    }

    private static String hostOfUrl(String url) {
        int scheme = url == null ? -1 : url.indexOf("://");
        if (scheme <= 0) {
            throw new RuntimeException("Invalid Firebase url specified: " + url);
        }
        int start = scheme + 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        if (end == start) {
            throw new RuntimeException("Invalid Firebase url specified: " + url);
        }
        return url.substring(start, end);
    }

    static String pathOfUrl(String url) {
        int start = url.indexOf("://") + 3;
        int slash = url.indexOf('/', start);
        if (slash < 0) {
            return "";
        }
        String rest = url.substring(slash);
        int cut = rest.length();
        int query = rest.indexOf('?');
        int fragment = rest.indexOf('#');
        if (query >= 0) {
            cut = query;
        }
        if (fragment >= 0 && fragment < cut) {
            cut = fragment;
        }
        return join("", rest.substring(0, cut));
    }

    /** The parent path with a relative path added, empty segments dropped. */
    static String join(String parent, String child) {
        // Segments are taken as they are here, while the real client throws on paths that hold
        // '.', '#', '$', '[' or ']'.
        StringBuilder result = new StringBuilder(parent);
        for (String segment : child.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (result.length() > 0) {
                result.append('/');
            }
            result.append(segment);
        }
        return result.toString();
    }

    static String keyOf(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    private static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    // ---- push keys ----

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    /**
     * 8 characters of the time in milliseconds, then 12 random ones; within one millisecond the
     * random part is counted up, so keys sort in the order they were made.
     */
    static String nextPushKey() {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            if (now == lastPushTime) {
                int i = lastRandom.length - 1;
                while (i >= 0 && lastRandom[i] == 63) {
                    lastRandom[i] = 0;
                    i--;
                }
                if (i >= 0) {
                    lastRandom[i]++;
                }
            } else {
                lastPushTime = now;
                for (int i = 0; i < lastRandom.length; i++) {
                    lastRandom[i] = RANDOM.nextInt(64);
                }
            }
            char[] key = new char[20];
            long time = now;
            for (int i = 7; i >= 0; i--) {
                key[i] = PUSH_CHARS.charAt((int) (time % 64));
                time /= 64;
            }
            for (int i = 0; i < lastRandom.length; i++) {
                key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
            }
            return new String(key);
        }
    }

    // ---- values ----

    /** The node a written value makes: maps and lists become children, empty ones nothing. */
    static Object toNode(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return number((Number) value);
        }
        TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are stored without any check here, while the real client refuses to write
                // keys that hold '.', '#', '$', '[', ']' or '/'.
                putChild(children, String.valueOf(entry.getKey()), toNode(entry.getValue()));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                putChild(children, Integer.toString(i), toNode(list.get(i)));
            }
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                putChild(children, key, toNode(object.opt(key)));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                putChild(children, Integer.toString(i), toNode(array.opt(i)));
            }
        } else {
            throw new RuntimeException("Failed to parse node with class " + value.getClass());
        }
        return children.isEmpty() ? null : children;
    }

    private static void putChild(TreeMap<String, Object> children, String key, Object node) {
        if (node != null) {
            children.put(key, node);
        }
    }

    /** Whole numbers are stored as Long (as the server sends them back), others as Double. */
    private static Object number(Number n) {
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) {
            return n.longValue();
        }
        double d = n.doubleValue();
        if (d == Math.rint(d) && Math.abs(d) < 9.2e18) {
            return (long) d;
        }
        return d;
    }

    /**
     * The node as the real client's getValue gives it. Objects whose keys are all array indexes
     * (no leading zeros), with the largest below twice their count, become ArrayLists (holes are
     * null) when lists is true; all other objects are HashMaps.
     */
    static Object export(Object node, boolean lists) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> children = (Map<?, ?>) node;
        HashMap<String, Object> map = new HashMap<>();
        boolean allIndexes = true;
        int maxIndex = 0;
        for (Map.Entry<?, ?> entry : children.entrySet()) {
            String key = (String) entry.getKey();
            map.put(key, export(entry.getValue(), lists));
            Integer index = parseIndex(key, false);
            if (index == null || index < 0) {
                allIndexes = false;
            } else if (index > maxIndex) {
                maxIndex = index;
            }
        }
        if (lists && allIndexes && maxIndex < 2 * map.size()) {
            ArrayList<Object> list = new ArrayList<>(maxIndex + 1);
            for (int i = 0; i <= maxIndex; i++) {
                list.add(map.get(Integer.toString(i)));
            }
            return list;
        }
        return map;
    }

    /** The key as a 32-bit integer, or null; with leadingZeros false "0…" longer than 1 is null. */
    private static Integer parseIndex(String key, boolean leadingZeros) {
        int length = key.length();
        if (length == 0 || length > 11) {
            return null;
        }
        if (!leadingZeros && length > 1 && key.charAt(0) == '0') {
            return null;
        }
        int i = 0;
        boolean negative = false;
        if (key.charAt(0) == '-') {
            if (length == 1) {
                return null;
            }
            negative = true;
            i = 1;
        }
        long number = 0;
        for (; i < length; i++) {
            char c = key.charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
            number = number * 10 + (c - '0');
        }
        number = negative ? -number : number;
        if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
            return null;
        }
        return (int) number;
    }

    // ---- reading and writing ----

    private static Object nodeAt(Object node, String path) {
        for (String segment : segments(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    private static Object withNode(Object node, String[] segments, int index, Object value) {
        if (index == segments.length) {
            return value;
        }
        TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                children.put((String) entry.getKey(), entry.getValue());
            }
        }
        Object child = withNode(children.get(segments[index]), segments, index + 1, value);
        if (child == null) {
            children.remove(segments[index]);
        } else {
            children.put(segments[index], child);
        }
        return children.isEmpty() ? null : children;
    }

    Object read(String path) {
        synchronized (LOCK) {
            return nodeAt(root, path);
        }
    }

    /** Sets the node at path to the value (null removes it) and tells the listeners. */
    void write(String path, Object value) {
        Map<String, Object> one = new HashMap<>();
        one.put(path, value);
        write(one);
    }

    /** Sets several nodes at once (path to value), then tells the listeners once. */
    void write(Map<String, Object> values) {
        List<Runnable> events = new ArrayList<>();
        synchronized (LOCK) {
            Object oldRoot = root;
            Object newRoot = root;
            // Every write is applied here; the real server first checks the database's security
            // rules and refuses what they deny.
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                newRoot = withNode(newRoot, segments(entry.getKey()), 0, toNode(entry.getValue()));
            }
            root = newRoot;
            for (Registration registration : registrations) {
                if (!registration.once) {
                    registration.changes(nodeAt(oldRoot, registration.path),
                            nodeAt(newRoot, registration.path), events);
                }
            }
        }
        post(events);
    }

    // ---- listeners ----

    void addListener(String path, Object listener, boolean once) {
        List<Runnable> events = new ArrayList<>();
        synchronized (LOCK) {
            Registration registration = new Registration(path, listener, once);
            registrations.add(registration);
            registration.changes(null, nodeAt(root, path), events);
            if (listener instanceof ValueEventListener && events.isEmpty()) {
                // A value listener hears the current value even when the node is absent.
                registration.valueEvent(null, events);
            }
        }
        post(events);
    }

    void removeListener(String path, Object listener) {
        synchronized (LOCK) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration registration = it.next();
                if (registration.listener == listener && registration.path.equals(path)) {
                    registration.active = false;
                    it.remove();
                }
            }
        }
    }

    private static void post(List<Runnable> events) {
        if (events.isEmpty()) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        for (Runnable event : events) {
            handler.post(event);
        }
    }

    /** One listener at one path. Events check that it is still registered when they run. */
    private final class Registration {
        final String path;
        final Object listener;
        final boolean once;
        volatile boolean active = true;

        Registration(String path, Object listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }

        /** Adds the events that going from oldNode to newNode at this path raises. */
        void changes(Object oldNode, Object newNode, List<Runnable> events) {
            if (listener instanceof ValueEventListener) {
                if (!equal(oldNode, newNode)) {
                    valueEvent(newNode, events);
                }
                return;
            }
            final ChildEventListener children = (ChildEventListener) listener;
            Map<String, Object> before = childrenOf(oldNode);
            Map<String, Object> after = childrenOf(newNode);
            // Only removed, added and changed events are raised here; onChildMoved, which the real
            // client sends when a child's place in the order changes, never comes from this code.
            for (Map.Entry<String, Object> entry : before.entrySet()) {
                if (!after.containsKey(entry.getKey())) {
                    final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                    events.add(new Event() {
                        @Override
                        void deliver() {
                            children.onChildRemoved(snapshot);
                        }
                    });
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> entry : after.entrySet()) {
                final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                final String previousKey = previous;
                if (!before.containsKey(entry.getKey())) {
                    events.add(new Event() {
                        @Override
                        void deliver() {
                            children.onChildAdded(snapshot, previousKey);
                        }
                    });
                } else if (!equal(before.get(entry.getKey()), entry.getValue())) {
                    events.add(new Event() {
                        @Override
                        void deliver() {
                            children.onChildChanged(snapshot, previousKey);
                        }
                    });
                }
                previous = entry.getKey();
            }
        }

        void valueEvent(Object node, List<Runnable> events) {
            final DataSnapshot snapshot = new DataSnapshot(keyOf(path), node);
            events.add(new Event() {
                @Override
                void deliver() {
                    if (once) {
                        removeOnce();
                    }
                    ((ValueEventListener) listener).onDataChange(snapshot);
                }
            });
        }

        private void removeOnce() {
            synchronized (LOCK) {
                active = false;
                registrations.remove(this);
            }
        }

        /** Runs on the main looper, only while the registration is still there. */
        abstract class Event implements Runnable {
            @Override
            public void run() {
                if (active) {
                    deliver();
                }
            }

            abstract void deliver();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> childrenOf(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    // ---- REST ----

    /**
     * Answers a REST request on https://&lt;host&gt;/&lt;path&gt;.json from the tree of that host.
     * GET gives the node's JSON ("null" when absent), PATCH merges the object's children into
     * it. Returns the HTTP status and the JSON body.
     */
    static String[] answerRest(String method, String host, String urlPath, String body) {
        if (!urlPath.endsWith(".json")) {
            return error("404", "Not found: only .json paths are served");
        }
        String path = join("", urlPath.substring(0, urlPath.length() - ".json".length()));
        LocalDatabase database = forHost(host);
        try {
            // Query parameters such as shallow, orderBy or print, which shape the real REST
            // answer, are not read here.
            if (method.equals("GET")) {
                return new String[] {"200", toJson(export(database.read(path), true))};
            } else if (method.equals("PATCH")) {
                Object value = new JSONTokener(body == null ? "" : body).nextValue();
                if (!(value instanceof JSONObject)) {
                    return error("400", "Invalid data; couldn't parse JSON object.");
                }
                JSONObject object = (JSONObject) value;
                Map<String, Object> values = new HashMap<>();
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    values.put(join(path, key), object.opt(key));
                }
                database.write(values);
                return new String[] {"200", object.toString()};
            }
            // PUT, POST and DELETE, which the real REST API serves, are answered with 405 here.
            return error("405", "Method " + method + " is not served");
        } catch (JSONException | RuntimeException e) {
            return error("400", "Invalid data; couldn't parse JSON object, array, or value.");
        }
    }

    private static String[] error(String status, String message) {
        return new String[] {status, "{\"error\":" + JSONObject.quote(message) + "}"};
    }

    static String toJson(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        if (value instanceof Map) {
            StringBuilder json = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (json.length() > 1) {
                    json.append(',');
                }
                json.append(JSONObject.quote((String) entry.getKey())).append(':')
                        .append(toJson(entry.getValue()));
            }
            return json.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder json = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                if (json.length() > 1) {
                    json.append(',');
                }
                json.append(toJson(item));
            }
            return json.append(']').toString();
        }
        return value.toString();
    }
}
