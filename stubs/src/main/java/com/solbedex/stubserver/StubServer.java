/*
 * Stand-in for the SDK's backend server, for the tests and the example on this machine.
 * An HTTP server on 127.0.0.1 (any free port) serving the SDK's API from a local fence file:
 * it registers installs, lists fences near a point, decides from each observation (location,
 * beacons) which fences an install entered, left, dwelled in or crossed, applies event
 * cooldowns, and keeps posted error reports. Every answer is computed, none is canned.
 *
 * Fence file (JSON): {"fences":[{"id", "name", "type": "point"|"polygon"|"line"|"beacon",
 *   "location": WKT in "lon lat" order, "radius" (metres, point fences), "uuid", "major",
 *   "minor", "proximity" (beacon fences), "attributes": {string map, optional},
 *   "events": [{"id", "type": "entry"|"exit"|"dwell"|"crossing", "dwellWindow" (s),
 *   "cooldownPeriod" (s), "data": {optional}}]}]}. Other top-level keys are ignored.
 */
package com.solbedex.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final Pattern INSTALL_PATH = Pattern.compile("/install/(\\d+)");
    private static final List<String> PROXIMITIES = List.of("immediate", "near", "far", "unknown");
    private static final double EARTH_RADIUS_M = 6371000;

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final GeometryFactory geometryFactory = new GeometryFactory();
    private final List<Fence> fences = new ArrayList<>();
    private final Map<Long, Install> installs = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final List<String> errorReports = new ArrayList<>();
    private long lastObservationId;
    private final HttpServer server;

    private static class Fence {
        long id;
        String name, type, location, uuid, proximity;
        Geometry geometry;
        double radius;
        int major, minor;
        Map<String, String> attributes = new LinkedHashMap<>();
        List<Event> events = new ArrayList<>();
    }

    private static class Event {  // serialised as is (without data) in the fence list
        long id;
        String type;
        long dwellWindow, cooldownPeriod;
        transient JsonObject data;
    }

    private static class Install {
        String instanceId;
        final Map<Long, Long> enteredAt = new HashMap<>();  // fence id -> entry time (ms), present while inside
        final Set<Event> dwellSent = new HashSet<>();        // dwell events already sent for the current stay
        final Map<Event, Long> lastFired = new HashMap<>();  // event -> last fire time (ms)
        Coordinate previous;                                 // last observed location, x = longitude, y = latitude
    }

    public StubServer(String fenceFileJson) throws IOException {
        JsonObject root = JsonParser.parseString(fenceFileJson).getAsJsonObject();
        if (root.has("fences")) {
            for (JsonElement element : root.getAsJsonArray("fences")) {
                fences.add(parseFence(element.getAsJsonObject()));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubServer start(Path fenceFile) throws IOException {
        return new StubServer(Files.readString(fenceFile, StandardCharsets.UTF_8));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<String> errorReports() {
        return new ArrayList<>(errorReports);
    }

    public synchronized String instanceId(long installId) {
        Install install = installs.get(installId);
        return install == null ? null : install.instanceId;
    }

    // ---- fence file ----

    private Fence parseFence(JsonObject o) {
        Fence f = new Fence();
        f.id = o.get("id").getAsLong();
        f.name = string(o, "name");
        f.type = string(o, "type");
        f.location = string(o, "location");
        f.radius = o.has("radius") && !o.get("radius").isJsonNull() ? o.get("radius").getAsDouble() : 0;
        f.uuid = string(o, "uuid");
        f.major = integer(o, "major");
        f.minor = integer(o, "minor");
        f.proximity = string(o, "proximity");
        if (f.location != null) {
            try {
                f.geometry = new WKTReader(geometryFactory).read(f.location);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Fence " + f.id + ": bad WKT " + f.location, e);
            }
        }
        if (o.has("attributes") && o.get("attributes").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("attributes").entrySet()) {
                JsonElement v = e.getValue();
                f.attributes.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.isJsonNull() ? null : v.toString());
            }
        }
        if (o.has("events")) {
            for (JsonElement element : o.getAsJsonArray("events")) {
                JsonObject eo = element.getAsJsonObject();
                Event e = new Event();
                e.id = eo.get("id").getAsLong();
                e.type = string(eo, "type");
                e.dwellWindow = integer(eo, "dwellWindow");
                e.cooldownPeriod = integer(eo, "cooldownPeriod");
                e.data = eo.has("data") && eo.get("data").isJsonObject() ? eo.getAsJsonObject("data") : null;
                f.events.add(e);
            }
        }
        return f;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    // ---- HTTP ----

    private static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                requests.add(method + " " + path);
                answer = gson.toJson(route(method, path, exchange.getRequestURI().getRawQuery(), body));
            }
        } catch (HttpError e) {
            status = e.status;
            answer = error(e.getMessage());
        } catch (RuntimeException e) {  // malformed JSON or numbers in the request
            status = 400;
            answer = error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return gson.toJson(o);
    }

    private JsonElement route(String method, String path, String query, String body) {
        String p = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        boolean post = method.equals("POST");
        if (post && p.equals("/install")) {
            return register(JsonParser.parseString(body).getAsJsonObject());
        }
        if (post && p.equals("/install/error")) {
            errorReports.add(body);
            return new JsonObject();
        }
        if (method.equals("GET") && p.equals("/install/location")) {
            return nearbyFences(query);
        }
        Matcher m = INSTALL_PATH.matcher(p);
        if ((post || method.equals("PUT")) && m.matches()) {
            return update(Long.parseLong(m.group(1)), JsonParser.parseString(body).getAsJsonObject());
        }
        if (post && p.equals("/observation")) {
            return observe(JsonParser.parseString(body).getAsJsonObject());
        }
        throw new HttpError(404, "No such resource: " + method + " " + path);
    }

    // ---- installs ----

    private JsonObject register(JsonObject request) {
        String appKey = string(request, "appKey");
        if (appKey == null || appKey.isEmpty()) throw new HttpError(400, "appKey is required");
        long id = installs.size() + 1;
        Install install = new Install();
        install.instanceId = string(request, "instanceId");
        installs.put(id, install);
        return installIdAnswer(id);
    }

    private JsonObject update(long installId, JsonObject request) {
        install(installId).instanceId = string(request, "instanceId");
        return installIdAnswer(installId);
    }

    private static JsonObject installIdAnswer(long id) {
        JsonObject o = new JsonObject();
        o.addProperty("installId", id);
        return o;
    }

    private Install install(long installId) {
        Install install = installs.get(installId);
        if (install == null) throw new HttpError(404, "Unknown install " + installId);
        return install;
    }

    // ---- fences near a point ----

    private JsonArray nearbyFences(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        for (String key : List.of("installId", "latitude", "longitude", "radius")) {
            if (!params.containsKey(key)) throw new HttpError(400, key + " is required");
        }
        Install install = install(Long.parseLong(params.get("installId")));
        double lat = Double.parseDouble(params.get("latitude"));
        double lon = Double.parseDouble(params.get("longitude"));
        double radius = Double.parseDouble(params.get("radius"));
        Point point = geometryFactory.createPoint(new Coordinate(lon, lat));
        long now = System.currentTimeMillis();

        JsonArray answer = new JsonArray();
        for (Fence f : fences) {
            if (f.geometry != null && distance(f.geometry, point) > radius) continue;
            Long entered = install.enteredAt.get(f.id);
            JsonObject o = new JsonObject();
            o.addProperty("id", f.id);
            o.addProperty("name", f.name);
            o.addProperty("type", f.type);
            o.addProperty("location", f.location);
            o.addProperty("radius", (int) f.radius);
            o.addProperty("uuid", f.uuid);
            o.addProperty("major", f.major);
            o.addProperty("minor", f.minor);
            o.addProperty("proximity", f.proximity);
            o.addProperty("inside", entered != null);
            o.addProperty("dwelledSeconds", entered == null ? 0 : (now - entered) / 1000);
            o.add("attributes", gson.toJsonTree(f.attributes));
            JsonArray events = new JsonArray();
            for (Event e : f.events) {
                JsonObject eo = gson.toJsonTree(e).getAsJsonObject();
                eo.addProperty("cooldownCurrent", cooldownCurrent(install, e, now));
                events.add(eo);
            }
            o.add("events", events);
            answer.add(o);
        }
        return answer;
    }

    /** Metres from the point to the nearest point of the geometry. */
    private static double distance(Geometry geometry, Point point) {
        Coordinate nearest = DistanceOp.nearestPoints(geometry, point)[0];
        return haversine(nearest.y, nearest.x, point.getY(), point.getX());
    }

    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Seconds since the event last fired for this install while still in cooldown, else -1. */
    private static long cooldownCurrent(Install install, Event e, long now) {
        Long fired = install.lastFired.get(e);
        if (fired == null || now - fired >= e.cooldownPeriod * 1000) {
            return -1;
        }
        return (now - fired) / 1000;
    }

    // ---- observations ----

    private JsonObject observe(JsonObject request) {
        if (!request.has("installId") || request.get("installId").isJsonNull()) throw new HttpError(400, "installId is required");
        Install install = install(request.get("installId").getAsLong());
        JsonObject location = request.has("location") && request.get("location").isJsonObject()
                ? request.getAsJsonObject("location") : null;
        if (location == null || !location.has("latitude") || !location.has("longitude")) {
            throw new HttpError(400, "location with latitude and longitude is required");
        }
        Coordinate here = new Coordinate(location.get("longitude").getAsDouble(), location.get("latitude").getAsDouble());
        Point point = geometryFactory.createPoint(here);
        JsonArray beacons = request.has("beacons") && request.get("beacons").isJsonArray()
                ? request.getAsJsonArray("beacons") : new JsonArray();
        long now = System.currentTimeMillis();

        JsonArray events = new JsonArray();
        for (Fence f : fences) {
            if ("line".equals(f.type)) {
                if (f.geometry != null && install.previous != null && !install.previous.equals2D(here)
                        && geometryFactory.createLineString(new Coordinate[]{install.previous, here}).intersects(f.geometry)) {
                    fire(install, f, "crossing", now, events);
                }
                continue;
            }
            boolean inside = isInside(f, point, beacons);
            Long entered = install.enteredAt.get(f.id);
            if (inside && entered == null) {
                install.enteredAt.put(f.id, now);
                entered = now;
                f.events.forEach(install.dwellSent::remove);
                fire(install, f, "entry", now, events);
            } else if (!inside && entered != null) {
                install.enteredAt.remove(f.id);
                f.events.forEach(install.dwellSent::remove);
                fire(install, f, "exit", now, events);
            }
            if (inside) {
                for (Event e : f.events) {
                    if ("dwell".equals(e.type) && !install.dwellSent.contains(e) && now - entered >= e.dwellWindow * 1000) {
                        install.dwellSent.add(e);
                        fireEvent(install, f, e, now, events);
                    }
                }
            }
        }
        install.previous = here;

        JsonObject answer = new JsonObject();
        answer.addProperty("id", ++lastObservationId);
        answer.add("events", events);
        return answer;
    }

    private boolean isInside(Fence f, Point point, JsonArray beacons) {
        if ("beacon".equals(f.type)) {
            for (JsonElement element : beacons) {
                JsonObject b = element.getAsJsonObject();
                String uuid = string(b, "uuid");
                if (uuid != null && uuid.equalsIgnoreCase(f.uuid) && integer(b, "major") == f.major
                        && integer(b, "minor") == f.minor && rank(string(b, "proximity")) <= rank(f.proximity)) {
                    return true;
                }
            }
            return false;
        }
        if (f.geometry == null) return false;
        if ("point".equals(f.type)) {
            Coordinate centre = f.geometry.getCoordinate();
            return haversine(centre.y, centre.x, point.getY(), point.getX()) <= f.radius;
        }
        return f.geometry.contains(point);
    }

    private static int rank(String proximity) {
        int i = proximity == null ? -1 : PROXIMITIES.indexOf(proximity.toLowerCase());
        return i < 0 ? PROXIMITIES.size() - 1 : i;
    }

    /** Fires the fence's first event of this type, unless the fence has none or it is in cooldown. */
    private void fire(Install install, Fence f, String type, long now, JsonArray events) {
        for (Event e : f.events) {
            if (type.equals(e.type)) {
                fireEvent(install, f, e, now, events);
                return;
            }
        }
    }

    private void fireEvent(Install install, Fence f, Event e, long now, JsonArray events) {
        if (cooldownCurrent(install, e, now) >= 0) return;  // in cooldown
        install.lastFired.put(e, now);
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("eventType", e.type);
        o.addProperty("proximity", "beacon".equals(f.type) ? f.proximity : null);
        o.add("data", e.data);
        events.add(o);
    }
}
