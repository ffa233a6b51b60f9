// Stand-in for a Traccar GPS tracking server's OsmAnd-protocol HTTP endpoint (for local testing only).
// Accepts position reports as GET /?deviceid=..&lat=..&lon=..&timestamp=..&speed=..&bearing=..
// &altitude=..&accuracy=..&hdop=..&batt=..  -> 200 "OK" if deviceid, lat and lon are valid, else 400.
// Run: java stubs/TraccarServer.java [port]        (default port 5055)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Imitates Traccar's OsmAnd endpoint: a request to path / whose query has a non-blank deviceid,
 * lat within ±90 and lon within ±180 is logged and answered 200 OK, and anything else gets 400
 * with the reason.
 */
public class TraccarServer {
    static final String[] FIELDS = {"timestamp", "speed", "bearing", "altitude", "accuracy", "hdop", "batt"};

    static Map<String, String> parseQuery(String query) {
        Map<String, String> m = new LinkedHashMap<>();
        if (query == null) return m;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Returns null if the coordinate is a valid double within [-limit, limit], else a reason. */
    static String checkCoord(String name, String value, double limit) {
        if (value == null || value.isBlank()) return "missing " + name;
        try {
            double d = Double.parseDouble(value.trim());
            if (Double.isNaN(d) || d < -limit || d > limit) return name + " out of range: " + value;
            return null;
        } catch (NumberFormatException e) {
            return name + " not a number: " + value;
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        Map<String, String> q;
        String reason = null;
        try {
            q = parseQuery(ex.getRequestURI().getRawQuery());
        } catch (IllegalArgumentException e) {
            q = Map.of();
            reason = "bad URL encoding";
        }
        if (reason == null && !ex.getRequestURI().getPath().equals("/")) reason = "unknown path " + ex.getRequestURI().getPath();
        String id = q.get("deviceid");
        // Only deviceid is read as the device key, so a report that sends id= instead, which
        // Traccar also accepts, is rejected here.
        if (reason == null && (id == null || id.isBlank())) reason = "missing deviceid";
        if (reason == null) reason = checkCoord("lat", q.get("lat"), 90);
        if (reason == null) reason = checkCoord("lon", q.get("lon"), 180);

        int status;
        if (reason == null) {
            StringBuilder sb = new StringBuilder("ACCEPTED deviceid=" + id + " lat=" + q.get("lat") + " lon=" + q.get("lon"));
            for (String f : FIELDS) if (q.containsKey(f)) sb.append(' ').append(f).append('=').append(q.get(f));
            System.out.println(sb);
            status = 200;
        } else {
            System.out.println("REJECTED (" + reason + ") " + ex.getRequestMethod() + " " + ex.getRequestURI());
            status = 400;
        }
        byte[] body = (status == 200 ? "OK" : "Bad Request: " + reason).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5055;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ex -> {
            try { handle(ex); } catch (Exception e) { e.printStackTrace(); ex.close(); }
        });
        server.start();
        System.out.println("Traccar (OsmAnd protocol) stand-in listening on port " + port);
    }
}
