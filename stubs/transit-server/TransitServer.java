// Stand-in for the two servers that the app fetches from: the subway arrivals server
// (GET /arrivals/{stationId}) and the bus stop server (GET /bus_stop/{stopId}). It computes the
// arrivals of the next hour from the current time and timetable.csv beside this file.
// Run: java stubs/transit-server/TransitServer.java [port]   (binds 127.0.0.1, port 8089 by default)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TransitServer {
    record Arrival(String[] fields, int inMins, long timestamp, int departure) {}

    static final Map<String, String[]> stations = new LinkedHashMap<>();
    static final List<String[]> trainRows = new ArrayList<>();
    static final List<String[]> busRows = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        // Run from the project folder, where this path leads to the timetable.
        for (String line : Files.readAllLines(Path.of("stubs/transit-server/timetable.csv"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(",", -1);
            switch (f[0]) {
                case "station" -> stations.put(f[1], f);
                case "train" -> trainRows.add(f);
                case "bus" -> busRows.add(f);
                default -> throw new IllegalArgumentException("Unknown timetable row: " + line);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/arrivals/", exchange -> handle(exchange, arrivals(id(exchange, "/arrivals/"))));
        server.createContext("/bus_stop/", exchange -> handle(exchange, busStop(id(exchange, "/bus_stop/"))));
        server.start();
        System.out.println("Transit stand-in listening on http://127.0.0.1:" + port);
    }

    static String id(HttpExchange exchange, String prefix) {
        return exchange.getRequestURI().getPath().substring(prefix.length());
    }

    static void handle(HttpExchange exchange, String body) throws IOException {
        int status = body == null ? 404 : 200;
        byte[] bytes = (body == null ? "{\"error\": \"not found\"}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The arrivals of the next hour for rows whose columns 1 and 2 (when given) match. */
    static List<Arrival> nextHour(List<String[]> rows, String id, String direction, int firstColumn) {
        ZonedDateTime now = ZonedDateTime.now();
        List<Arrival> arrivals = new ArrayList<>();
        for (String[] row : rows) {
            if (!row[1].equals(id) || (direction != null && !row[2].equals(direction))) continue;
            int first = Integer.parseInt(row[firstColumn]);
            int headway = Integer.parseInt(row[firstColumn + 1]);
            // Today's and tomorrow's departures, so the hour before midnight sees the first trips.
            for (int day = 0; day <= 1; day++) {
                ZonedDateTime midnight = now.toLocalDate().plusDays(day).atStartOfDay(now.getZone());
                for (int minute = first; minute < 24 * 60; minute += headway) {
                    ZonedDateTime at = midnight.plusMinutes(minute);
                    long seconds = at.toEpochSecond() - now.toEpochSecond();
                    if (seconds >= 0 && seconds < 3600) {
                        arrivals.add(new Arrival(row, (int) (seconds / 60), at.toEpochSecond(), minute));
                    }
                }
            }
        }
        arrivals.sort(Comparator.comparingLong(Arrival::timestamp));
        return arrivals;
    }

    static String arrivals(String stationId) {
        String[] station = stations.get(stationId);
        if (station == null) return null;
        return "{\"uptown\": " + trains(stationId, "uptown") + ", \"downtown\": " + trains(stationId, "downtown")
                + ", \"uptown_label\": " + quote(station[2]) + ", \"downtown_label\": " + quote(station[3]) + "}";
    }

    static String trains(String stationId, String direction) {
        List<String> items = new ArrayList<>();
        for (Arrival a : nextHour(trainRows, stationId, direction, 5)) {
            String[] f = a.fields();
            String trainId = String.format("%s-%s-%s-%04d", f[3], stationId, direction, a.departure());
            items.add("{\"last_stop\": " + quote(f[4]) + ", \"line_name\": " + quote(f[3]) + ", \"in_mins\": " + a.inMins()
                    + ", \"arrival_timestamp\": " + a.timestamp() + ", \"train_id\": " + quote(trainId)
                    + ", \"is_express_diamond\": " + Boolean.parseBoolean(f[7]) + "}");
        }
        return "[" + String.join(", ", items) + "]";
    }

    static String busStop(String stopId) {
        Map<String, String> routes = new LinkedHashMap<>();
        for (String[] f : busRows) {
            if (f[1].equals(stopId)) {
                routes.putIfAbsent(f[2], "{\"id\": " + quote(f[2]) + ", \"short_name\": " + quote(f[3])
                        + ", \"route_name\": " + quote(f[4]) + ", \"color\": " + quote(f[5]) + "}");
            }
        }
        if (routes.isEmpty()) return null;
        List<String> buses = new ArrayList<>();
        for (Arrival a : nextHour(busRows, stopId, null, 7)) {
            buses.add("{\"route_id\": " + quote(a.fields()[2]) + ", \"headsign\": " + quote(a.fields()[6])
                    + ", \"arrival_text\": " + quote(a.inMins() + " min") + "}");
        }
        return "{\"buses\": [" + String.join(", ", buses) + "], \"routes\": [" + String.join(", ", routes.values()) + "]}";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
