// Stand-in for the Firebase Realtime Database REST endpoint (https://<host>.firebaseio.com/<path>.json)
// that the app reaches through Volley. No request leaves the machine: an in-process https handler,
// installed once per JVM by the first Firebase.setAndroidContext, answers *.firebaseio.com from
// the same trees as the Firebase stand-in (LocalDatabase); any other https host fails as an
// unknown host would. Other protocols (http, file, jar...) keep the JDK's own handlers.
package com.firebase.client;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

final class LocalRestConnection extends HttpsURLConnection {

    private static final String TAG = "FirebaseStandIn";
    private static final String HOST_SUFFIX = ".firebaseio.com";

    /**
     * Answers {method, host, path, body} with {status, body}. The URL handler factory is
     * JVM-wide while this class is loaded once per class loader (Robolectric makes a sandbox
     * class loader per configuration), so the installed handler's class keeps, in this field, the
     * answer of the class loader that called setAndroidContext last; its trees are the ones that
     * loader's Firebase stand-in uses.
     */
    static volatile Function<String[], String[]> answer;

    /** The answer of this class loader: its own LocalDatabase. */
    private static final Function<String[], String[]> OWN_ANSWER = new Function<String[], String[]>() {
        @Override
        public String[] apply(String[] request) {
            return LocalDatabase.answerRest(request[0], request[1], request[2], request[3]);
        }
    };

    /** The connection class of the installed handler (this class, or the one of an earlier loader). */
    private static Class<?> installedClass;

    /**
     * Installs the handler the first time in the JVM, and points it at this class loader's
     * trees. When a factory is already set (by this stand-in under another class loader), the
     * installed handler is found through a connection it opens.
     */
    static void install() {
        synchronized (URL.class) {
            if (installedClass == null) {
                try {
                    URL.setURLStreamHandlerFactory(new Factory());
                    installedClass = LocalRestConnection.class;
                } catch (Error alreadySet) {
                    try {
                        URLConnection probe = new URL("https://probe" + HOST_SUFFIX + "/.json").openConnection();
                        installedClass = probe.getClass();
                    } catch (IOException e) {
                        Log.w(TAG, "cannot reach the installed https handler", e);
                        return;
                    }
                }
            }
            try {
                Field field = installedClass.getDeclaredField("answer");
                field.setAccessible(true);
                field.set(null, OWN_ANSWER);
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.w(TAG, "another https handler is installed; firebaseio.com REST calls are not answered", e);
            }
        }
    }

    /** Gives the https handler; null for every other protocol, so the JDK's handler is used. */
    private static final class Factory implements URLStreamHandlerFactory {
        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            return "https".equalsIgnoreCase(protocol) ? new Handler() : null;
        }
    }

    private static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) {
            return new LocalRestConnection(url);
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }
    }

    private final ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
    private int status = -1;
    private byte[] responseBody;

    private LocalRestConnection(URL url) {
        super(url);
    }

    private boolean knownHost() {
        String host = url.getHost().toLowerCase();
        return host.endsWith(HOST_SUFFIX) && host.length() > HOST_SUFFIX.length();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // The JDK's own check refuses PATCH; the REST API takes it.
        if (connected) {
            throw new ProtocolException("Can't reset method: already connected");
        }
        this.method = method;
    }

    @Override
    public void connect() throws IOException {
        if (!knownHost() || answer == null) {
            throw new UnknownHostException(url.getHost());
        }
        connected = true;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        connect();
        return requestBody;
    }

    /** Sends the request to the trees, once. */
    private synchronized void exchange() throws IOException {
        if (status >= 0) {
            return;
        }
        connect();
        String body = requestBody.size() == 0 ? null : new String(requestBody.toByteArray(), StandardCharsets.UTF_8);
        String[] reply = answer.apply(new String[] {method, url.getHost().toLowerCase(), url.getPath(), body});
        responseBody = reply[1].getBytes(StandardCharsets.UTF_8);
        status = Integer.parseInt(reply[0]);
    }

    @Override
    public int getResponseCode() throws IOException {
        exchange();
        return status;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        exchange();
        if (status >= 400) {
            if (status == HTTP_NOT_FOUND) {
                throw new FileNotFoundException(url.toString());
            }
            throw new IOException("Server returned HTTP response code: " + status + " for URL: " + url);
        }
        return new ByteArrayInputStream(responseBody);
    }

    @Override
    public InputStream getErrorStream() {
        return status >= 400 ? new ByteArrayInputStream(responseBody) : null;
    }

    /**
     * Before the request is answered this gives an empty map, unlike the JDK's HttpURLConnection,
     * which sends the request first to read the headers; once answered, only Content-Type and
     * Content-Length are given.
     */
    @Override
    public Map<String, List<String>> getHeaderFields() {
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (status >= 0) {
            headers.put("Content-Type", Collections.singletonList("application/json; charset=utf-8"));
            headers.put("Content-Length", Collections.singletonList(Integer.toString(responseBody.length)));
        }
        return Collections.unmodifiableMap(headers);
    }

    /**
     * Likewise -1 until the request is answered, where the JDK's connection would send it first to
     * learn the length.
     */
    @Override
    public int getContentLength() {
        return status >= 0 ? responseBody.length : -1;
    }

    /**
     * Only clears the connected flag: the cached status and body stay, so later reads give the
     * same answer without asking the trees again, whereas the JDK's connection closes its socket.
     */
    @Override
    public void disconnect() {
        connected = false;
    }

    @Override
    public boolean usingProxy() {
        return false;
    }

    // No TLS session: the request is answered in process.

    @Override
    public String getCipherSuite() {
        // Thrown even after connect, where HttpsURLConnection throws IllegalStateException only
        // while not connected.
        throw new IllegalStateException("no TLS session: answered in process");
    }

    /**
     * Always null, even before connect, where HttpsURLConnection throws IllegalStateException when
     * not connected.
     */
    @Override
    public java.security.cert.Certificate[] getLocalCertificates() {
        return null;
    }

    /**
     * Always throws SSLPeerUnverifiedException, also before connect, where HttpsURLConnection
     * would throw IllegalStateException.
     */
    @Override
    public java.security.cert.Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        throw new SSLPeerUnverifiedException("no TLS session: answered in process");
    }
}
