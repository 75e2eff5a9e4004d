/*
 * A stand-in for the app's cloud server: the "/v2" API that NewInfraLorladorApi, VolleyRequestManager
 * and AnalyticsManager talk to. No such server can be had here, so this small replacement, on the
 * JDK's own HTTP server and nothing else, does the real work: it keeps accounts, tokens, the folder
 * tree, file bytes, upload sessions, share links and a change log in the data folder it is given,
 * and computes every answer from the request and that state. It listens on 127.0.0.1 only.
 *
 * Run:   java stubs/server/standin/CloudServer.java <port> <dataDir> [appId] [appSecret] [messages.json]
 * Tests: CloudServer s = CloudServer.start(0, dir, appId, appSecret, messagesFile); ... s.port(); s.stop();
 *
 * Signed requests (password grant, sign-up) carry "Authorization: BCS <appId>:<signature>", where the
 * signature is the lower-case hex HMAC-SHA1, keyed with the app secret, of
 * "POST&<path>&<form body>&Content-Type:<urlenc(Content-Type)>&Date:<urlenc(Date)>".
 * In-app messages are read from the messages file (a JSON array of message objects) on every request,
 * so tests may rewrite it at any time. Analytics events are appended to <dataDir>/analytics.jsonl.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Every request handler below works on one nested map tree, state, and that tree is touched only
 * while the server's monitor is held. A handler that changes it sets dirty, and the request's lock
 * holder writes state.json before letting go. File bytes are not kept in state: finished files sit
 * in blobs/<item id> and unfinished uploads in uploads/<upload id>. Ids, tokens and codes come
 * from one SecureRandom.
 */
public final class CloudServer {

    /**
     * Storage limit in bytes, 10 × 1024³ = 10,737,418,240. checkQuota holds each new upload
     * against it, and it is reported in response headers and in the profile, where otl turns true
     * once usage goes past it.
     */
    static final long QUOTA = 10L * 1024 * 1024 * 1024;
    /**
     * Seven days in milliseconds, 604,800,000. session() drops an older upload session, with its
     * part file, the next time that session is looked up.
     */
    static final long UPLOAD_TTL_MS = 7L * 24 * 3600 * 1000;
    /**
     * Ten minutes in milliseconds, 600,000. This is how long an authorization code from
     * authorizePost can be traded for a token. token() removes the code on first use whether or
     * not it was still valid.
     */
    static final long CODE_TTL_MS = 10L * 60 * 1000;
    /**
     * Number of photos the photo listing returns when the request gives no limit.
     */
    static final int PHOTO_PAGE = 500;
    static final String JSON = "application/json; charset=utf-8";

    /**
     * Security questions are named by their 1-based position, so key 1 is the first entry.
     * question() accepts only keys 1 to QUESTIONS.length, and GET challenge/questions lists them
     * with those keys.
     */
    static final String[] QUESTIONS = {"What was the name of your first pet?", "In which city were you born?",
            "What is your mother's maiden name?", "What was the name of your first school?",
            "What was the make of your first car?", "What is your favourite book?"};

    /**
     * Maps each numeric error code to its message. err() reads the message from here, and GET
     * /v2/errors answers with it. The map keeps insertion order.
     */
    static final Map<Integer, String> ERRORS = new LinkedHashMap<>();
    static {
        // Code and message alternate in this flat array: even positions hold codes as text and odd
        // positions hold their messages.
        String[] e = {
                "1001", "A required parameter is missing or invalid.", "1002", "Authentication required.",
                "1003", "Invalid username or password.", "1004", "Invalid request signature.",
                "1005", "Unknown application.", "1006", "An account with this user name or e-mail already exists.",
                "1007", "Invalid or expired authorization code.", "1008", "Unsupported grant type.",
                "2002", "The folder no longer exists.", "2003", "Item not found.",
                "2004", "An item with this name already exists in the destination.", "2005", "The item is not a folder.",
                "2006", "The upload offset does not match the stored data.", "2007", "Upload not found or expired.",
                "2008", "The item has changed since the given version.", "2009", "A folder cannot be moved into itself.",
                "2010", "The root folder cannot be changed.", "2011", "The folder is not empty.",
                "2012", "No thumbnail is available for this item.", "2013", "This item cannot be transcoded.",
                "2014", "The item is not a file.", "2015", "The upload is larger than announced.",
                "2016", "Another transfer for this upload is in progress.", "3001", "Storage quota exceeded.",
                "4004", "Unknown endpoint.", "4016", "Requested range not satisfiable.",
                "5000", "Internal server error.", "9009", "Entry point not found.",
                "9010", "Entry point already exists."};
        // Steps two entries at a time, pairing "1001" with the text that follows it.
        // Integer.valueOf turns the key into the number that err() looks up.
        for (int i = 0; i < e.length; i += 2) ERRORS.put(Integer.valueOf(e[i]), e[i + 1]);
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final File dataDir, blobs, parts, stateFile, messagesFile;
    private final String appId, appSecret;
    private final SecureRandom random = new SecureRandom();
    /**
     * The six top-level maps (users, items, tokens, codes, uploads, shares), each keyed by id or
     * name. The constructor loads them from state.json and save() writes them back whole.
     */
    private final Map<String, Object> state;
    /**
     * Ids of uploads whose PATCH body is being streamed right now. It is read and changed only
     * under this monitor, so a second PATCH on the same upload is refused with 2016 and does not
     * interleave its bytes.
     */
    private final Set<String> busyUploads = new HashSet<>();
    /**
     * Set by any change to state and cleared by save(). This lets a request that changed nothing
     * skip the write of state.json.
     */
    private boolean dirty;

    private CloudServer(int port, File dataDir, String appId, String appSecret, File messagesJson) throws IOException {
        this.dataDir = dataDir;
        this.blobs = new File(dataDir, "blobs");
        this.parts = new File(dataDir, "uploads");
        this.stateFile = new File(dataDir, "state.json");
        this.messagesFile = messagesJson;
        this.appId = appId;
        this.appSecret = appSecret;
        // && binds tighter than ||, so this fails when either folder is missing and cannot be
        // made. It runs before any state is read, so a data folder that cannot be written stops
        // start-up at once.
        if (!blobs.isDirectory() && !blobs.mkdirs() || !parts.isDirectory() && !parts.mkdirs()) {
            throw new IOException("cannot create " + dataDir);
        }
        // Starts with an empty tree when there is no state.json. A state file lacking any of the
        // six maps gets an empty one, so the accessors below never see null.
        state = stateFile.isFile() ? map(new JsonIn(read(stateFile)).value()) : new LinkedHashMap<String, Object>();
        for (String k : new String[] {"users", "items", "tokens", "codes", "uploads", "shares"}) {
            if (!state.containsKey(k)) state.put(k, new LinkedHashMap<String, Object>());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        // Each exchange runs on a pooled thread, so a long upload stream in patch() does not hold
        // up other requests. The threads are daemons, so they never keep the JVM alive by
        // themselves.
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-standin");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        // A single context for every path: the server does its own routing in route() and patch().
        http.createContext("/", this::handle);
        http.start();
    }

    public static CloudServer start(int port, File dataDir, String appId, String appSecret, File messagesJson)
            throws IOException {
        return new CloudServer(port, dataDir, appId, appSecret, messagesJson);
    }

    public int port() { return http.getAddress().getPort(); }

    /**
     * Stops accepting and closing exchanges at once (delay 0), interrupts running handlers, and
     * waits up to five seconds for them. An interrupt during the wait is put back on the calling
     * thread.
     */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Needs at least a port and a data folder; otherwise it exits with status 2. Missing app id,
     * secret or messages path fall back to the values below, and no messages file means GET
     * message/active answers an empty list.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: CloudServer <port> <dataDir> [appId] [appSecret] [messages.json]");
            System.exit(2);
        }
        // Headless mode lets ImageIO and Graphics2D build thumbnails on a machine with no display.
        System.setProperty("java.awt.headless", "true");
        CloudServer s = start(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 2 ? args[2] : "lorlador-android", args.length > 3 ? args[3] : "lorlador-standin-secret",
                args.length > 4 ? new File(args[4]) : null);
        // The hook runs stop() when the JVM exits, for example on Ctrl-C, so the listening socket
        // is closed.
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("cloud stand-in listening on http://127.0.0.1:" + s.port());
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP plumbing

    static final class Err extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * status is the HTTP status and code the application error code from ERRORS. data, if set,
         * is added under error.data, and headers are copied onto the error response, as 416 does
         * with Content-Range.
         */
        final int status, code;
        Object data;
        final Map<String, String> headers = new LinkedHashMap<>();

        Err(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * Builds an Err whose message is the ERRORS text for code. An unknown code gives a null
     * message, so every code passed here is expected to be listed.
     */
    static Err err(int status, int code) { return new Err(status, code, ERRORS.get(code)); }

    /**
     * Holds one parsed request: decoded path segments, the query (first value per key), the raw
     * body, and, after auth(), the caller's user record and token.
     */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final List<String> seg = new ArrayList<>();
        final Map<String, String> q = new LinkedHashMap<>();
        byte[] body = new byte[0];
        Map<String, Object> user;
        String token;

        Req(HttpExchange ex) {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            // Splits the raw path before decoding, so an encoded "/" inside an id stays in one
            // segment. A literal "+" is first turned into %2B, because URLDecoder would read "+"
            // as a space: the segment "a+b" comes out as "a+b", not "a b".
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) seg.add(lenient(s.replace("+", "%2B")));
            }
            String raw = ex.getRequestURI().getRawQuery();
            // For a query such as "x=1&x=2&flag", the first x wins and flag maps to "". Empty
            // pieces, as in "a=1&&b=2", are skipped.
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                int e = kv.indexOf('=');
                String k = lenient(e < 0 ? kv : kv.substring(0, e));
                if (!kv.isEmpty() && !q.containsKey(k)) q.put(k, e < 0 ? "" : lenient(kv.substring(e + 1)));
            }
        }

        /**
         * Unlike dec(), a malformed escape such as "%zz" is kept as written instead of failing the
         * request. This suits paths and queries, where a wrong escape should only mean "not
         * found".
         */
        static String lenient(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (IOException | IllegalArgumentException e) {
                return s;
            }
        }

        String h(String name) { return ex.getRequestHeaders().getFirst(name); }

        /**
         * Base URL for links handed back to the client (share URLs, the account page, upload
         * Locations, stream URLs). It is built from the Host header so links use the address the
         * client itself used; the local port serves when there is no Host header.
         */
        String host() {
            return "http://" + (h("Host") != null ? h("Host") : "127.0.0.1:" + ex.getLocalAddress().getPort());
        }

        Map<String, List<String>> form() { return CloudServer.form(new String(body, StandardCharsets.UTF_8)); }
    }

    /**
     * Either body (bytes) or file with off and len is sent. File responses stream only len bytes
     * starting at off, which is how Range answers are served without loading the file.
     */
    static final class Resp {
        final int status;
        String type = JSON;
        byte[] body;
        File file;
        long off, len;
        final Map<String, String> headers = new LinkedHashMap<>();

        /**
         * A null json leaves body null, and callers then set body and type themselves for HTML or
         * image responses.
         */
        Resp(int status, Object json) {
            this.status = status;
            this.body = json == null ? null : toJson(json).getBytes(StandardCharsets.UTF_8);
        }

        Resp header(String k, Object v) {
            headers.put(k, String.valueOf(v));
            return this;
        }
    }

    /**
     * Wraps a result as {"result": ...}, the shape most endpoints answer with.
     */
    static Resp ok(Object result) { return new Resp(200, obj("result", result)); }

    /**
     * PATCH goes to patch() without the lock: it streams its own body and takes the lock only
     * around its state checks. Every other method has its body read in full before the lock is
     * taken, so a slow client never holds the lock while sending.
     */
    private void handle(HttpExchange ex) {
        Req r = new Req(ex);
        Resp p;
        try {
            if (r.method.equals("PATCH")) {
                p = patch(r);
            } else {
                if (!r.method.equals("GET") && !r.method.equals("HEAD")) r.body = readAll(ex.getRequestBody(), -1);
                synchronized (this) {
                    try {
                        p = route(r);
                    } finally {
                        // Runs even when route throws, so changes made before the error, such as a
                        // consumed authorization code, are still written.
                        if (dirty) save();
                    }
                }
            }
        } catch (Err e) {
            // An Err keeps its own status and code. Any other exception becomes 500 with code
            // 5000, and its text goes into the message.
            p = error(e);
        } catch (Exception e) {
            e.printStackTrace();
            p = error(new Err(500, 5000, "Internal server error: " + e));
        }
        try {
            send(r, p);
        } catch (IOException ignored) {
            // the client went away
        } finally {
            // Closing the exchange is needed in every case to free the connection, including when
            // send fails part way.
            ex.close();
        }
    }

    /**
     * The error body carries code and message twice, once under error and once at the top level.
     * Optional data and headers from the Err are added.
     */
    private static Resp error(Err e) {
        Map<String, Object> inner = obj("code", e.code, "message", e.getMessage());
        if (e.data != null) inner.put("data", e.data);
        // The password grant reads error_code/message at the top level; everything else reads error.*.
        Resp p = new Resp(e.status, obj("error", inner, "error_code", e.code, "message", e.getMessage()));
        p.headers.putAll(e.headers);
        // A 401 also gets a Bearer challenge header, as HTTP requires for that status.
        if (e.status == 401) p.header("WWW-Authenticate", "Bearer realm=\"standin\"");
        return p;
    }

    private void send(Req r, Resp p) throws IOException {
        Headers h = r.ex.getResponseHeaders();
        for (Map.Entry<String, String> e : p.headers.entrySet()) h.set(e.getKey(), e.getValue());
        // r.user is set only by auth(), so only authenticated requests report storage. usage()
        // walks the shared items map, hence the lock.
        if (r.user != null) {
            synchronized (this) {
                h.set("X-BCS-Account-Storage-Limit", String.valueOf(QUOTA));
                h.set("X-BCS-Account-Storage-Usage", String.valueOf(usage(r.user)));
            }
        }
        if (p.body != null || p.file != null) h.set("Content-Type", p.type);
        boolean head = r.method.equals("HEAD");
        if (p.file != null) {
            // In the JDK server a length of -1 means no body, while 0 would mean chunked encoding.
            // A HEAD request or an empty slice therefore sends -1 and returns without opening the
            // body stream.
            r.ex.sendResponseHeaders(p.status, head || p.len == 0 ? -1 : p.len);
            if (head || p.len == 0) return;
            try (RandomAccessFile f = new RandomAccessFile(p.file, "r"); OutputStream out = r.ex.getResponseBody()) {
                f.seek(p.off);
                byte[] buf = new byte[65536];
                // Copies the slice in 64 KiB steps from off. It stops early if the file turns out
                // shorter than len, in which case the client gets fewer bytes than the
                // Content-Length promised.
                for (long left = p.len; left > 0; ) {
                    int n = f.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
        } else if (head || p.body == null || p.body.length == 0 || p.status == 204) {
            r.ex.sendResponseHeaders(p.status, -1);
        } else {
            r.ex.sendResponseHeaders(p.status, p.body.length);
            try (OutputStream out = r.ex.getResponseBody()) {
                out.write(p.body);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Routing

    private Resp route(Req r) throws IOException {
        // Dispatches on a "METHOD path" string. Analytics and share links live outside /v2 and
        // need no token. Next come the public /v2 endpoints (OAuth, sign-up, questions, account
        // page, error texts), and everything after auth() needs a token. For GET /v2/folders/abc,
        // a is [folders, abc] and fs() gets [abc].
        List<String> s = r.seg;
        String m = r.method;
        String at = m + " " + String.join("/", s);
        if (at.equals("POST analytics/event")) return analytics(r);
        if (m.equals("GET") && s.size() >= 2 && s.get(0).equals("share")) {
            return sharedFile(r, s.get(1), s.size() > 2 ? s.get(2) : null);
        }
        // Any other path outside /v2, or /v2 alone, is answered 404 with code 4004.
        if (s.size() < 2 || !s.get(0).equals("v2")) throw unknown(r);
        List<String> a = s.subList(1, s.size());
        at = m + " " + String.join("/", a);
        if (at.equals("GET oauth2/authorize")) return authorizePage(r);
        if (at.equals("POST oauth2/authorize")) return authorizePost(r);
        if (at.equals("POST oauth2/token")) return token(r);
        if (at.equals("POST user/create")) return signUp(r);
        if (at.equals("GET challenge/questions")) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < QUESTIONS.length; i++) l.add(obj("key", i + 1, "value", QUESTIONS[i]));
            return ok(l);
        }
        if (at.equals("GET account/manage")) {
            Resp p = new Resp(200, null);
            p.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Your account</title></head>"
                    + "<body><h1>Your account</h1><p>Plan: Standard</p></body></html>").getBytes(StandardCharsets.UTF_8);
            p.type = "text/html; charset=utf-8";
            return p;
        }
        // Only codes of 1 to 9 digits are looked up, which keeps Integer.valueOf from overflowing.
        // code=2003 gives "Item not found." and code=77 gives "Error 77."; a missing code is 400
        // 1001.
        if (at.equals("GET errors")) {
            String code = r.q.get("code");
            if (blank(code)) throw err(400, 1001);
            String text = code.matches("\\d{1,9}") ? ERRORS.get(Integer.valueOf(code)) : null;
            return ok(Collections.singletonList(obj("error_code", code,
                    "error_message", text != null ? text : "Error " + code + ".")));
        }
        // From here on every endpoint needs a valid token; without one, auth throws 401 1002.
        Map<String, Object> u = auth(r);
        String top = a.get(0);
        if (at.equals("GET user/profile")) {
            // With both analytics=1 and fast=1, only the three analytics ids are returned and the
            // full profile is not built.
            boolean fast = "1".equals(r.q.get("analytics")) && "1".equals(r.q.get("fast"));
            return ok(fast ? obj("analytics", analyticsIds(u)) : profile(u, r.host()));
        }
        if (at.equals("DELETE user/sessions/current")) {
            // Signs out only the token this request used; the user's other tokens stay valid.
            tokens().remove(r.token);
            dirty = true;
            return ok(obj("success", true));
        }
        if (at.equals("GET account/profile")) {
            return ok(obj("id", u.get("account_id"), "email", u.get("email"),
                    "storage", obj("usage", usage(u), "limit", QUOTA)));
        }
        // Folders and files share one handler. The flag decides whether a GET lists a folder or
        // downloads a file.
        if (top.equals("folders") || top.equals("files")) return fs(r, u, top.equals("folders"), a.subList(1, a.size()));
        if (top.equals("metafolders")) return photos(r, u, a.subList(1, a.size()));
        if (top.equals("resumable")) return resumable(r, u, false, a.subList(1, a.size()));
        // For data/entry/resumable/<rest>, the three leading segments are dropped and the entry
        // flag makes start() expect an entry-point path.
        if (at.startsWith(m + " data/entry/resumable/")) return resumable(r, u, true, a.subList(3, a.size()));
        // For filesystem/entrypoints/<rest>, the two leading segments are dropped; <rest> may be
        // empty.
        if (at.startsWith(m + " filesystem/entrypoints")) return entryPoints(r, u, a.subList(2, a.size()));
        if (at.equals("POST shares")) return share(r, u);
        if (at.equals("GET metahistory")) return history(r, u);
        if (at.equals("GET message/active")) {
            if (messagesFile == null || !messagesFile.isFile()) return ok(new ArrayList<>());
            // Read on every request. A file that is not a JSON array answers 500, and a JSON
            // syntax error surfaces as a 500 from handle().
            Object msgs = new JsonIn(read(messagesFile)).value();
            if (!(msgs instanceof List)) throw new Err(500, 5000, "The messages file is not a JSON array.");
            return ok(msgs);
        }
        throw unknown(r);
    }

    private static Err unknown(Req r) {
        return new Err(404, 4004, "Unknown endpoint: " + r.method + " " + r.ex.getRequestURI().getRawPath());
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts and tokens

    private Map<String, Object> auth(Req r) {
        // The token comes from the access_token query parameter, unless an Authorization header
        // with some other scheme than BCS is present. "Bearer abc" then gives "abc", and the
        // header wins. A token whose user no longer exists is refused like an unknown token.
        String t = r.q.get("access_token");
        String a = r.h("Authorization");
        if (a != null && a.indexOf(' ') > 0 && !a.startsWith("BCS ")) t = a.substring(a.indexOf(' ') + 1).trim();
        Map<String, Object> tok = t == null ? null : map(tokens().get(t));
        Map<String, Object> u = tok == null ? null : map(users().get(str(tok, "user")));
        if (u == null) throw err(401, 1002);
        // send() and transcode() read these fields after routing, so auth() must run before them.
        r.token = t;
        r.user = u;
        return u;
    }

    /**
     * Expects "BCS <appId>:<hex>". The split is at the last colon, so the app id may itself
     * contain colons. Content-Type and Date must be present because they are signed. Any shape
     * problem or a wrong signature gives 403 1004, while a wrong app id gives 403 1005.
     */
    private void checkSignature(Req r) {
        String a = r.h("Authorization");
        String ct = r.h("Content-Type");
        String date = r.h("Date");
        if (a == null || !a.startsWith("BCS ") || ct == null || date == null || a.lastIndexOf(':') < 4) {
            throw err(403, 1004);
        }
        String v = a.substring(4).trim();
        int c = v.lastIndexOf(':');
        if (!v.substring(0, c).equals(appId)) throw err(403, 1005);
        // Signs the raw path and the body as received, so r.body must already be filled; handle()
        // reads it before routing. With Content-Type "application/x-www-form-urlencoded", the
        // value part reads "application%2Fx-www-form-urlencoded".
        String toSign = "POST&" + r.ex.getRequestURI().getRawPath() + "&" + new String(r.body, StandardCharsets.UTF_8)
                + "&" + enc("Content-Type") + ":" + enc(ct) + "&Date:" + enc(date);
        byte[] want = hex(hmacSha1(appSecret, toSign)).getBytes(StandardCharsets.UTF_8);
        // The sent signature is lower-cased first, so upper-case hex is accepted too.
        byte[] got = v.substring(c + 1).toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(want, got)) throw err(403, 1004);
    }

    /**
     * Users are stored under their trimmed, lower-cased name. When that misses, the e-mail
     * addresses are scanned case-insensitively, so sign-in works with either.
     */
    private Map<String, Object> findUser(String name) {
        if (name == null) return null;
        String n = name.trim().toLowerCase(Locale.ROOT);
        if (users().containsKey(n)) return map(users().get(n));
        for (Object o : users().values()) {
            if (n.equalsIgnoreCase(str(map(o), "email"))) return map(o);
        }
        return null;
    }

    /**
     * Gives null for an unknown user, a null password or a wrong password; callers turn null into
     * 1003.
     */
    private Map<String, Object> login(String name, String password) {
        Map<String, Object> u = findUser(name);
        return u != null && password != null && checkSecret(str(u, "password"), password) ? u : null;
    }

    private String issueToken(Map<String, Object> u, String device) {
        // Two random ids joined, 64 hex characters. The token record maps the token to the user
        // name, and auth() follows that link.
        String t = newId() + newId();
        tokens().put(t, obj("user", u.get("username"), "device", device, "created", now()));
        dirty = true;
        return t;
    }

    /**
     * The password grant must be signed. The authorization_code grant instead needs the app secret
     * as client_secret, a code younger than CODE_TTL_MS, and the same redirect_uri the code was
     * issued for. The answer is not wrapped in result.
     */
    private Resp token(Req r) {
        Map<String, List<String>> f = r.form();
        String grant = first(f, "grant_type");
        Map<String, Object> u;
        if ("password".equals(grant)) {
            checkSignature(r);
            u = login(first(f, "username"), first(f, "password"));
            if (u == null) throw err(400, 1003);
        } else if ("authorization_code".equals(grant)) {
            if (!appSecret.equals(first(f, "client_secret"))) throw err(400, 1005);
            // The code is removed before it is checked, so any attempt, even a failed one, uses it
            // up. A missing code becomes the key "null", which matches nothing.
            Map<String, Object> c = map(codes().remove(String.valueOf(first(f, "code"))));
            dirty = true;
            if (c == null || now() - num(c, "created") > CODE_TTL_MS || !str(c, "redirect_uri").equals(first(f, "redirect_uri"))) {
                throw err(400, 1007);
            }
            u = map(users().get(str(c, "user")));
        } else {
            throw err(400, 1008);
        }
        return new Resp(200, obj("access_token", issueToken(u, first(f, "device_name")), "token_type", "bearer"));
    }

    /**
     * Answers GET oauth2/authorize with a sign-in form. It needs this server's app id,
     * response_type=code and a redirect URI. Both hidden values are HTML-escaped and posted back
     * to authorizePost.
     */
    private Resp authorizePage(Req r) {
        String client = r.q.get("client_id");
        String redirect = r.q.get("redirect_uri");
        if (!appId.equals(client)) throw err(400, 1005);
        if (!"code".equals(r.q.get("response_type")) || blank(redirect)) throw err(400, 1001);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Sign in</title></head><body>"
                + "<h1>Sign in</h1><form method=\"post\" action=\"/v2/oauth2/authorize\">"
                + "<input type=\"hidden\" name=\"client_id\" value=\"" + html(client) + "\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + html(redirect) + "\">"
                + "<p><label>E-mail <input type=\"text\" name=\"username\" id=\"username\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\" id=\"password\"></label></p>"
                + "<p><button type=\"submit\" id=\"submit\">Sign in</button></p></form>"
                + "<p><a href=\"/v2/oauth2/native-signup\">Create an account</a></p></body></html>";
        Resp p = new Resp(200, null);
        p.body = html.getBytes(StandardCharsets.UTF_8);
        p.type = "text/html; charset=utf-8";
        return p;
    }

    private Resp authorizePost(Req r) {
        Map<String, List<String>> f = r.form();
        String redirect = first(f, "redirect_uri");
        if (!appId.equals(first(f, "client_id"))) throw err(400, 1005);
        if (blank(redirect)) throw err(400, 1001);
        String sep = redirect.contains("?") ? "&" : "?";
        Map<String, Object> u = login(first(f, "username"), first(f, "password"));
        // The web login reads a failure as ?error_code=<n> and asks /v2/errors for its text.
        if (u == null) return new Resp(302, null).header("Location", redirect + sep + "error_code=1003");
        String code = newId();
        codes().put(code, obj("user", u.get("username"), "redirect_uri", redirect, "created", now()));
        dirty = true;
        return new Resp(302, null).header("Location", redirect + sep + "code=" + code);
    }

    /**
     * Needs a valid signature, a name, a password, an e-mail containing "@", and two different
     * known questions with non-blank answers. A name or e-mail already in use under either field
     * gives 409 1006. The root folder is stored first, and the user record points at it through
     * "root".
     */
    private Resp signUp(Req r) {
        checkSignature(r);
        Map<String, List<String>> f = r.form();
        String username = first(f, "username"), password = first(f, "password"), email = first(f, "email");
        String a1 = first(f, "challenge_ans1"), a2 = first(f, "challenge_ans2");
        int q1 = question(first(f, "challenge_que1")), q2 = question(first(f, "challenge_que2"));
        if (blank(username) || blank(password) || blank(email) || !email.contains("@") || q1 < 0 || q2 < 0
                || q1 == q2 || blank(a1) || blank(a2)) {
            throw err(400, 1001);
        }
        if (findUser(username) != null || findUser(email) != null) throw err(409, 1006);
        // The storage key is the trimmed, lower-cased name, which is the form findUser looks up
        // first.
        String name = username.trim().toLowerCase(Locale.ROOT);
        String rootId = newId();
        items().put(rootId, obj("id", rootId, "owner", name, "parent", "", "type", "root", "name", "", "size", 0L,
                "version", 0L, "created", secs(), "meta_mod", secs(), "content_mod", secs()));
        // The password and both answers are kept only as salted PBKDF2 values from secret().
        // Answers are trimmed and lower-cased before hashing. seq starts at 0 and drives item
        // versions and the change log.
        Map<String, Object> u = obj("username", name, "email", email.trim(),
                "first_name", nz(first(f, "first_name")), "last_name", nz(first(f, "last_name")),
                "phone", nz(first(f, "phone_number")), "device", nz(first(f, "device_name")),
                "coupon", nz(first(f, "coupon")), "user_id", newId(), "account_id", newId(),
                "created_at", secs(), "plan", "Standard", "password", secret(password),
                "challenges", Arrays.asList(obj("key", q1, "answer", secret(norm(a1))),
                        obj("key", q2, "answer", secret(norm(a2)))),
                "root", rootId, "seq", 0L, "entrypoints", new LinkedHashMap<String, Object>(),
                "history", new ArrayList<Object>());
        users().put(name, u);
        dirty = true;
        Map<String, Object> result = profile(u, r.host());
        if ("true".equals(first(f, "authorize"))) {
            // Only these two keys: the sign-up parser has no skip for others.
            result.put("authorization", obj("access_token", issueToken(u, first(f, "device_name")), "token_type", "bearer"));
        }
        return ok(result);
    }

    /**
     * "3" gives 3, while "0", "7", "abc" or null give -1. The limit of three digits keeps parseInt
     * from overflowing.
     */
    private static int question(String key) {
        return key != null && key.matches("\\d{1,3}") && Integer.parseInt(key) >= 1
                && Integer.parseInt(key) <= QUESTIONS.length ? Integer.parseInt(key) : -1;
    }

    private Map<String, Object> profile(Map<String, Object> u, String host) {
        // usage is computed once and reused for both the number and the otl flag, which is true
        // only when usage exceeds QUOTA.
        long usage = usage(u);
        // The plan's call to action: the app shows cta_text on its account button (settings, upgrade
        // dialogs) and opens cta_value, the account page below, in its web view.
        // first_name must come before last_name: the parsers store the name when last_name arrives.
        return obj("username", u.get("username"), "first_name", u.get("first_name"), "last_name", u.get("last_name"),
                "email", u.get("email"), "created_at", u.get("created_at"),
                "account_plan", obj("display_name", u.get("plan"), "cta_text", "Manage account",
                        "cta_value", host + "/v2/account/manage", "grace_period", null),
                "user_state", obj("display_name", "active"),
                "storage", obj("usage", usage, "limit", QUOTA, "otl", usage > QUOTA),
                "analytics", analyticsIds(u));
    }

    private Map<String, Object> analyticsIds(Map<String, Object> u) {
        return obj("partner_id", appId, "user_id", u.get("user_id"), "account_id", u.get("account_id"));
    }

    /**
     * Sums the sizes of this user's files; folders and the root add nothing. It walks every item
     * of every user on each call.
     */
    private long usage(Map<String, Object> u) {
        long sum = 0;
        for (Object o : items().values()) {
            if (u.get("username").equals(map(o).get("owner")) && "file".equals(map(o).get("type"))) sum += num(map(o), "size");
        }
        return sum;
    }

    // ---------------------------------------------------------------------------------------------
    // Folder tree

    private Map<String, Object> item(Map<String, Object> u, String id) {
        // An item that belongs to another user gives the same 404 2003 as an item that does not
        // exist.
        Map<String, Object> it = map(items().get(id));
        if (it == null || !u.get("username").equals(it.get("owner"))) throw err(404, 2003);
        return it;
    }

    /** Resolves an id path ("", "/a/b", "//a/b", "a/b") by its last segment; empty means the root. */
    private Map<String, Object> resolve(Map<String, Object> u, Collection<String> path) {
        // Only the last non-empty segment counts, and segments before it are not checked against
        // the tree. "/a/b" resolves item b; "" or "/" resolves the user's root.
        String last = null;
        for (String s : path) {
            if (!s.isEmpty()) last = s;
        }
        return item(u, last == null ? str(u, "root") : last);
    }

    private Map<String, Object> resolve(Map<String, Object> u, String path) {
        return resolve(u, Arrays.asList(path == null ? new String[0] : path.split("/")));
    }

    /**
     * Accepts the root or a folder. A file gives 400 2005, which is how uploads and creates refuse
     * a file as target.
     */
    private Map<String, Object> folder(Map<String, Object> u, Collection<String> path) {
        Map<String, Object> f = resolve(u, path);
        if ("file".equals(f.get("type"))) throw err(400, 2005);
        return f;
    }

    private Map<String, Object> file(Map<String, Object> u, String id) {
        Map<String, Object> it = item(u, id);
        if (!"file".equals(it.get("type"))) throw err(400, 2014);
        return it;
    }

    /**
     * Scans all items for this parent. Folders sort before files, and within one type names sort
     * case-insensitively. The root has parent "" and so is never anyone's child.
     */
    private List<Map<String, Object>> children(Object parentId) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object o : items().values()) {
            if (parentId.equals(map(o).get("parent"))) l.add(map(o));
        }
        l.sort((x, y) -> x.get("type").equals(y.get("type")) ? str(x, "name").compareToIgnoreCase(str(y, "name"))
                : "folder".equals(x.get("type")) ? -1 : 1);
        return l;
    }

    /**
     * Depth-first and pre-order: the item itself comes first, then each child's subtree in
     * children() order. delete, move, search and shares all rely on this walk.
     */
    private List<Map<String, Object>> subtree(Map<String, Object> it, List<Map<String, Object>> out) {
        out.add(it);
        for (Map<String, Object> c : children(it.get("id"))) subtree(c, out);
        return out;
    }

    /** The parent's id path without a leading slash ("id1/id2"); "" for items at the root. */
    private String relativeIdPath(Map<String, Object> it) {
        // Walks up from the parent until the root. For root → A → B → file, the file gives "A/B",
        // B gives "A", and A gives "".
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> p = map(items().get(str(it, "parent"))); p != null && !"root".equals(p.get("type"));
                p = map(items().get(str(p, "parent")))) {
            b.insert(0, b.length() == 0 ? p.get("id") : p.get("id") + "/");
        }
        return b.toString();
    }

    private Map<String, Object> json(Map<String, Object> it) {
        // Items at the root carry "" as parent_id: the client lists the root with parent_id = "".
        Map<String, Object> parent = map(items().get(str(it, "parent")));
        // The client gets the parent's id, or "" when the parent is the root or gone. Timestamps
        // are Unix seconds from secs().
        Map<String, Object> j = obj("id", it.get("id"), "parent_id",
                parent == null || "root".equals(parent.get("type")) ? "" : it.get("parent"), "type", it.get("type"),
                "name", it.get("name"), "mime", it.get("mime"), "size", it.get("size"), "version", it.get("version"),
                "is_mirrored", false, "date_created", it.get("created"), "date_meta_last_modified", it.get("meta_mod"),
                "date_content_last_modified", it.get("content_mod"));
        Map<String, Object> app = new LinkedHashMap<>();
        // Stored app_data is copied and server data is merged into the copy, so the item's own
        // app_data is left unchanged.
        if (it.get("app_data") != null) app.putAll(map(it.get("app_data")));
        String rel = relativeIdPath(it);
        if (!rel.isEmpty()) app.put("_server", obj("relative_id_path", rel));
        if (!app.isEmpty()) j.put("application_data", app);
        if (it.get("exif_date") != null) j.put("metadata", obj("image", obj("DateTimeOriginal", it.get("exif_date"))));
        return j;
    }

    private List<Object> jsonList(List<Map<String, Object>> l) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> it : l) out.add(json(it));
        return out;
    }

    /**
     * Name clashes ignore case. exceptId lets an item keep or re-case its own name on rename and
     * move: "a.jpg" to "A.jpg" passes because the only match is the item itself.
     */
    private Map<String, Object> named(Object parent, String name, Object exceptId) {
        for (Map<String, Object> c : children(parent)) {
            if (str(c, "name").equalsIgnoreCase(name) && !c.get("id").equals(exceptId)) return c;
        }
        return null;
    }

    /** Applies the client's "exists" rule (rename, overwrite, else fail) to a new name in parent. */
    private String placeName(Object parent, String name, String exists) {
        // With "rename", "photo.jpg" becomes "photo (1).jpg", then "photo (2).jpg" and so on until
        // one is free. ".bashrc" has its dot at 0, so the whole name is the base and it becomes
        // ".bashrc (1)". "overwrite" keeps the name, and a null or other value gives 409 2004.
        if (named(parent, name, null) == null || "overwrite".equals(exists)) return name;
        if (!"rename".equals(exists)) throw err(409, 2004);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; ; n++) {
            if (named(parent, base + " (" + n + ")" + ext, null) == null) return base + " (" + n + ")" + ext;
        }
    }

    private static String checkName(String name) {
        // Blank names, names with "/", and "." or ".." after trimming give 400 1001. The trimmed
        // name is what gets stored.
        if (blank(name) || name.contains("/") || name.trim().equals(".") || name.trim().equals("..")) throw err(400, 1001);
        return name.trim();
    }

    /**
     * Bumps the user's counter and stamps the item with it. Versions thus rise across all of one
     * user's items, and the change log uses the same numbers: seq 41 becomes 42, and so does the
     * item's version.
     */
    private void touch(Map<String, Object> u, Map<String, Object> it) {
        u.put("seq", num(u, "seq") + 1);
        it.put("version", num(u, "seq"));
        it.put("meta_mod", secs());
        dirty = true;
    }

    private static boolean isPhoto(Map<String, Object> it) {
        // String.valueOf turns a missing mime into "null", so an item with no known type never
        // counts as a photo.
        return "file".equals(it.get("type")) && String.valueOf(it.get("mime")).startsWith("image/");
    }

    /** Appends a photo change to the user's change log, which /v2/metahistory answers from. */
    private void logPhotos(Map<String, Object> u, String type, List<Map<String, Object>> its) {
        // Only photos are logged, and each entry takes the current seq as its version. Callers
        // therefore touch() before logging, or the entry would repeat the previous version.
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> it : its) {
            if (!isPhoto(it)) continue;
            Map<String, Object> d = obj("id", it.get("id"), "name", it.get("name"), "mime", it.get("mime"),
                    "size", it.get("size"), "is_mirrored", false, "parent_id", json(it).get("parent_id"));
            if (it.get("exif_date") != null) d.put("metadata", obj("image", obj("DateTimeOriginal", it.get("exif_date"))));
            data.add(d);
        }
        // "data" must come before "type": the client reads the ids before acting on the type.
        if (!data.isEmpty()) list(u.get("history")).add(obj("data", data, "version", num(u, "seq"), "type", type));
    }

    private Resp fs(Req r, Map<String, Object> u, boolean folders, List<String> p) throws IOException {
        int thumb = p.indexOf("thumbnail"), trans = p.indexOf("transcode");
        boolean get = r.method.equals("GET");
        if (get && thumb > 0 && thumb == p.size() - 2) return thumbnail(file(u, p.get(thumb - 1)), p.get(thumb + 1));
        if (get && trans > 0) return transcode(r, file(u, p.get(trans - 1)), String.join("/", p.subList(trans + 1, p.size())));
        // A trailing "meta" marks a rename and is left out when resolving the item.
        boolean meta = !p.isEmpty() && p.get(p.size() - 1).equals("meta");
        Map<String, Object> it = resolve(u, meta ? p.subList(0, p.size() - 1) : p);
        String op = r.q.get("operation");
        // GET on a files path always downloads, and the item must be a file; otherwise the answer
        // is 400 2014.
        if (get && !folders) return download(r, file(u, str(it, "id")));
        if (get) {
            if ("file".equals(it.get("type"))) throw err(400, 2005);
            if (r.q.get("filter") != null) return search(it, r.q.get("filter"));
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> c : children(it.get("id"))) {
                // hidden=hide leaves out names starting with "."; any other value lists them all.
                if (!"hide".equals(r.q.get("hidden")) || !str(c, "name").startsWith(".")) l.add(c);
            }
            return ok(obj("items", jsonList(l)));
        }
        if (r.method.equals("DELETE")) return delete(r, u, it);
        if (r.method.equals("POST") && meta) return rename(r, u, it);
        if (r.method.equals("POST") && "create".equals(op)) return createFolder(r, u, it);
        if (r.method.equals("POST") && "move".equals(op)) return move(r, u, it);
        // A POST to a files path with no operation is a multipart upload. folder() resolves the
        // same path again and refuses a file as target.
        if (r.method.equals("POST") && !folders && op == null) return multipartUpload(r, u, folder(u, p));
        throw unknown(r);
    }

    private Resp search(Map<String, Object> under, String filter) {
        // filter=name~=<urlenc(text)>: the query decode gives "name~=a+b", the second decode "a b".
        if (!filter.startsWith("name~=")) throw err(400, 1001);
        // Matches a case-insensitive substring anywhere below the folder, the folder itself
        // excluded. Hits come back flat in subtree() order.
        String text = dec(filter.substring(6)).toLowerCase(Locale.ROOT);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> it : subtree(under, new ArrayList<>())) {
            if (it != under && str(it, "name").toLowerCase(Locale.ROOT).contains(text)) hits.add(it);
        }
        return ok(obj("items", jsonList(hits)));
    }

    private Resp createFolder(Req r, Map<String, Object> u, Map<String, Object> parent) {
        if ("file".equals(parent.get("type"))) throw err(400, 2005);
        Map<String, List<String>> f = r.form();
        String exists = first(f, "exists");
        String name = checkName(first(f, "name"));
        Map<String, Object> appData = null;
        // application_data must be a JSON object. A syntax error, or a value that is not an object
        // and so fails the cast, gives 400 1001. The text "null" leaves no app data.
        if (first(f, "application_data") != null) {
            try {
                appData = map(new JsonIn(first(f, "application_data")).value());
            } catch (RuntimeException e) {
                throw err(400, 1001);
            }
        }
        Map<String, Object> same = named(parent.get("id"), name, null);
        // "overwrite" onto an existing folder returns that folder unchanged, so creating the same
        // folder twice is harmless. Against a file of that name it falls back to "fail" and gives
        // 409.
        if (same != null && "overwrite".equals(exists) && "folder".equals(same.get("type"))) {
            return ok(obj("items", Collections.singletonList(json(same))));
        }
        name = placeName(parent.get("id"), name, "overwrite".equals(exists) ? "fail" : exists);
        String id = newId();
        long t = secs();
        Map<String, Object> it = obj("id", id, "owner", u.get("username"), "parent", parent.get("id"), "type", "folder",
                "name", name, "mime", null, "size", 0L, "version", 0L, "created", t, "meta_mod", t, "content_mod", t,
                "app_data", appData);
        items().put(id, it);
        // The item is put into items first; touch then sets its first version and marks the state
        // dirty.
        touch(u, it);
        return ok(obj("items", Collections.singletonList(json(it))));
    }

    private Resp rename(Req r, Map<String, Object> u, Map<String, Object> it) {
        if ("root".equals(it.get("type"))) throw err(403, 2010);
        Map<String, List<String>> f = r.form();
        String name = checkName(first(f, "name"));
        // The version check runs only when version-conflict=fail: an item at version 42 sent with
        // version=41 gives 409 2008. Without that field a rename goes through whatever version the
        // client holds.
        if ("fail".equals(first(f, "version-conflict")) && !String.valueOf(it.get("version")).equals(first(f, "version"))) {
            throw err(409, 2008);
        }
        if (named(it.get("parent"), name, it.get("id")) != null) throw err(409, 2004);
        it.put("name", name);
        touch(u, it);
        // A renamed photo is logged as meta_add, so the client refreshes its entry rather than
        // removing it.
        logPhotos(u, "meta_add", Collections.singletonList(it));
        // A file answers with the item as the result, a folder with it under "meta".
        return ok("file".equals(it.get("type")) ? json(it) : obj("meta", json(it)));
    }

    private Resp move(Req r, Map<String, Object> u, Map<String, Object> it) {
        if ("root".equals(it.get("type"))) throw err(403, 2010);
        Map<String, List<String>> f = r.form();
        // A missing "to" gives 400 1001. A present "to" is resolved by its last segment like any
        // path, and an empty one means the root.
        if (!f.containsKey("to")) throw err(400, 1001);
        Map<String, Object> dest = resolve(u, first(f, "to"));
        if ("file".equals(dest.get("type"))) throw err(400, 2005);
        List<Map<String, Object>> inside = subtree(it, new ArrayList<>());
        // Refuses a destination anywhere inside the moved subtree, the item itself included, so a
        // folder cannot end up under its own child.
        for (Map<String, Object> x : inside) {
            if (x == dest) throw err(400, 2009);
        }
        String name = first(f, "name") != null ? checkName(first(f, "name")) : str(it, "name");
        if (named(dest.get("id"), name, it.get("id")) != null) throw err(409, 2004);
        it.put("parent", dest.get("id"));
        it.put("name", name);
        // Only the moved item gets a new version, but every photo in the moved subtree is logged,
        // so photos moved inside a folder are reported too.
        touch(u, it);
        logPhotos(u, "meta_add", inside);
        return ok(obj("meta", json(it)));
    }

    private Resp delete(Req r, Map<String, Object> u, Map<String, Object> it) {
        if ("root".equals(it.get("type"))) throw err(403, 2010);
        List<Map<String, Object>> gone = subtree(it, new ArrayList<>());
        // A folder with anything in it needs force=true; otherwise the answer is 409 2011 and
        // nothing is removed.
        if (gone.size() > 1 && !"true".equals(r.q.get("force"))) throw err(409, 2011);
        for (Map<String, Object> g : gone) {
            items().remove(str(g, "id"));
            // Each item's blob is removed. Folders have no blob, so for them the delete finds
            // nothing.
            new File(blobs, str(g, "id")).delete();
        }
        // The item is already out of items, but touch still raises the user's seq. That gives the
        // meta_remove entries below a fresh version.
        touch(u, it);
        logPhotos(u, "meta_remove", gone);
        return ok(obj("success", true));
    }

    // ---------------------------------------------------------------------------------------------
    // Downloads, thumbnails, transcodes

    private Resp download(Req r, Map<String, Object> it) {
        File f = new File(blobs, str(it, "id"));
        // A missing blob reports length 0 and is served as an empty file.
        long size = f.length(), from = 0, to = size - 1;
        String range = r.h("Range");
        // Only one byte range is honoured. Several ranges, another unit, or an empty file get the
        // whole file with 200.
        boolean partial = range != null && range.startsWith("bytes=") && !range.contains(",") && size > 0;
        if (partial) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            if (dash < 0) throw err(400, 1001);
            // "bytes=-300" asks for the last 300 bytes: for a size of 1000, from is 700 and to is
            // 999. "bytes=100-" runs to the end, and "bytes=100-199" is clamped to the last byte.
            if (dash == 0) {
                from = Math.max(0, size - longValue(spec.substring(1)));
            } else {
                from = longValue(spec.substring(0, dash));
                if (dash < spec.length() - 1) to = Math.min(to, longValue(spec.substring(dash + 1)));
            }
            if (from >= size || to < from) {
                Err e = err(416, 4016);
                e.headers.put("Content-Range", "bytes */" + size);
                throw e;
            }
        }
        Resp p = new Resp(partial ? 206 : 200, null);
        p.file = f;
        p.off = from;
        // Length counts both ends: 700 to 999 is 300 bytes.
        p.len = size == 0 ? 0 : to - from + 1;
        p.type = it.get("mime") != null ? str(it, "mime") : "application/octet-stream";
        p.header("Accept-Ranges", "bytes");
        if (partial) p.header("Content-Range", "bytes " + from + "-" + to + "/" + size);
        return p;
    }

    private Resp thumbnail(Map<String, Object> it, String spec) throws IOException {
        // <thumb|preview>_<small|medium|large|xlarge|xxlarge>.<jpg|png|gif>, scaled to fit a square box
        List<String> dims = Arrays.asList("small", "medium", "large", "xlarge", "xxlarge");
        int[] thumbs = {75, 150, 300, 600, 900}, previews = {320, 640, 960, 1280, 1920};
        // "preview_large.png" gives kind "preview", size index 2 (a 960-pixel box) and ext "png".
        // A spec with no "_" or with the dot before it has kind "", which fails the check below as
        // 404 2012.
        int us = spec.indexOf('_'), dot = spec.lastIndexOf('.');
        String kind = us < 0 || dot < us ? "" : spec.substring(0, us);
        int d = kind.isEmpty() ? -1 : dims.indexOf(spec.substring(us + 1, dot));
        String ext = spec.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (d < 0 || !kind.equals("thumb") && !kind.equals("preview") || !Arrays.asList("jpg", "png", "gif").contains(ext)) {
            throw err(404, 2012);
        }
        BufferedImage src;
        try {
            // A blob that ImageIO cannot read as an image, or cannot read at all, gives 404 2012,
            // as an unknown spec does.
            src = ImageIO.read(new File(blobs, str(it, "id")));
        } catch (IOException e) {
            src = null;
        }
        if (src == null) throw err(404, 2012);
        int box = kind.equals("thumb") ? thumbs[d] : previews[d];
        // The scale never goes above 1, so small images are not enlarged. A 4000×3000 photo as
        // thumb_small scales by min(75/4000, 75/3000) = 0.01875 to 75×56.
        double scale = Math.min(1.0, Math.min((double) box / src.getWidth(), (double) box / src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * scale)), h = Math.max(1, (int) Math.round(src.getHeight() * scale));
        boolean jpg = ext.equals("jpg");
        // JPEG has no alpha channel, so a jpg thumbnail is drawn as RGB onto white, and
        // transparent parts come out white. PNG and GIF keep ARGB.
        BufferedImage out = new BufferedImage(w, h, jpg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, jpg ? Color.WHITE : null, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ImageIO names the JPEG writer "jpeg", while png and gif use their extension as the
        // format name.
        ImageIO.write(out, jpg ? "jpeg" : ext, bytes);
        Resp p = new Resp(200, null);
        p.body = bytes.toByteArray();
        p.type = jpg ? "image/jpeg" : "image/" + ext;
        return p;
    }

    private Resp transcode(Req r, Map<String, Object> it, String what) {
        String mime = String.valueOf(it.get("mime"));
        // No transcoder here: audio is served as stored, with Range support.
        if (what.equals("audio.mp3") && mime.startsWith("audio/")) return download(r, it);
        // sd, hd and native all answer with the same plain download URL, built from the item's id
        // path; no stream in another format is made.
        if (what.matches("video/(sd|hd|native)\\.m3u8") && mime.startsWith("video/")) {
            // The player opens the returned URL without headers, so it carries the token.
            String rel = relativeIdPath(it);
            return ok(r.host() + "/v2/files" + (rel.isEmpty() ? "" : "/" + rel) + "/" + it.get("id") + "?access_token=" + r.token);
        }
        // Any other request, or a file of the wrong kind, gives 415 2013.
        throw err(415, 2013);
    }

    // ---------------------------------------------------------------------------------------------
    // Photos and their change log

    private Resp photos(Req r, Map<String, Object> u, List<String> p) throws IOException {
        // Only metafolders/photos/all is known; any other path gives 404 4004.
        if (p.size() < 2 || !p.get(0).equals("photos") || !p.get(1).equals("all")) throw unknown(r);
        List<String> rest = p.subList(2, p.size());
        if (!rest.isEmpty()) {
            // A photo is renamed at its meta path itself, without "/meta".
            boolean rename = rest.size() == 1 && r.method.equals("POST") && r.q.get("operation") == null;
            // Deeper paths act as files paths, so downloads, thumbnails, moves and deletes work on
            // photos here as well.
            return rename ? rename(r, u, file(u, rest.get(0))) : fs(r, u, false, rest);
        }
        if (!r.method.equals("GET")) throw unknown(r);
        List<Map<String, Object>> all = new ArrayList<>();
        for (Object o : items().values()) {
            if (u.get("username").equals(map(o).get("owner")) && isPhoto(map(o))) all.add(map(o));
        }
        // Newest first by creation second. Ties go by id, so the order is stable from page to page
        // and start-id finds the same position each time.
        all.sort((x, y) -> num(x, "created") != num(y, "created") ? Long.compare(num(y, "created"), num(x, "created"))
                : str(x, "id").compareTo(str(y, "id")));
        // start-id is exclusive: the page starts after it, so the client's loop ends on an empty page.
        int from = 0;
        String start = r.q.get("start-id");
        // If start-id is not found, the loop runs through i = size and leaves from there, so the
        // page is empty. With ids [P1, P2, P3] and start-id=P2, from is 2 and the page is [P3].
        for (int i = 0; !blank(start) && i <= all.size(); i++) {
            from = i;
            if (i < all.size() && all.get(i).get("id").equals(start)) {
                from = i + 1;
                break;
            }
        }
        long limit = r.q.get("limit") != null ? longValue(r.q.get("limit")) : PHOTO_PAGE;
        // A negative limit gives an empty page. A limit larger than what is left is cut at the end
        // of the list.
        return ok(obj("items", jsonList(all.subList(from, (int) Math.min(all.size(), from + Math.max(0, limit))))));
    }

    private Resp history(Req r, Map<String, Object> u) {
        // version must be a number. A missing one becomes the text "null" and gives 400 1001; 0
        // returns the whole log.
        long since = longValue(r.q.get("version"));
        List<Object> out = new ArrayList<>();
        for (Object o : list(u.get("history"))) {
            if (num(map(o), "version") > since) out.add(o);
        }
        // This answer carries error: null at the top level next to result.
        return new Resp(200, obj("result", out, "error", null));
    }

    // ---------------------------------------------------------------------------------------------
    // Uploads

    private Map<String, Object> storeFile(Map<String, Object> u, Map<String, Object> folder, String name,
            String exists, File content) throws IOException {
        // The target folder may have been deleted since a resumable upload started; this gives 404
        // 2002.
        if (map(items().get(str(folder, "id"))) == null) throw err(404, 2002);
        name = placeName(folder.get("id"), checkName(name), exists);
        Map<String, Object> it = named(folder.get("id"), name, null);
        // A name held by a folder cannot be overwritten by a file and gives 409 2004. An existing
        // file of that name keeps its id and has its bytes replaced.
        if (it != null && !"file".equals(it.get("type"))) throw err(409, 2004);
        long t = secs();
        if (it == null) {
            it = obj("id", newId(), "owner", u.get("username"), "parent", folder.get("id"), "type", "file", "name", name,
                    "mime", mime(name), "size", 0L, "version", 0L, "created", t, "meta_mod", t, "content_mod", t);
            items().put(str(it, "id"), it);
        }
        File blob = new File(blobs, str(it, "id"));
        // The content file is moved, not copied, so the caller's temporary file is gone
        // afterwards. Its later delete finds nothing unless this method threw before this line.
        Files.move(content.toPath(), blob.toPath(), StandardCopyOption.REPLACE_EXISTING);
        it.put("size", blob.length());
        it.put("content_mod", t);
        // Only JPEGs carrying the EXIF capture date get one. Any other file stores null, and
        // json() then adds no metadata.
        it.put("exif_date", exifDate(blob));
        touch(u, it);
        logPhotos(u, "meta_add", Collections.singletonList(it));
        return it;
    }

    private void checkQuota(Map<String, Object> u, long more) {
        // Example: with usage 1 MiB below QUOTA, a 2 MiB upload gives 402 3001 with data {"otl":
        // true}. The check is made before any bytes are stored.
        if (usage(u) + more <= QUOTA) return;
        Err e = err(402, 3001);
        e.data = obj("otl", true);
        throw e;
    }

    private Resp multipartUpload(Req r, Map<String, Object> u, Map<String, Object> folder) throws IOException {
        String ct = String.valueOf(r.h("Content-Type"));
        int b = ct.indexOf("boundary=");
        if (!ct.startsWith("multipart/form-data") || b < 0) throw err(400, 1001);
        // The boundary is read up to ";" with quotes removed. Matching bytes as ISO-8859-1 keeps
        // each byte as it is whatever the file contains.
        byte[] delim = ("\r\n--" + ct.substring(b + 9).split(";")[0].trim().replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        // A CRLF is put in front of the body so that the first boundary has the same
        // "\r\n--<boundary>" form as every later one.
        byte[] all = new byte[r.body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(r.body, 0, all, 2, r.body.length);
        String exists = null, fileName = null;
        int fileFrom = -1, fileTo = -1;
        // Each turn handles one part: its headers run from after the delimiter to the blank line,
        // and its content runs to the next delimiter. The loop ends at the closing delimiter,
        // recognised by the "--" after it.
        for (int at = indexOf(all, delim, 0), start = at + delim.length; at >= 0 && start + 2 <= all.length
                && !(all[start] == '-' && all[start + 1] == '-'); start = at + delim.length) {
            int next = indexOf(all, delim, start);
            int headEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            // A part with no following delimiter, or with no blank line before the next delimiter,
            // gives 400 1001.
            if (next < 0 || headEnd < 0 || headEnd > next) throw err(400, 1001);
            String head = new String(all, start, headEnd - start, StandardCharsets.UTF_8);
            if ("exists".equals(param(head, "name"))) {
                exists = new String(all, headEnd + 4, next - headEnd - 4, StandardCharsets.UTF_8).trim();
            } else if ("file".equals(param(head, "name"))) {
                fileName = param(head, "filename");
                fileFrom = headEnd + 4;
                fileTo = next;
            }
            at = next;
        }
        if (fileName == null) throw err(400, 1001);
        // The quota is checked against the file part's length before anything is written.
        checkQuota(u, fileTo - fileFrom);
        File tmp = File.createTempFile("multipart", ".part", parts);
        try {
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(all, fileFrom, fileTo - fileFrom);
            }
            // Keeps only the last path piece under either slash: "C:\\x\\a.jpg" becomes "a.jpg".
            fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
            return ok(json(storeFile(u, folder, fileName, exists, tmp)));
        } finally {
            // Removes the temporary file if storeFile threw before moving it.
            tmp.delete();
        }
    }

    private static String param(String head, String key) {
        for (String line : head.split("\r\n")) {
            int i = line.indexOf("; " + key + "=\"");
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:") || i < 0) continue;
            // Skips past "; ", the key and '="', which is four characters besides the key. Because
            // the search includes "; ", name=" does not match inside filename=".
            int s = i + key.length() + 4;
            // The client does not escape the file name, so it runs to the line's last quote.
            int e = key.equals("filename") ? line.lastIndexOf('"') : line.indexOf('"', s);
            // Gives "" for an empty value and null when no Content-Disposition line has the key.
            return e > s ? line.substring(s, e) : "";
        }
        return null;
    }

    private Resp resumable(Req r, Map<String, Object> u, boolean entry, List<String> p) throws IOException {
        // HEAD continue/<id> reports how much is stored. A finished upload reports its full
        // length, since its part file has already been moved into blobs.
        if (p.size() == 2 && p.get(0).equals("continue") && r.method.equals("HEAD")) {
            Map<String, Object> s = session(u, p.get(1));
            return new Resp(200, null).header("Offset", s.get("item") != null ? num(s, "length") : new File(parts, p.get(1)).length());
        }
        if (p.size() != 1 || !p.get(0).equals("start") || !r.method.equals("POST")) throw unknown(r);
        Map<String, List<String>> f = r.form();
        String path = first(f, "path");
        if (path == null) throw err(400, 1001);
        Map<String, Object> folder;
        if (entry) {
            // "<entry point id>/files/"
            String[] s = path.split("/");
            if (s.length < 2 || !s[1].equals("files")) throw err(400, 1001);
            // The path must look like "<entry point>/files", and the upload then goes to the
            // folder that entry point names.
            folder = entryFolder(u, s[0]);
        } else {
            folder = folder(u, Arrays.asList(path.split("/")));
        }
        // The announced size comes from the Entity-Length header. A missing or non-numeric header
        // gives 400 1001, and so does a negative one below.
        long length = longValue(r.h("Entity-Length"));
        String name = checkName(first(f, "name"));
        if (length < 0) throw err(400, 1001);
        checkQuota(u, length);
        String id = newId();
        Map<String, Object> s = obj("id", id, "owner", u.get("username"), "folder", folder.get("id"), "name", name,
                "exists", first(f, "exists"), "length", length, "created", now(), "item", null);
        uploads().put(id, s);
        File part = new File(parts, id);
        // Creates the part file empty, or empties a leftover one, so HEAD reports 0 from the
        // start.
        new FileOutputStream(part).close();
        // An empty file is complete as soon as it is announced.
        if (length == 0) s.put("item", storeFile(u, folder, name, str(s, "exists"), part).get("id"));
        dirty = true;
        // The Location points at the continue endpoint that matches the start endpoint, so PATCH
        // and HEAD go back through the same family of paths.
        String loc = r.host() + "/v2" + (entry ? "/data/entry/resumable/continue/" : "/resumable/continue/") + id;
        return new Resp(201, obj("result", obj("id", id, "offset", 0))).header("Location", loc);
    }

    private Map<String, Object> session(Map<String, Object> u, String id) {
        Map<String, Object> s = map(uploads().get(id));
        // An expired session is removed, together with its part file, when it is looked up;
        // nothing clears sessions in the background.
        if (s != null && now() - num(s, "created") > UPLOAD_TTL_MS) {
            uploads().remove(id);
            new File(parts, id).delete();
            dirty = true;
            s = null;
        }
        // A session owned by another user gives the same 404 2007 as a missing one.
        if (s == null || !u.get("username").equals(s.get("owner"))) throw err(404, 2007);
        return s;
    }

    /** PATCH .../resumable/continue/<id>: appends the (chunked) body at Offset; -1 counts as 0. */
    private Resp patch(Req r) throws IOException {
        // Checks the path itself because route() is skipped for PATCH. Only the two continue forms
        // are accepted.
        String at = String.join("/", r.seg);
        String id = r.seg.isEmpty() ? "" : r.seg.get(r.seg.size() - 1);
        if (!at.equals("v2/resumable/continue/" + id) && !at.equals("v2/data/entry/resumable/continue/" + id)) throw unknown(r);
        File part = new File(parts, id);
        Map<String, Object> s;
        synchronized (this) {
            try {
                Map<String, Object> u = auth(r);
                s = session(u, id);
                // Once complete, a repeated PATCH just returns the stored item, so a retry after a
                // lost response is harmless.
                if (s.get("item") != null) return ok(json(item(u, str(s, "item"))));
                // A lower Offset cuts the part back to that point so the client can resend from
                // there: with 5 MiB stored and Offset 3 MiB, the body is appended after the third
                // MiB. A higher Offset gives 409 2006 with the stored length.
                long offset = Math.max(0, longValue(r.h("Offset")));
                if (offset > part.length()) {
                    Err e = err(409, 2006);
                    e.headers.put("Offset", String.valueOf(part.length()));
                    throw e;
                }
                if (busyUploads.contains(id)) throw err(409, 2016);
                try (RandomAccessFile f = new RandomAccessFile(part, "rw")) {
                    f.setLength(offset);
                }
                // Marked busy only after every check passed, still under the lock, so two PATCH
                // requests cannot both start streaming into one part.
                busyUploads.add(id);
            } finally {
                if (dirty) save();
            }
        }
        long length = num(s, "length"), have = part.length();
        boolean tooLong = false;
        // Written as it arrives, so a broken stream leaves what came through for HEAD to report.
        try (InputStream in = r.ex.getRequestBody();
                OutputStream out = Files.newOutputStream(part.toPath(), StandardOpenOption.APPEND)) {
            byte[] buf = new byte[65536];
            for (int k; (k = in.read(buf)) >= 0; ) {
                // Bytes past the announced length are dropped and flagged: with length 100 and 90
                // stored, a 64-byte read keeps 10 and sets tooLong.
                int keep = (int) Math.max(0, Math.min(k, length - have));
                out.write(buf, 0, keep);
                have += keep;
                tooLong |= keep < k;
            }
        } finally {
            synchronized (this) {
                // Cleared even when the stream breaks, so the client can continue with a new
                // PATCH.
                busyUploads.remove(id);
            }
        }
        synchronized (this) {
            try {
                if (tooLong) throw err(400, 2015);
                // Still short: 204 with the stored length as Offset tells the client where to go
                // on.
                if (part.length() < length) return new Resp(204, null).header("Offset", part.length());
                Map<String, Object> folder = map(items().get(str(s, "folder")));
                if (folder == null) throw err(404, 2002);
                // r.user was set by auth() in the first locked phase.
                Map<String, Object> it = storeFile(r.user, folder, str(s, "name"), str(s, "exists"), part);
                s.put("item", it.get("id"));
                return ok(json(it));
            } finally {
                if (dirty) save();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Entry points (camera backup, contacts), shares, analytics

    private Map<String, Object> entryFolder(Map<String, Object> u, String ep) {
        // Entry points map a name to a folder id in the user's record. An unknown name gives 404
        // 9009, and a folder deleted since gives 404 2002.
        Object fid = map(u.get("entrypoints")).get(ep);
        if (fid == null) throw err(404, 9009);
        Map<String, Object> f = map(items().get((String) fid));
        if (f == null) throw err(404, 2002);
        return f;
    }

    private Resp entryPoints(Req r, Map<String, Object> u, List<String> p) throws IOException {
        Map<String, Object> eps = map(u.get("entrypoints"));
        String m = r.method;
        // The entry point name comes from the form when the path stops at entrypoints, and from
        // the next path segment otherwise.
        String ep = p.isEmpty() ? first(r.form(), "name") : p.get(0);
        if (p.size() <= 1 && m.equals("POST")) {
            // POST entrypoints/ registers name=<ep>; POST entrypoints/<ep>/ re-points it. Both take path=/<folder>.
            if (blank(ep)) throw err(400, 1001);
            if (p.isEmpty() && eps.containsKey(ep)) throw err(409, 9010);
            if (!p.isEmpty() && !eps.containsKey(ep)) throw err(404, 9009);
            // Both forms point the name at the folder given by path. A missing path becomes the
            // text "null", which names no item and gives 404 2003.
            eps.put(ep, folder(u, Arrays.asList(String.valueOf(first(r.form(), "path")).split("/"))).get("id"));
            dirty = true;
            return ok(obj("name", ep, "item_id", eps.get(ep)));
        }
        if (p.size() == 1 && m.equals("GET")) return ok(obj("name", ep, "item_id", entryFolder(u, ep).get("id")));
        // POST <ep>/files is a multipart upload straight into the entry point's folder.
        if (p.size() == 2 && p.get(1).equals("files") && m.equals("POST")) return multipartUpload(r, u, entryFolder(u, ep));
        if (p.size() != 2 || !p.get(1).equals("folders") || !m.equals("GET")) throw unknown(r);
        List<Map<String, Object>> l = children(entryFolder(u, ep).get("id"));
        // Without a limit all children are listed; a negative limit lists none.
        long limit = r.q.get("limit") != null ? longValue(r.q.get("limit")) : l.size();
        return ok(obj("items", jsonList(l.subList(0, (int) Math.min(l.size(), Math.max(0, limit))))));
    }

    private Resp share(Req r, Map<String, Object> u) {
        // Every "path" value in the form is shared under one link. The root cannot be shared, and
        // any path that does not resolve stops the whole request.
        List<String> paths = r.form().get("path");
        if (paths == null) throw err(400, 1001);
        List<Object> ids = new ArrayList<>();
        for (String path : paths) {
            Map<String, Object> it = resolve(u, path);
            if ("root".equals(it.get("type"))) throw err(400, 1001);
            ids.add(it.get("id"));
        }
        // The link id is the first 12 hex characters of a fresh random id.
        String id = newId().substring(0, 12);
        shares().put(id, obj("owner", u.get("username"), "items", ids, "created", now()));
        dirty = true;
        return ok(obj("id", id, "short_url", r.host() + "/share/" + id));
    }

    /** GET /share/<id>[/<fileId>]: a link to one file answers with the file, else with a list of its files. */
    private Resp sharedFile(Req r, String id, String fileId) {
        // Share links need no token: anyone with the id can list and download what it covers.
        Map<String, Object> s = map(shares().get(id));
        if (s == null) throw err(404, 2003);
        List<Object> shared = list(s.get("items"));
        List<Object> out = new ArrayList<>();
        for (Object o : shared) {
            // Items deleted since sharing are skipped rather than failing the link.
            if (items().get((String) o) == null) continue;
            for (Map<String, Object> f : subtree(map(items().get((String) o)), new ArrayList<>())) {
                if (!"file".equals(f.get("type"))) continue;
                // A fileId is served if it lies anywhere under a shared item. With no fileId, a
                // link to exactly one item that is itself a file answers with that file.
                if (f.get("id").equals(fileId) || fileId == null && shared.size() == 1 && f.get("id").equals(o)) {
                    // Quotes are removed from the name so it cannot end the quoted filename early.
                    String name = str(f, "name").replace("\"", "");
                    return download(r, f).header("Content-Disposition", "inline; filename=\"" + name + "\"");
                }
                out.add(obj("id", f.get("id"), "name", f.get("name"), "mime", f.get("mime"), "size", f.get("size"),
                        "url", r.host() + "/share/" + id + "/" + f.get("id")));
            }
        }
        // A fileId not found under the shared items gives 404, even though the loop above gathered
        // a list.
        if (fileId != null) throw err(404, 2003);
        return ok(obj("items", out));
    }

    private Resp analytics(Req r) throws IOException {
        Object body;
        try {
            body = new JsonIn(new String(r.body, StandardCharsets.UTF_8)).value();
        } catch (RuntimeException e) {
            throw err(400, 1001);
        }
        // The body must be an object whose "events" is an array; anything else gives 400 1001.
        Object events = body instanceof Map ? map(body).get("events") : null;
        if (!(events instanceof List)) throw err(400, 1001);
        StringBuilder lines = new StringBuilder();
        for (Object ev : list(events)) {
            // Each event becomes one line stamped with the receive time and the batch's timestamp,
            // so the file stays one JSON object per line.
            lines.append(toJson(obj("received", now(), "timestamp", map(body).get("timestamp"), "event", ev))).append('\n');
        }
        // Appends, creating the file if needed. route() runs under the lock, so lines from
        // different requests do not interleave.
        Files.write(new File(dataDir, "analytics.jsonl").toPath(), lines.toString().getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return ok(obj("stored", list(events).size()));
    }

    // ---------------------------------------------------------------------------------------------
    // State, secrets, small helpers

    private Map<String, Object> users() { return map(state.get("users")); }
    /**
     * These accessors return the live maps inside state, so changes through them are saved on the
     * next save().
     */
    private Map<String, Object> items() { return map(state.get("items")); }
    private Map<String, Object> tokens() { return map(state.get("tokens")); }
    private Map<String, Object> codes() { return map(state.get("codes")); }
    private Map<String, Object> uploads() { return map(state.get("uploads")); }
    private Map<String, Object> shares() { return map(state.get("shares")); }

    /**
     * Writes a temporary file first, then moves it over state.json in one step. A crash during the
     * write leaves the old state.json whole.
     */
    private void save() throws IOException {
        File tmp = new File(dataDir, "state.json.tmp");
        Files.write(tmp.toPath(), toJson(state).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        dirty = false;
    }

    /**
     * 16 random bytes as 32 lower-case hex characters, used for items, users, codes and uploads.
     */
    private String newId() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return hex(b);
    }

    /**
     * Stored as "<salt hex>:<hash hex>": a 16-byte random salt and a 256-bit PBKDF2-HMAC-SHA256
     * hash over 10,000 rounds, 64 hex characters.
     */
    private String secret(String plain) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return hex(salt) + ":" + hex(pbkdf2(plain, salt));
    }

    /**
     * Splits at the colon, hashes the plain text again with the stored salt, and compares the two
     * hashes.
     */
    private static boolean checkSecret(String stored, String plain) {
        int c = stored.indexOf(':');
        return MessageDigest.isEqual(unhex(stored.substring(c + 1)), pbkdf2(plain, unhex(stored.substring(0, c))));
    }

    private static byte[] pbkdf2(String plain, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(plain.toCharArray(), salt, 10000, 256)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmacSha1(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Masking with 0xff stops negative bytes from being sign-extended: (byte) -1 gives "ff".
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        // "0aff" gives {10, -1}. A trailing odd character is ignored.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** The client's urlEncode: form encoding with "*" as %2A. */
    static String enc(String s) {
        try {
            // URLEncoder writes spaces as "+" and leaves "*" alone; "*" is then escaped: "a*b c"
            // becomes "a%2Ab+c".
            return URLEncoder.encode(s, "UTF-8").replace("*", "%2A");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            // Unlike Req.lenient, a malformed escape fails the request with 400 1001.
            throw err(400, 1001);
        }
    }

    /** Parses a url-encoded form whatever the Content-Type says. */
    static Map<String, List<String>> form(String body) {
        Map<String, List<String>> f = new LinkedHashMap<>();
        for (String kv : body.split("&")) {
            int e = kv.indexOf('=');
            if (kv.isEmpty()) continue;
            // Repeated keys collect their values in order, which share() needs for several "path"
            // fields: "path=%2Fa&path=%2Fb&x" gives path ["/a", "/b"] and x [""].
            f.computeIfAbsent(dec(e < 0 ? kv : kv.substring(0, e)), k -> new ArrayList<>())
                    .add(e < 0 ? "" : dec(kv.substring(e + 1)));
        }
        return f;
    }

    static String first(Map<String, List<String>> f, String key) { return f.containsKey(key) ? f.get(key).get(0) : null; }

    static long longValue(String s) {
        try {
            // null becomes the text "null", so a missing number gives 400 1001 like a malformed
            // one.
            return Long.parseLong(String.valueOf(s).trim());
        } catch (NumberFormatException e) {
            throw err(400, 1001);
        }
    }

    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }
    static String nz(String s) { return s == null ? "" : s; }
    /**
     * "&" is replaced first so the entities added after it are not escaped twice. This is enough
     * for the quoted attribute values it is used for.
     */
    static String html(String s) { return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"); }
    static String norm(String s) { return s.trim().toLowerCase(Locale.ROOT); }

    static long now() { return System.currentTimeMillis(); }
    /**
     * Item timestamps are Unix seconds, while tokens, codes, uploads and analytics use
     * milliseconds from now().
     */
    static long secs() { return now() / 1000; }

    static String str(Map<String, Object> m, String k) { return (String) m.get(k); }
    /**
     * A missing or non-numeric value reads as 0. JsonIn gives back Long for integer text, so
     * numbers stored here keep working after a reload.
     */
    static long num(Map<String, Object> m, String k) { return m.get(k) instanceof Number ? ((Number) m.get(k)).longValue() : 0L; }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }
    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return (List<Object>) o; }

    /**
     * Takes key, value, key, value... and keeps that order in the JSON output, which the client's
     * parsers rely on, as profile() and logPhotos() note.
     */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String mime(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        // The JDK's guess by extension is tried first, then the extra table: "clip.MKV" is
        // lower-cased and gives video/x-matroska. An unknown extension gives null.
        String m = URLConnection.guessContentTypeFromName(n);
        String[] more = {"vcf", "text/x-vcard", "heic", "image/heic", "webp", "image/webp", "mkv", "video/x-matroska",
                "m4a", "audio/mp4", "3gp", "video/3gpp", "mov", "video/quicktime", "json", "application/json"};
        for (int i = 0; m == null && i < more.length; i += 2) m = n.endsWith("." + more[i]) ? more[i + 1] : null;
        return m;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        // Stops once at least max bytes are read, so the result can pass max by up to one 64 KiB
        // read; a negative max reads to the end.
        for (int n; (max < 0 || out.size() < max) && (n = in.read(buf)) >= 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** DateTimeOriginal (EXIF tag 0x9003 in the Exif IFD) of a JPEG, or null. */
    static String exifDate(File f) {
        byte[] b;
        try (InputStream in = new FileInputStream(f)) {
            // Only the first 256 KiB are read; a JPEG whose EXIF block lies beyond that gives
            // null.
            b = readAll(in, 262144);
        } catch (IOException e) {
            return null;
        }
        // A JPEG starts with the bytes FF D8; anything else gives null at once.
        if (b.length < 4 || (b[0] & 0xff) != 0xFF || (b[1] & 0xff) != 0xD8) return null;
        // Walks the JPEG segments. Each starts with FF and a marker byte, followed by a big-endian
        // length that counts its own two bytes. The walk stops at start-of-scan (FF DA), after
        // which image data follows.
        for (int p = 2; p + 4 <= b.length && (b[p] & 0xff) == 0xFF && (b[p + 1] & 0xff) != 0xDA; p += 2 + u16(b, p + 2, false)) {
            // Only an APP1 segment (E1) whose identifier is "Exif" is parsed. The 18-byte guard
            // ensures the TIFF header fields read below are present.
            if ((b[p + 1] & 0xff) != 0xE1 || p + 18 > b.length
                    || !new String(b, p + 4, 4, StandardCharsets.ISO_8859_1).equals("Exif")) {
                continue;
            }
            // The TIFF header starts 10 bytes into the segment: 2 marker bytes, 2 length bytes and
            // the 6-byte "Exif" identifier. Its first byte says "II" for little-endian, otherwise
            // big-endian.
            int t = p + 10;
            boolean le = b[t] == 'I';
            // The first IFD's offset sits 4 bytes into the TIFF header. In that IFD, tag 0x8769
            // gives the Exif IFD's offset, and there 0x9003 gives the offset of the date text.
            int exif = tag(b, t, t + u32(b, t + 4, le), le, 0x8769);
            int v = exif < 0 ? -1 : tag(b, t, t + exif, le, 0x9003);
            // The date is 19 ASCII characters. A value that runs past the data read, or does not
            // match the date form, gives null.
            String s = v < 0 || t + v + 19 > b.length ? "" : new String(b, t + v, 19, StandardCharsets.ISO_8859_1);
            return s.matches("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d") ? s : null;
        }
        return null;
    }

    private static int tag(byte[] b, int tiff, int ifd, boolean le, int want) {
        // An IFD is a 2-byte entry count followed by 12-byte entries: tag (2), type (2), count
        // (4), value or offset (4). The value is returned as an offset relative to the TIFF
        // header. An IFD before the header or past the data gives -1.
        if (ifd < tiff || ifd + 2 > b.length) return -1;
        // Stops at the entry count or where the next entry would run past the data, so a cut-off
        // block gives -1 instead of an index error.
        for (int k = 0, count = u16(b, ifd, le); k < count && ifd + 14 + k * 12 <= b.length; k++) {
            if (u16(b, ifd + 2 + k * 12, le) == want) return u32(b, ifd + 10 + k * 12, le);
        }
        return -1;
    }

    private static int u16(byte[] b, int i, boolean le) {
        return le ? (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 : (b[i] & 0xff) << 8 | (b[i + 1] & 0xff);
    }

    private static int u32(byte[] b, int i, boolean le) {
        return le ? u16(b, i, true) | u16(b, i + 2, true) << 16 : u16(b, i, false) << 16 | u16(b, i + 2, false);
    }

    // ---------------------------------------------------------------------------------------------
    // JSON

    static String toJson(Object v) { return writeJson(new StringBuilder(), v).toString(); }

    private static StringBuilder writeJson(StringBuilder b, Object v) {
        if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else if (v instanceof Map || v instanceof Collection) {
            boolean isMap = v instanceof Map;
            b.append(isMap ? '{' : '[');
            String sep = "";
            for (Object o : isMap ? map(v).entrySet() : (Collection<?>) v) {
                b.append(sep);
                sep = ",";
                if (isMap) {
                    writeJson(b, ((Map.Entry<?, ?>) o).getKey());
                    b.append(':');
                    o = ((Map.Entry<?, ?>) o).getValue();
                }
                writeJson(b, o);
            }
            b.append(isMap ? '}' : ']');
        } else {
            // Numbers and booleans are written with their toString, and null as the text null.
            b.append(v);
        }
        return b;
    }

    static final class JsonIn {
        private final String s;
        private int i;

        JsonIn(String s) { this.s = s; }

        Object value() {
            Object v = next();
            ws();
            // Text left over after the first value fails the parse, so two values back to back are
            // refused.
            if (i != s.length()) throw new IllegalArgumentException("trailing JSON text at " + i);
            return v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        /**
         * Skips whitespace before looking, so callers never handle whitespace themselves.
         */
        private boolean eat(char c) {
            ws();
            boolean hit = i < s.length() && s.charAt(i) == c;
            if (hit) i++;
            return hit;
        }

        private void need(char c) { if (!eat(c)) throw new IllegalArgumentException("expected " + c + " at " + i); }

        private Object next() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    ws();
                    String k = string();
                    need(':');
                    m.put(k, next());
                } while (eat(','));
                need('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(next()); while (eat(','));
                need(']');
                return l;
            }
            // A string is recognised without eat(), since string() consumes the opening quote
            // itself. The eat() calls that failed above have already skipped the whitespace.
            if (i < s.length() && s.charAt(i) == '"') return string();
            for (String w : new String[] {"true", "false", "null"}) {
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(st, i);
            // Up to 18 digits always fit a long, so those come back exact as Long; "1.5", "1e3" or
            // 19 digits become Double. Text that is no value at all ends up in Double.valueOf and
            // fails there.
            return num.matches("-?\\d{1,18}") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw new IllegalArgumentException("expected string at " + i);
            StringBuilder b = new StringBuilder();
            for (i++; ; ) {
                if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                } else if (i < s.length() && s.charAt(i) == 'u' && i + 5 <= s.length()) {
                    b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 5;
                } else {
                    // A simple escape maps by position from the first string to the second: "n" is
                    // at index 6 in both and gives a newline. Any other escape fails.
                    int k = i < s.length() ? "\"\\/bfnrt".indexOf(s.charAt(i++)) : -1;
                    if (k < 0) throw new IllegalArgumentException("bad escape at " + i);
                    b.append("\"\\/\b\f\n\r\t".charAt(k));
                }
            }
        }
    }
}
