package com.wellebex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the framework's gateway servers (deploygw, gmuconfgw, flowgw) and file hosts:
 * not the real servers. It answers from a folder on this machine, on 127.0.0.1 only:
 * <pre>
 * packages/&lt;h5AppId&gt;/&lt;version&gt;.zip       full packages (the highest version is offered)
 * packages/&lt;h5AppId&gt;/&lt;version&gt;.json      optional: item fields that replace the defaults
 * diffs/&lt;h5AppId&gt;/&lt;old&gt;-&lt;new&gt;.zip       diff packages, offered when the request's oldVList holds &lt;old&gt;
 * diffs/&lt;h5AppId&gt;/&lt;old&gt;-&lt;new&gt;.json      optional: item fields for the diff (e.g. diff_content_crc32)
 * configs/&lt;aging|nonAging&gt;-&lt;version&gt;.zip config packs (the highest version of each kind is offered)
 * configs/&lt;aging|nonAging&gt;-&lt;version&gt;.json optional: item fields (updateStrategy, startTime, endTime ...)
 * notice.json                             the notice's data
 * errors/&lt;api&gt;.json                       optional: answered instead of the api's result (error envelopes)
 * </pre>
 * POST /deploygw/Apppkg, /deploygw/ApppkgList (h5AppIds), /gmuconfgw/Appconfig, /flowgw/notice/notice.json
 * answer {err_no, err_info, data}. GET /files/&lt;path&gt; serves a file of the folder (Range supported;
 * header fileId = the path). GET /fallback/&lt;any&gt;/&lt;h5AppId&gt;/&lt;version&gt;/&lt;file&gt; serves a file from
 * inside that package zip.
 */
public class LightStubServer {

    private final File root;
    private HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private final java.util.Map<String, JSONObject> bodies = new java.util.HashMap<>();

    public LightStubServer(File root) {
        this.root = root;
    }

    /**
     * Starts on 127.0.0.1; port 0 picks a free port.
     *
     * @return the port
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (Exception e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * http://127.0.0.1:&lt;port&gt; (to hand to GMULicenseManager's gateway setters)
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * "METHOD path" of every request so far
     */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /**
     * The last JSON body POSTed to the path, or null
     */
    public synchronized JSONObject getLastBody(String path) {
        return bodies.get(path);
    }

    private void dispatch(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            requests.add(method + " " + path);
        }
        if ("GET".equals(method) && path.startsWith("/files/")) {
            serveFile(exchange, path.substring("/files/".length()));
            return;
        }
        if ("GET".equals(method) && path.startsWith("/fallback/")) {
            serveFallback(exchange, path);
            return;
        }
        if (!"POST".equals(method)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String bodyText = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JSONObject body = bodyText.trim().isEmpty() ? new JSONObject() : new JSONObject(bodyText);
        synchronized (this) {
            bodies.put(path, body);
        }
        String api = path.substring(path.lastIndexOf('/') + 1);
        File error = new File(root, "errors/" + api + ".json");
        if (error.isFile()) {
            sendJson(exchange, new JSONObject(readText(error)));
            return;
        }
        Object data;
        if (path.equals("/deploygw/Apppkg")) {
            JSONArray list = new JSONArray();
            for (String id : listDirs(new File(root, "packages"))) {
                JSONObject item = packageItem(id, body);
                if (item != null) {
                    list.put(item);
                }
            }
            data = list;
        } else if (path.equals("/deploygw/ApppkgList")) {
            JSONObject map = new JSONObject();
            JSONArray ids = body.optJSONArray("h5AppIds");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject item = packageItem(ids.optString(i), body);
                if (item != null) {
                    map.put(ids.optString(i), item);
                }
            }
            data = map;
        } else if (path.equals("/gmuconfgw/Appconfig")) {
            JSONArray list = new JSONArray();
            for (String kind : new String[]{"aging", "nonAging"}) {
                JSONObject item = configItem(kind);
                if (item != null) {
                    list.put(item);
                }
            }
            data = list;
        } else if (path.equals("/flowgw/notice/notice.json")) {
            File notice = new File(root, "notice.json");
            data = notice.isFile() ? new JSONObject(readText(notice)) : JSONObject.NULL;
        } else {
            sendJson(exchange, envelope(404, "unknown api: " + path, JSONObject.NULL));
            return;
        }
        sendJson(exchange, envelope(0, "", data));
    }

    private JSONObject envelope(int errNo, String errInfo, Object data) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("err_no", errNo);
        result.put("err_info", errInfo);
        result.put("data", data);
        return result;
    }

    private JSONObject packageItem(String id, JSONObject body) throws Exception {
        File dir = new File(root, "packages/" + id);
        String version = maxVersion(dir, "", ".zip");
        if (version == null) {
            return null;
        }
        String fileUrl = getBaseUrl() + "/files/packages/" + id + "/" + version + ".zip";
        JSONObject item = new JSONObject();
        item.put("h5AppId", id);
        item.put("virtualDomain", id + ".vhost.light.com");
        item.put("version", version);
        item.put("type", "1");
        item.put("url", fileUrl);
        item.put("source_url", fileUrl);
        item.put("network", "wifi,wwan");
        item.put("update_strategy", "0");
        item.put("failbackUrl", getBaseUrl() + "/fallback/" + body.optString("bizAppId", "light") + "/" + id + "/"
                + version + "/index.html");
        item.put("jsapi_permission", new JSONArray());
        merge(item, new File(dir, version + ".json"));
        JSONArray oldVList = body.optJSONArray("oldVList");
        for (int i = 0; oldVList != null && i < oldVList.length(); i++) {
            JSONObject old = oldVList.optJSONObject(i);
            if (old == null || !id.equals(old.optString("businessIdentity"))) {
                continue;
            }
            String diffName = "diffs/" + id + "/" + old.optString("oldV") + "-" + version;
            if (new File(root, diffName + ".zip").isFile()) {
                item.put("diffUrl", getBaseUrl() + "/files/" + diffName + ".zip");
                merge(item, new File(root, diffName + ".json"));
            }
        }
        return item;
    }

    private JSONObject configItem(String kind) throws Exception {
        File dir = new File(root, "configs");
        String version = maxVersion(dir, kind + "-", ".zip");
        if (version == null) {
            return null;
        }
        JSONObject item = new JSONObject();
        item.put("url", getBaseUrl() + "/files/configs/" + kind + "-" + version + ".zip");
        item.put("gmuConfVersion", version);
        item.put("network", "wifi,wwan");
        item.put("updateStrategy", 1);
        item.put("confLifeTimeSwitch", "aging".equals(kind) ? 1 : 0);
        item.put("startTime", "");
        item.put("endTime", "");
        merge(item, new File(dir, kind + "-" + version + ".json"));
        return item;
    }

    private void merge(JSONObject item, File sidecar) throws Exception {
        if (!sidecar.isFile()) {
            return;
        }
        JSONObject extra = new JSONObject(readText(sidecar));
        Iterator<String> keys = extra.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            item.put(key, extra.get(key));
        }
    }

    /**
     * Highest version among files named prefix + version + suffix (versions compared part by part).
     */
    private static String maxVersion(File dir, String prefix, String suffix) {
        String[] names = dir.list();
        String best = null;
        for (int i = 0; names != null && i < names.length; i++) {
            String name = names[i];
            if (!name.startsWith(prefix) || !name.endsWith(suffix)) {
                continue;
            }
            String version = name.substring(prefix.length(), name.length() - suffix.length());
            if (!version.matches("[0-9.]+")) {
                continue;
            }
            if (best == null || compareVersion(version, best) > 0) {
                best = version;
            }
        }
        return best;
    }

    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length && !pa[i].isEmpty() ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length && !pb[i].isEmpty() ? Integer.parseInt(pb[i]) : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    private static List<String> listDirs(File dir) {
        List<String> result = new ArrayList<>();
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                result.add(files[i].getName());
            }
        }
        java.util.Collections.sort(result);
        return result;
    }

    private void serveFile(HttpExchange exchange, String relative) throws IOException {
        File file = new File(root, relative);
        if (relative.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().add("fileId", relative);
        long length = file.length();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the start of a Range is read. A request for bytes=0-99 still gets everything from
        // byte 0 to the end, with a Content-Range to match. An HTTP server that follows the Range
        // standard would send only bytes 0 to 99.
        if (range != null && range.startsWith("bytes=")) {
            long from = Long.parseLong(range.substring("bytes=".length(), range.indexOf('-')));
            if (from >= length) {
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            byte[] part = new byte[(int) (length - from)];
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(from);
                raf.readFully(part);
            }
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
            send(exchange, 206, "application/octet-stream", part);
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private void serveFallback(HttpExchange exchange, String path) throws IOException {
        // /fallback/<any>/<h5AppId>/<version>/<file...>
        String[] parts = path.split("/", 6);
        if (parts.length < 6) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        File zip = new File(root, "packages/" + parts[3] + "/" + parts[4] + ".zip");
        if (!zip.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.getEntry(parts[5]);
            if (entry == null) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            String type = parts[5].endsWith(".html") ? "text/html" : "application/octet-stream";
            send(exchange, 200, type, readAll(zipFile.getInputStream(entry)));
        }
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = is.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        is.close();
        return bos.toByteArray();
    }

    private static String readText(File file) throws IOException {
        return new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8);
    }

    /**
     * java ... com.wellebex.stubs.server.LightStubServer &lt;folder&gt; [port]
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: LightStubServer <folder> [port]");
            return;
        }
        LightStubServer stub = new LightStubServer(new File(args[0]));
        int port = stub.start(args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("LightStubServer: http://127.0.0.1:" + port + " serving " + args[0]);
    }
}
