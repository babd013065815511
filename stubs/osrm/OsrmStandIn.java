/*
 * Stand-in for an OSRM routing server, written for this project. It is NOT OSRM and contains no
 * OSRM code: it answers a small part of the OSRM v5 HTTP API (table and route services) with
 * straight-line estimates, so the first-mile code can run where no OSRM server is installed.
 *
 * Distances are great-circle (haversine) distances between the given coordinates; durations use a
 * fixed speed per profile, matching TransportMode.avgSpeedInKmh (walking 5, cycling 15,
 * driving 35 km/h). There is no road network, no snapping and no routing.
 *
 * Start it (plain JDK 17, no dependencies), from the project root:
 *     java stubs/osrm/OsrmStandIn.java 5000
 * It listens on 127.0.0.1 only, on the given port (default 5000), until killed. Point the settings
 * at it, e.g. osrm.table.<profile>.api.url=http://localhost:5000/table/v1/ and
 * osrm.route.<profile>.api.url=http://localhost:5000/route/v1/.
 * In-process (e.g. tests): HttpServer s = OsrmStandIn.start(port); ... s.stop(0);
 *
 * Requests:
 *     GET /table/v1/{profile}/{lon,lat;lon,lat;...}[?sources=i;j|all&destinations=k;l|all]
 *         -> {"code":"Ok","durations":[[seconds, ...], ...]}   (whole seconds, row per source)
 *     GET /route/v1/{profile}/{lon,lat;lon,lat;...}[?geometries=geojson&overview=full|false]
 *         -> {"code":"Ok","routes":[{"duration":s,"distance":m,"geometry":{"type":"LineString",...}}]}
 * Profiles (any case): driving/car, cycling/bike/bicycle, walking/foot.
 * Errors answer HTTP 400 with {"code":"InvalidUrl|InvalidQuery|InvalidOptions","message":"..."}.
 */
package osrm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class OsrmStandIn {

    private static final double EARTH_RADIUS_M = 6_371_000.0;
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");

    private OsrmStandIn() {
    }

    /** Thrown for a bad request; becomes an HTTP 400 answer with the given OSRM error code. */
    private static final class BadRequest extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        BadRequest(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 5000;
        if (args.length > 0) {
            try {
                port = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                System.err.println("usage: java stubs/osrm/OsrmStandIn.java [port]");
                System.exit(2);
            }
        }
        HttpServer server = start(port);
        System.out.println("OSRM stand-in listening on http://127.0.0.1:"
            + server.getAddress().getPort() + "/ (table/v1, route/v1)");
    }

    /**
     * Starts the stand-in on 127.0.0.1:port (0 picks a free port, see getAddress().getPort()).
     * Stop it with stop(0) on the returned server.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", OsrmStandIn::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                throw new BadRequest("InvalidUrl", "Only GET requests are supported");
            }
            body = answer(exchange.getRequestURI().getPath(), parseQuery(exchange.getRequestURI().getRawQuery()));
        } catch (BadRequest e) {
            status = 400;
            body = "{\"code\":\"" + e.code + "\",\"message\":" + jsonString(e.getMessage()) + "}";
        } catch (RuntimeException e) {
            status = 500;
            body = "{\"code\":\"InternalError\",\"message\":" + jsonString(String.valueOf(e)) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Dispatches /{service}/{version}/{profile}/{coordinates} and returns the JSON answer. */
    private static String answer(String path, Map<String, String> query) throws BadRequest {
        String[] parts = path.split("/", -1);
        if (parts.length != 5 || !parts[0].isEmpty()) {
            throw new BadRequest("InvalidUrl",
                "Expected /{service}/v1/{profile}/{lon,lat;lon,lat;...}, got " + path);
        }
        String service = parts[1];
        if (!service.equals("table") && !service.equals("route")) {
            throw new BadRequest("InvalidUrl", "Unknown service '" + service + "' (only table and route)");
        }
        if (!parts[2].equals("v1")) {
            throw new BadRequest("InvalidUrl", "Unknown version '" + parts[2] + "' (only v1)");
        }
        double speedMps = speedInMps(parts[3]);
        double[][] coords = parseCoordinates(parts[4]);
        return service.equals("table") ? table(coords, speedMps, query) : route(coords, speedMps, query);
    }

    /**
     * osrm-routed serves the one profile its data was prepared with, so this path segment does not
     * set its speed; here the segment picks the speed and an unknown name gets a 400 answer.
     */
    private static double speedInMps(String profile) throws BadRequest {
        double kmh;
        switch (profile.toLowerCase(Locale.ROOT)) {
            case "walking":
            case "foot":
                kmh = 5;
                break;
            case "cycling":
            case "bike":
            case "bicycle":
                kmh = 15;
                break;
            case "driving":
            case "car":
                kmh = 35;
                break;
            default:
                throw new BadRequest("InvalidUrl",
                    "Unknown profile '" + profile + "' (driving/car, cycling/bike, walking/foot)");
        }
        return kmh / 3.6;
    }

    /** Parses "lon,lat;lon,lat;..." into {lon, lat} pairs. */
    private static double[][] parseCoordinates(String text) throws BadRequest {
        String[] pairs = text.split(";", -1);
        if (pairs.length < 2) {
            throw new BadRequest("InvalidQuery", "At least two coordinates are required, got '" + text + "'");
        }
        double[][] coords = new double[pairs.length][];
        for (int i = 0; i < pairs.length; i++) {
            String[] lonLat = pairs[i].split(",", -1);
            if (lonLat.length != 2 || !NUMBER.matcher(lonLat[0]).matches() || !NUMBER.matcher(lonLat[1]).matches()) {
                throw new BadRequest("InvalidQuery",
                    "Coordinate " + i + " ('" + pairs[i] + "') is not a lon,lat pair of numbers");
            }
            double lon = Double.parseDouble(lonLat[0]);
            double lat = Double.parseDouble(lonLat[1]);
            if (lon < -180 || lon > 180 || lat < -90 || lat > 90) {
                throw new BadRequest("InvalidQuery",
                    "Coordinate " + i + " ('" + pairs[i] + "') is out of range (lon -180..180, lat -90..90)");
            }
            coords[i] = new double[] {lon, lat};
        }
        return coords;
    }

    private static String table(double[][] coords, double speedMps, Map<String, String> query) throws BadRequest {
        // OSRM's table answer also holds sources and destinations arrays of snapped waypoints;
        // this one returns only code and durations.
        List<Integer> sources = parseIndexes(query.get("sources"), "sources", coords.length);
        List<Integer> destinations = parseIndexes(query.get("destinations"), "destinations", coords.length);
        StringBuilder json = new StringBuilder("{\"code\":\"Ok\",\"durations\":[");
        for (int s = 0; s < sources.size(); s++) {
            json.append(s == 0 ? "[" : ",[");
            for (int d = 0; d < destinations.size(); d++) {
                double metres = haversine(coords[sources.get(s)], coords[destinations.get(d)]);
                json.append(d == 0 ? "" : ",").append(Math.round(metres / speedMps));
            }
            json.append(']');
        }
        return json.append("]}").toString();
    }

    /** Absent or "all" means every coordinate; otherwise a ';'-separated list of indexes. */
    private static List<Integer> parseIndexes(String value, String name, int count) throws BadRequest {
        List<Integer> indexes = new ArrayList<>();
        if (value == null || value.equals("all")) {
            for (int i = 0; i < count; i++) {
                indexes.add(i);
            }
            return indexes;
        }
        for (String item : value.split(";", -1)) {
            int index;
            try {
                index = Integer.parseInt(item);
            } catch (NumberFormatException e) {
                throw new BadRequest("InvalidOptions",
                    name + " must be 'all' or ';'-separated indexes, got '" + value + "'");
            }
            if (index < 0 || index >= count) {
                throw new BadRequest("InvalidOptions",
                    name + " index " + index + " is not a coordinate index (0.." + (count - 1) + ")");
            }
            indexes.add(index);
        }
        return indexes;
    }

    private static String route(double[][] coords, double speedMps, Map<String, String> query) throws BadRequest {
        // OSRM defaults geometries to polyline and overview to simplified; here the defaults are
        // geojson and full, polyline and polyline6 are refused, and simplified gives the same line
        // through the given points as full.
        String geometries = query.getOrDefault("geometries", "geojson");
        if (!geometries.equals("geojson")) {
            throw new BadRequest("InvalidOptions", "This stand-in only supports geometries=geojson");
        }
        String overview = query.getOrDefault("overview", "full");
        if (!overview.equals("full") && !overview.equals("simplified") && !overview.equals("false")) {
            throw new BadRequest("InvalidOptions", "overview must be full, simplified or false");
        }
        double metres = 0;
        for (int i = 1; i < coords.length; i++) {
            metres += haversine(coords[i - 1], coords[i]);
        }
        // The route has no legs, weight or weight_name, and the answer has no waypoints array,
        // though OSRM includes all of them.
        StringBuilder json = new StringBuilder("{\"code\":\"Ok\",\"routes\":[{");
        json.append("\"duration\":").append(String.format(Locale.ROOT, "%.1f", metres / speedMps));
        json.append(",\"distance\":").append(String.format(Locale.ROOT, "%.1f", metres));
        if (!overview.equals("false")) {
            json.append(",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[");
            for (int i = 0; i < coords.length; i++) {
                json.append(i == 0 ? "" : ",")
                    .append(String.format(Locale.ROOT, "[%.6f,%.6f]", coords[i][0], coords[i][1]));
            }
            json.append("]}");
        }
        return json.append("}]}").toString();
    }

    /** Great-circle distance in metres between two {lon, lat} points. */
    private static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[1] - a[1]);
        double dLon = Math.toRadians(b[0] - a[0]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static Map<String, String> parseQuery(String rawQuery) throws BadRequest {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String param : rawQuery.split("&")) {
            int eq = param.indexOf('=');
            String key = eq < 0 ? param : param.substring(0, eq);
            String value = eq < 0 ? "" : param.substring(eq + 1);
            try {
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new BadRequest("InvalidUrl", "Malformed query parameter '" + param + "'");
            }
        }
        return query;
    }

    /** JSON string literal, kept ASCII (the client decodes with the platform charset). */
    private static String jsonString(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
