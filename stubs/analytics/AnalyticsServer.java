package stubs.analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the analytics server the in-app analytics SDK (com.zoho.zanalytics) reports to,
 * for running and testing the SDK here. Plain HTTP on 127.0.0.1, base address
 * http://127.0.0.1:PORT/api/v1 (the SDK's zanal_config_server_url). It answers from what it
 * received (registered devices and users, screens, events, sessions, crashes, feedback tickets
 * with their attachments) and from its data
 * file (stubs/analytics/analytics.json: the known app ids and each app's remote configuration).
 * Every request must carry a known app id in the "zak" header and the device's "uuid".
 * Usage: AnalyticsServer PORT [DATA_FILE]
 */
public class AnalyticsServer {
    private final JSONObject data;
    /** Device id given at registration -> {uuid, app, deviceinfo}. */
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final List<JSONObject> screens = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> sessions = new ArrayList<>();
    private final List<JSONObject> crashes = new ArrayList<>();
    private final List<String> updateEvents = new ArrayList<>();
    private final List<String> promoClicks = new ArrayList<>();
    /** Feedback tickets: app, device, the query's user or guest flag, feedinfo, logfile and dyninfo, attachments. */
    private final List<JSONObject> tickets = new ArrayList<>();
    private HttpServer http;

    public AnalyticsServer(JSONObject data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        String file = args.length > 1 ? args[1] : "stubs/analytics/analytics.json";
        int port = new AnalyticsServer(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)))
                .start(Integer.parseInt(args[0]));
        System.out.println("analytics stand-in on http://127.0.0.1:" + port + "/api/v1");
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/v1", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized Map<String, JSONObject> devices() { return new LinkedHashMap<>(devices); }
    public synchronized List<JSONObject> screens() { return new ArrayList<>(screens); }
    public synchronized List<JSONObject> events() { return new ArrayList<>(events); }
    public synchronized List<JSONObject> sessions() { return new ArrayList<>(sessions); }
    public synchronized List<JSONObject> crashes() { return new ArrayList<>(crashes); }
    /** "updateid:event" for each update-alert event reported (impression, download, later, ignore). */
    public synchronized List<String> updateEvents() { return new ArrayList<>(updateEvents); }
    /** The identifiers of the promoted apps tapped, in order. */
    public synchronized List<String> promoClicks() { return new ArrayList<>(promoClicks); }
    public synchronized List<JSONObject> tickets() { return new ArrayList<>(tickets); }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String reply;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath().substring("/api/v1".length());
            String app = exchange.getRequestHeaders().getFirst("zak");
            String uuid = exchange.getRequestHeaders().getFirst("uuid");
            if (path.startsWith("/icons/")) {
                // the promoted apps' icons (what their "appicon" names): a plain PNG, no app id needed
                java.awt.image.BufferedImage icon = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics graphics = icon.getGraphics();
                // Each icon is drawn here as a plain 48x48 square of one colour taken from the
                // path's hash, so two different icon names usually get different colours but never
                // a promoted app's real artwork.
                graphics.setColor(new java.awt.Color(path.hashCode() & 0xFFFFFF));
                graphics.fillRect(0, 0, 48, 48);
                java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
                javax.imageio.ImageIO.write(icon, "png", png);
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.size());
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(png.toByteArray());
                }
                return;
            }
            if (app == null || !data.getJSONObject("apps").has(app)) {
                code = 401;
                reply = status(4001).put("message", "unknown app id").toString();
            } else {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                Map<String, byte[]> multipart = type != null && type.startsWith("multipart/form-data") ? multipart(raw, type) : null;
                JSONObject answer = answer(app, uuid, path, exchange.getRequestURI().getRawQuery(), multipart != null || body.isEmpty() ? new JSONObject() : new JSONObject(body),
                        multipart, exchange.getRequestHeaders().getFirst("guestmam"));
                if (answer == null) {
                    code = 404;
                    answer = status(4004).put("message", "unknown request " + path);
                }
                reply = answer.toString();
            }
        } catch (Exception e) {
            code = 400;
            reply = "{\"status\":4000,\"message\":" + JSONObject.quote("" + e) + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject status(int status) throws Exception {
        return new JSONObject().put("status", status);
    }

    private synchronized JSONObject answer(String app, String uuid, String path, String rawQuery, JSONObject body, Map<String, byte[]> multipart, String guestMam) throws Exception {
        String query = rawQuery == null ? null : java.net.URLDecoder.decode(rawQuery, "UTF-8");
        String[] parts = path.replaceAll("^/|/$", "").split("/");
        // /devices/{id}/... : the device must be registered, by this app and this handset
        String device = null;
        if (parts.length > 1 && parts[0].equals("devices") && !parts[1].equals("update")) {
            device = parts[1];
            JSONObject known = devices.get(device);
            if (known == null || !known.getString("app").equals(app) || uuid != null && !known.getString("uuid").equals(uuid)) {
                return status(4005).put("message", "unknown device " + device);
            }
            parts = java.util.Arrays.copyOfRange(parts, 2, parts.length);
        } else if (!path.startsWith("/devices")) {
            device = deviceOf(app, uuid);
        }
        String what = parts.length == 0 ? "" : parts[0];
        if (path.equals("/devices") || path.equals("/devices/update")) {
            // register, or update the handset's earlier registration
            String id = deviceOf(app, uuid);
            if (id == null) {
                id = "dev" + (devices.size() + 1);
            }
            devices.put(id, new JSONObject().put("uuid", uuid).put("app", app).put("deviceinfo", body));
            return status(2000).put("data", id);
        }
        switch (what) {
            case "stats":
                if (query != null && query.startsWith("codes=")) {
                    sessions.add(new JSONObject().put("device", "" + device).put("codes", query.substring(6))
                            .put("sessioninfo", body.optJSONObject("sessioninfo")));
                    return status(2000);
                }
                JSONArray s = body.optJSONArray("screens");
                JSONArray e = body.optJSONArray("events");
                for (int i = 0; s != null && i < s.length(); i++) {
                    screens.add(s.getJSONObject(i).put("device", "" + device));
                }
                for (int i = 0; e != null && i < e.length(); i++) {
                    events.add(e.getJSONObject(i).put("device", "" + device));
                }
                if (body.has("sessioninfo")) {
                    sessions.add(new JSONObject().put("device", "" + device).put("sessioninfo", body.get("sessioninfo")));
                }
                return status(2000).put("data", new JSONObject().put("screens", s == null ? 0 : s.length()).put("events", e == null ? 0 : e.length()));
            case "crashes":
                JSONObject crash = body.getJSONObject("crashinfo").put("device", "" + device);
                crashes.add(crash);
                return status(2000).put("data", "crash" + crashes.size());
            case "remoteconfig":
                return status(2000).put("result", new JSONObject().put("configurations",
                        data.getJSONObject("apps").getJSONObject(app).getJSONObject("configurations").toString()));
            case "users":
                if (parts.length == 1) {
                    String id = "user" + (users.size() + 1);
                    users.put(id, new JSONObject().put("device", "" + device).put("app", app).put("optout", false));
                    return status(2000).put("data", id);
                }
                JSONObject user = users.get(parts[1]);
                if (user == null) {
                    return status(4006).put("message", "unknown user " + parts[1]);
                }
                if (parts.length > 2 && parts[2].equals("optout")) {
                    user.put("optout", query != null && query.contains("status=true"));
                } else if (parts.length > 2 && parts[2].equals("devices")) {
                    user.put("device", "" + deviceOf(app, uuid));
                    return status(2000).put("data", "" + deviceOf(app, uuid));
                } else if (parts.length > 2 && parts[2].equals("fields")) {
                    user.put("fieldsupdated", true);
                }
                return status(2000);
            case "crosspromo":
                if (parts.length == 3 && parts[2].equals("click")) {
                    promoClicks.add(parts[1]);
                    return status(2000);
                }
                // the app's promoted apps, their icons given as addresses on this stand-in
                JSONObject promo = new JSONObject(data.getJSONObject("apps").getJSONObject(app).optJSONObject("crosspromo").toString());
                for (java.util.Iterator<String> kinds = promo.keys(); kinds.hasNext(); ) {
                    String kind = kinds.next();
                    for (int i = 0; i < promo.getJSONArray(kind).length(); i++) {
                        JSONObject info = promo.getJSONArray(kind).getJSONObject(i).getJSONObject("appinfo");
                        info.put("appicon", "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v1/" + info.getString("appicon"));
                    }
                }
                return new JSONObject().put("result", "success").put("data", promo);
            case "updates":
                JSONObject update = data.getJSONObject("apps").getJSONObject(app).optJSONObject("update");
                if (parts.length == 3 && parts[2].equals("stats")) {
                    if (update == null || !update.getString("updateid").equals(parts[1])) {
                        return status(4007).put("message", "unknown update " + parts[1]);
                    }
                    updateEvents.add(parts[1] + ":" + query.replace("event=", ""));
                    return status(2000);
                }
                // an update is pending when the app's version (query "version=") is not the latest
                String version = query == null ? "" : query.replace("version=", "");
                JSONObject result = new JSONObject().put("hasupdate", update != null && !update.getString("version").equals(version));
                if (update != null) {
                    result.put("updateid", update.getString("updateid")).put("CurrentVersion", update.getString("version"))
                            .put("updatedetails", new JSONObject().put("option", update.getString("option"))
                                    .put("reminder", update.getString("reminder")).put("storeurl", update.getString("storeurl"))
                                    .put("feature", update.getString("description")).put("featuretitle", update.getString("title")));
                }
                return status(2000).put("result", result.toString());
            case "feedback":
                if (parts.length == 3 && parts[2].equals("attachments")) {
                    // one image of a ticket this app sent: a PNG in the part "attachment"
                    int number = Integer.parseInt(parts[1]);
                    byte[] png = multipart == null ? null : multipart.get("attachment");
                    if (number < 1 || number > tickets.size() || !tickets.get(number - 1).getString("app").equals(app)) {
                        return status(4008).put("message", "unknown ticket " + parts[1]);
                    }
                    if (png == null || png.length < 24 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
                        return status(4009).put("message", "no PNG in the part attachment");
                    }
                    java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(png, 16, 8);
                    tickets.get(number - 1).getJSONArray("attachments").put(new JSONObject().put("bytes", png.length)
                            .put("width", header.getInt()).put("height", header.getInt()).put("png", java.util.Base64.getEncoder().encodeToString(png)));
                    return status(2000);
                }
                // a ticket: its details in the query's feedinfo, the system logs and diagnostic info as files
                JSONObject ticket = new JSONObject().put("app", app).put("device", "" + device).put("attachments", new JSONArray());
                for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    if (keyValue.length == 2 && !keyValue[1].isEmpty()) {
                        String value = java.net.URLDecoder.decode(keyValue[1], "UTF-8");
                        ticket.put(keyValue[0], keyValue[0].equals("feedinfo") ? new JSONObject(value) : value);
                    }
                }
                if (!ticket.has("feedinfo")) {
                    return status(4000).put("message", "no feedinfo");
                }
                for (Map.Entry<String, byte[]> file : (multipart == null ? new LinkedHashMap<String, byte[]>() : multipart).entrySet()) {
                    ticket.put(file.getKey(), new String(file.getValue(), StandardCharsets.UTF_8));
                }
                if (guestMam != null) {
                    ticket.put("guestmam", guestMam);
                }
                tickets.add(ticket);
                return status(2000).put("data", tickets.size());
            case "optout":
                return status(2000).put("data", new JSONObject().put("device", "" + device).put("optout", query != null && query.contains("status=true")));
            default:
                return null;
        }
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(byte[] raw, String type) {
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        String mark = new String(boundary, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        for (String part : text.split(java.util.regex.Pattern.quote(mark))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headerEnd < 0 || name < 0 || name > headerEnd) {
                continue;
            }
            String content = part.substring(headerEnd + 4);
            content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private String deviceOf(String app, String uuid) throws Exception {
        for (Map.Entry<String, JSONObject> entry : devices.entrySet()) {
            if (entry.getValue().getString("app").equals(app) && entry.getValue().getString("uuid").equals(uuid)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
