// Stand-in for the app's backend (API.BASE_URL: every `api_request` call, with uploaded files served back
// under API.BASE_IMAGE_URL) and for the place-suggestion service behind PlaceAutoCompleteAdapter.
// A plain JDK HTTP server (com.sun.net.httpserver, nothing from Android) listening on 127.0.0.1 only:
//   POST /api           form fields api_id, api_secret, api_request, data (a JSON string) and file parts
//                       image_<slot>, image, video; multipart/form-data or url-encoded (loopj sends the
//                       latter when no file is attached). The work itself is in Backend, data in memory.
//   GET  /uploads/<name> the uploaded files, kept in the folder given to start()
//   GET  /places?input=  {"predictions":[{"description":"City, Country"}]}: lines of places.txt holding the text
//   GET  /demo/image/facebook/<transform>/<facebookId>.jpg  stands in for the outside image host that MainActivity
//                       fetches a new account's picture from (reached as an HTTP proxy: http.proxyHost/Port):
//                       the first album photo of the Facebook stand-in account with that id (an account file
//                       beside the one that swipeme.fb.account names), 404 for an unknown id
// Data files come from <system property swipeme.stubs, default "stubs">/data: ads.json (the ads mixed into
// discover_friends, an ad stand-in; a non-http advt_image names a file there) and places.txt.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.facebook.LocalAccount;
import com.zalmenix.swipeme.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    /** A file part of a request: the file name it was sent with, and its bytes. */
    static final class Upload {
        final String fileName;
        final byte[] bytes;

        Upload(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    private final HttpServer http;
    private final File uploadDir;
    private final File dataDir = new File(System.getProperty("swipeme.stubs", "stubs"), "data");
    private final List<String> places = new ArrayList<>();
    private final AtomicLong fileCounter = new AtomicLong();
    private final Backend backend;

    private StubServer(int port, File uploadDir) throws IOException {
        this.uploadDir = uploadDir;
        uploadDir.mkdirs();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        backend = new Backend(this, loadAds());
        File placesFile = new File(dataDir, "places.txt");
        if (placesFile.isFile()) {
            for (String line : Files.readAllLines(placesFile.toPath(), StandardCharsets.UTF_8))
                if (!line.trim().isEmpty() && !line.startsWith("#")) places.add(line.trim());
        }
        http.createContext("/api", ex -> serve(ex, this::api));
        http.createContext("/uploads/", ex -> serve(ex, this::upload));
        http.createContext("/places", ex -> serve(ex, this::places));
        http.createContext("/demo/image/facebook/", ex -> serve(ex, this::facebookPicture));
        http.createContext("/", ex -> serve(ex, e -> reply(e, 404, "application/json", json(Backend.error("Not found")))));
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port), keeping uploads in uploadDir. */
    public static StubServer start(int port, File uploadDir) {
        try {
            StubServer s = new StubServer(port, uploadDir);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---- handlers

    private interface Handler {
        void handle(HttpExchange ex) throws IOException;
    }

    private static void serve(HttpExchange ex, Handler h) {
        try {
            h.handle(ex);
        } catch (Exception e) {
            try {
                reply(ex, 500, "application/json", json(Backend.error("Server error: " + e)));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            reply(ex, 405, "application/json", json(Backend.error("POST only")));
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> fields = new HashMap<>();
        Map<String, Upload> files = new HashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.toLowerCase().startsWith("multipart/form-data")) parseMultipart(body, type, fields, files);
        else fields.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));

        Map<String, Object> answer;
        if (!Constants.API_ID.equals(fields.get("api_id")) || !Constants.API_SECRET.equals(fields.get("api_secret"))) {
            answer = Backend.error("Invalid api_id or api_secret");
        } else {
            Object data;
            try {
                String text = fields.getOrDefault("data", "").trim();
                data = text.isEmpty() ? new LinkedHashMap<String, Object>() : Json.parse(text);
            } catch (IllegalArgumentException e) {
                data = null;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> d = data instanceof Map ? (Map<String, Object>) data : null;
            answer = d == null ? Backend.error("data is not a JSON object")
                    : backend.handle(fields.getOrDefault("api_request", ""), d, files);
        }
        reply(ex, 200, "application/json; charset=utf-8", json(answer));
    }

    private void upload(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/uploads/".length());
        File f = name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")
                ? null : new File(uploadDir, name);
        if (f != null && !f.isFile()) f = new File(dataDir, name); // files shipped with the stubs (the ad's image)
        if (f == null || !f.isFile()) {
            reply(ex, 404, "application/json", json(Backend.error("No such file")));
            return;
        }
        String lower = name.toLowerCase();
        String type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                ? "image/jpeg" : lower.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        reply(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private void places(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        String input = parseQuery(raw == null ? "" : raw).getOrDefault("input", "").trim().toLowerCase();
        List<Object> predictions = new ArrayList<>();
        for (String p : places) if (p.toLowerCase().contains(input)) predictions.add(Backend.map("description", p));
        reply(ex, 200, "application/json; charset=utf-8", json(Backend.map("predictions", predictions)));
    }

    @SuppressWarnings("unchecked")
    private void facebookPicture(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String id = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.jpg$", "");
        File dir = new File(System.getProperty(LocalAccount.PROPERTY, LocalAccount.DEFAULT_FILE)).getAbsoluteFile().getParentFile();
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (!f.getName().endsWith(".json")) continue;
            Map<String, Object> account = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            List<Object> albums = (List<Object>) account.get("albums");
            if (!id.equals(Backend.str(account, "id")) || albums == null || albums.isEmpty()) continue;
            List<Object> photos = (List<Object>) ((Map<String, Object>) albums.get(0)).get("photos");
            if (photos != null && !photos.isEmpty()) {
                reply(ex, 200, "image/png", Files.readAllBytes(new File(dir, String.valueOf(photos.get(0))).toPath()));
                return;
            }
        }
        reply(ex, 404, "application/json", json(Backend.error("No such Facebook picture")));
    }

    // ---- files

    /** Saves an uploaded file under a new name (keeping its extension, else defaultExt) and answers its URL. */
    String save(Upload u, String defaultExt) {
        Matcher m = Pattern.compile("\\.[A-Za-z0-9]{1,5}$").matcher(u.fileName);
        String name = System.currentTimeMillis() + "_" + fileCounter.incrementAndGet()
                + (m.find() ? m.group().toLowerCase() : defaultExt);
        try {
            Files.write(new File(uploadDir, name).toPath(), u.bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url(name);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + getPort() + "/uploads/" + name;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> loadAds() throws IOException {
        File f = new File(dataDir, "ads.json");
        if (!f.isFile()) return Collections.emptyList();
        Object parsed = Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        List<Map<String, Object>> ads = new ArrayList<>();
        for (Object o : parsed instanceof List ? (List<Object>) parsed : Collections.singletonList(parsed)) {
            Map<String, Object> ad = new LinkedHashMap<>((Map<String, Object>) o);
            String image = Backend.str(ad, "advt_image");
            if (!image.isEmpty() && !image.startsWith("http")) ad.put("advt_image", url(image));
            ads.add(ad);
        }
        return ads;
    }

    // ---- request parsing

    private static Map<String, String> parseQuery(String q) {
        Map<String, String> out = new HashMap<>();
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Splits a multipart/form-data body: parts with a filename go to files, the others to fields. */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> fields, Map<String, Upload> files) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) return;
        byte[] delim = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // The body starts with "--boundary"; treating it as preceded by CRLF makes every delimiter alike.
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int at = indexOf(all, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < all.length && all[start] == '-' && all[start + 1] == '-') break; // closing delimiter
            int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(all, delim, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(all, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(all, headersEnd + 4, next);
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (file.find()) files.put(name.group(1), new Upload(file.group(1), content));
                else fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- answers

    private static byte[] json(Object o) {
        return Json.write(o).getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
