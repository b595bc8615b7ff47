// Stands in for the report server, which is outside this project: it speaks what the SDK's
// AbstractSender sends (see that class) and records what it receives.
package reportserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Listens on 127.0.0.1, one HTTP/1.1 exchange per connection over a plain socket (the JDK's
 * HttpServer would write "Set-cookie", which the JVM's HttpURLConnection does not find as
 * "Set-Cookie"). GET .../publicKey gives its RSA public key; GET .../config gives the
 * config it ships (reportserver/config.json, with its public key and monitorSession filled in),
 * sealed with the AES key the client sent RSA-encrypted in X-Glassbox-Client-Key, or plain
 * without one. POSTs of
 * events (.../event), snapshots (.../snapshot), batches (.../batch: a sealed gzip of
 * length-prefixed records) and the snapshot records of a batch (.../records) are opened with the
 * AES key of their X-Report-Key header; each event is kept and printed as one line. Uploads are
 * answered 200, with a _cls_cfgver cookie once a config version is set.
 */
public class ReportServer {
    public static final String[] KINDS = {"userEvent", "crashReport", "custom", "configuration", "rawCapture",
            "domEvent", "deviceStats", "batchEvent", "clickMap", "thirdPartyEvent", "debug"};
    public static final Pattern SCREEN = Pattern.compile("\"screen\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /**
     * One event as received.
     */
    public static class Event {
        public final String kind;
        public final String session;
        public final int number;
        public final String screen;
        public final String json;
        /**
         * The X-Glassbox-Challenge header of the upload that carried it.
         */
        public final String challenge;
        public volatile int snapshotSize;
        /**
         * The opened snapshot (a JPEG), once it arrived.
         */
        public volatile byte[] snapshot;

        public Event(String kind, String session, int number, String json, String challenge) {
            this.kind = kind;
            this.session = session;
            this.number = number;
            Matcher screen = SCREEN.matcher(json);
            this.screen = screen.find() ? screen.group(1) : null;
            this.json = json;
            this.challenge = challenge;
        }

        @Override
        public String toString() {
            return String.format("%s session=%s screen=%s payload=%d %s", kind, session, screen,
                    json.getBytes(StandardCharsets.UTF_8).length, json);
        }
    }

    public final int requestedPort;
    public final KeyPair keys;
    public final List<Event> events = new ArrayList<>();
    public volatile String configVersion;
    public volatile boolean monitorSession = true;
    public ServerSocket socket;
    public Thread thread;
    public int boundPort;

    /**
     * @param port the port to listen on; 0 takes any free one
     */
    public ReportServer(int port) throws GeneralSecurityException {
        this.requestedPort = port;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, new SecureRandom());
        this.keys = generator.generateKeyPair();
    }

    /**
     * Started again after stop, it listens on the same port with the same key. One thread takes
     * the connections and serves them in turn.
     */
    public ReportServer start() throws IOException {
        final ServerSocket listening = new ServerSocket();
        listening.setReuseAddress(true);
        listening.bind(new InetSocketAddress("127.0.0.1", boundPort > 0 ? boundPort : requestedPort));
        boundPort = listening.getLocalPort();
        socket = listening;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        serve(listening.accept());
                    }
                } catch (IOException closed) {
                    // stopped
                }
            }
        }, "report-server-" + boundPort);
        thread.start();
        return this;
    }

    /**
     * Stops taking connections; an exchange under way is finished. It returns once the listening
     * thread has ended: until then an accept under way can still take a connection.
     */
    public void stop() {
        try {
            socket.close();
            thread.join();
        } catch (IOException e) {
            // already closed
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int port() {
        return boundPort;
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /**
     * The RSA public key in base64 (X.509), as GET .../publicKey gives it.
     */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /**
     * A copy of the events received so far, in arrival order.
     */
    public List<Event> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /**
     * From now on uploads are answered with this config version as the _cls_cfgver cookie.
     */
    public void setConfigVersion(String version) {
        this.configVersion = version;
    }

    /**
     * From now on the config served says whether sessions are to be monitored.
     */
    public void setMonitorSession(boolean monitorSession) {
        this.monitorSession = monitorSession;
    }

    /**
     * One HTTP/1.1 exchange per connection: the request with its Content-Length body, then the
     * answer and close.
     */
    public final void serve(Socket connection) {
        try {
            connection.setSoTimeout(5000);
            InputStream in = new BufferedInputStream(connection.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[headers.containsKey("Content-Length") ? Integer.parseInt(headers.get("Content-Length")) : 0];
            new DataInputStream(in).readFully(body);
            byte[] answer;
            int status = 200;
            String cookie = null;
            try {
                answer = route(request[0], URI.create(request[1]).getPath(), headers, body);
                if (answer == null) {
                    status = 404;
                    answer = new byte[0];
                } else if ("POST".equals(request[0]) && configVersion != null) {
                    cookie = "_cls_cfgver=" + configVersion + "; Path=/";
                }
            } catch (Exception e) {
                System.out.println("report server: failed " + request[1] + ": " + e);
                status = 400;
                answer = new byte[0];
            }
            OutputStream out = connection.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Length: " + answer.length
                    + "\r\nConnection: close\r\n" + (cookie != null ? "Set-Cookie: " + cookie + "\r\n" : "") + "\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(answer);
            out.flush();
        } catch (IOException e) {
            System.out.println("report server: connection failed: " + e);
        } finally {
            try {
                connection.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /**
     * The answer's body, or null for an unknown request.
     */
    public final byte[] route(String method, String path, Map<String, String> headers, byte[] body)
            throws IOException, GeneralSecurityException {
        if ("GET".equals(method) && path.endsWith("/publicKey")) {
            return ("{\"key\":\"" + publicKey() + "\"}").getBytes(StandardCharsets.UTF_8);
        } else if ("GET".equals(method) && path.endsWith("/config")) {
            return config(headers.get("X-Glassbox-Client-Key"));
        } else if (!"POST".equals(method)) {
            return null;
        }
        String session = headers.get("X-Report-Session");
        String challenge = headers.get("X-Glassbox-Challenge");
        String storageKey = headers.get("X-Report-Key");
        int number = Integer.parseInt(headers.get("X-Report-Event-Number"));
        if (path.endsWith("/event")) {
            String json = new String(open(storageKey, body), StandardCharsets.UTF_8);
            record(new Event(KINDS[Integer.parseInt(headers.get("X-Report-Kind"))], session, number, json, challenge));
        } else if (path.endsWith("/snapshot")) {
            snapshot(session, number, open(storageKey, body));
        } else if (path.endsWith("/batch")) {
            readBatch(new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(open(storageKey, body)))),
                    session, challenge);
        } else if (path.endsWith("/records")) {
            readSnapshots(new DataInputStream(new ByteArrayInputStream(body)), session, storageKey);
        } else {
            return null;
        }
        return new byte[0];
    }

    public final byte[] config(String clientKey) throws IOException, GeneralSecurityException {
        InputStream in = ReportServer.class.getResourceAsStream("/reportserver/config.json");
        String config = new String(readAll(in), StandardCharsets.UTF_8).replace("${publicKey}", publicKey())
                .replace("\"monitorSession\": true", "\"monitorSession\": " + monitorSession);
        if (clientKey == null) {
            return config.getBytes(StandardCharsets.UTF_8);
        }
        return Base64.getEncoder().encode(seal(unwrap(clientKey), config.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Records: int event number, int kind, int length + JSON of its keys, int length + the event
     * JSON; ints are big-endian.
     */
    public final void readBatch(DataInputStream in, String session, String challenge) throws IOException {
        while (true) {
            int number;
            try {
                number = in.readInt();
            } catch (EOFException end) {
                return;
            }
            int kind = in.readInt();
            readChunk(in);
            String json = new String(readChunk(in), StandardCharsets.UTF_8);
            record(new Event(KINDS[kind], session, number, json, challenge));
        }
    }

    /**
     * Records: int event number, int kind, int length + {"uuid":...}, int length + the sealed
     * snapshot.
     */
    public final void readSnapshots(DataInputStream in, String session, String storageKey)
            throws IOException, GeneralSecurityException {
        while (in.available() > 0) {
            int number = in.readInt();
            in.readInt();
            readChunk(in);
            // the event record of a batch snapshot takes the number after it
            snapshot(session, number + 1, open(storageKey, readChunk(in)));
        }
    }

    public final byte[] readChunk(DataInputStream in) throws IOException {
        byte[] chunk = new byte[in.readInt()];
        in.readFully(chunk);
        return chunk;
    }

    public final void record(Event event) {
        synchronized (events) {
            events.add(event);
        }
        System.out.println(event);
    }

    public final void snapshot(String session, int number, byte[] snapshot) {
        int size = snapshot.length;
        synchronized (events) {
            for (Event event : events) {
                if (event.session != null && event.session.equals(session) && event.number == number) {
                    event.snapshotSize = size;
                    event.snapshot = snapshot;
                }
            }
        }
        System.out.println(String.format("snapshot session=%s event=%d size=%d", session, number, size));
    }

    /**
     * Opens a payload sealed with the AES key that the storage key carries RSA-encrypted.
     */
    public final byte[] open(String storageKey, byte[] sealed) throws GeneralSecurityException {
        byte[] key = unwrap(storageKey);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
        return cipher.doFinal(sealed, 12, sealed.length - 12);
    }

    /**
     * AES/GCM under a fresh 12-byte iv, written as iv followed by ciphertext and tag.
     */
    public static byte[] seal(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(data);
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return out;
    }

    /**
     * An AES key that a client sent encrypted with this server's public key, in base64.
     */
    public final byte[] unwrap(String wrapped) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return cipher.doFinal(Base64.getMimeDecoder().decode(wrapped));
    }

    public static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Runs until stopped: java reportserver.ReportServer [port] (default 8080).
     */
    public static void main(String[] args) throws Exception {
        ReportServer server = new ReportServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("report server listening at " + server.url());
    }
}
