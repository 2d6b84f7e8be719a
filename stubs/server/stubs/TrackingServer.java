/*
 * A plain stand-in for the tracking server that the app signs in to. The real server, which
 * commands the trackers in the vehicles, cannot be had here. This one serves the endpoints of
 * APIService.WebService and the web socket api/socket from a JSON data file, on 127.0.0.1 at a
 * free port, in the same JVM as the tests (MockWebServer with a Dispatcher).
 *
 * Data file: {"users":[{... "password", "attributes":{}}], "devices":[{id, name, status,
 * positionId, lastUpdate, category, contact, photo}], "positions":[{id, deviceId, latitude,
 * longitude, speed, course, fixTime, address, attributes}], "trips":[...], "stops":[...],
 * "route":[...]}. Report rows carry their deviceId; dates are ISO-8601 strings such as
 * "2026-12-18T09:30:00.000+00:00". A device's latest position is the one its positionId names.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class TrackingServer {

    private final ObjectMapper mapper = new ObjectMapper();
    private final MockWebServer server = new MockWebServer();
    private final JsonNode data;
    private final Map<String, Long> sessions = new HashMap<>();
    private final List<ObjectNode> commands = new ArrayList<>();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();

    private TrackingServer(File dataFile) throws IOException {
        data = mapper.readTree(dataFile);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
    }

    /** Reads the data file and starts serving at a free port of the loopback address. */
    public static TrackingServer start(File dataFile) throws IOException {
        TrackingServer trackingServer = new TrackingServer(dataFile);
        trackingServer.server.start(InetAddress.getLoopbackAddress(), 0);
        return trackingServer;
    }

    /** "http://127.0.0.1:PORT", without a trailing slash (the app's "url" setting). */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort();
    }

    /** Stores the position as its device's latest and sends it to every open socket. */
    public void sendPosition(String positionJson) {
        ObjectNode position = read(positionJson);
        synchronized (this) {
            ArrayNode positions = (ArrayNode) data.get("positions");
            long id = 0;
            for (JsonNode p : positions) {
                id = Math.max(id, p.path("id").asLong());
            }
            if (!position.hasNonNull("id")) {
                position.put("id", id + 1);
            }
            positions.add(position);
            ObjectNode device = find("devices", "id", position.path("deviceId").asLong());
            if (device != null) {
                device.put("positionId", position.get("id").asLong());
                device.set("lastUpdate", position.get("fixTime"));
            }
        }
        ObjectNode message = mapper.createObjectNode();
        message.putArray("positions").add(position);
        for (WebSocket socket : sockets) {
            socket.send(message.toString());
        }
    }

    /**
     * Drops the connection of every open socket, as a server that goes away does: the app's
     * socket fails. (A close frame alone would wait for the app's answer, which it never sends, and
     * the server side of a MockWebServer socket cannot be cancelled, so its connection is closed.)
     */
    public void closeSockets() {
        for (WebSocket socket : sockets) {
            try {
                Field streams = RealWebSocket.class.getDeclaredField("streams");
                streams.setAccessible(true);
                RealWebSocket.Streams open = (RealWebSocket.Streams) streams.get(socket);
                if (open != null) {
                    open.getSink().close();
                }
            } catch (ReflectiveOperationException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
        sockets.clear();
    }

    /** The commands POSTed to api/commands/send, oldest first. */
    public synchronized List<ObjectNode> commands() {
        return new ArrayList<>(commands);
    }

    /** The stored user with that id (password included), or null. */
    public synchronized ObjectNode user(long id) {
        ObjectNode user = find("users", "id", id);
        return user == null ? null : user.deepCopy();
    }

    public void shutdown() throws IOException {
        closeSockets();
        server.shutdown();
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String method = request.getMethod();

        if (method.equals("POST") && path.equals("/api/session")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : request.getBody().readUtf8().split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    form.put(decode(kv[0]), decode(kv[1]));
                }
            }
            ObjectNode user = signIn(form.get("email"), form.get("password"));
            if (user == null) {
                return status(401, "Unauthorized");
            }
            String session = UUID.randomUUID().toString().replace("-", "");
            sessions.put(session, user.get("id").asLong());
            return json(withoutPassword(user)).addHeader("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        }

        if (authenticated(request) == null) {
            return status(401, "Unauthorized");
        }

        if (method.equals("GET") && path.equals("/api/socket")) {
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    sockets.add(webSocket);
                    ObjectNode message = mapper.createObjectNode();
                    synchronized (TrackingServer.this) {
                        message.set("devices", data.get("devices").deepCopy());
                        message.set("positions", latestPositions());
                    }
                    webSocket.send(message.toString());
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    sockets.remove(webSocket);
                    webSocket.close(code, null);
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    sockets.remove(webSocket);
                }
            });
        }
        if (method.equals("GET") && path.equals("/api/devices")) {
            return json(data.get("devices"));
        }
        if (method.equals("GET") && path.equals("/api/positions")) {
            String id = url.queryParameter("id");
            if (id == null) {
                return json(latestPositions());
            }
            ArrayNode answer = mapper.createArrayNode();
            ObjectNode position = find("positions", "id", Long.parseLong(id));
            if (position != null && position.path("deviceId").asLong() == Long.parseLong(url.queryParameter("deviceId"))) {
                answer.add(position);
            }
            return json(answer);
        }
        if (method.equals("GET") && path.equals("/api/commands/send")) {
            ArrayNode types = mapper.createArrayNode();
            types.addObject().put("type", "engineStop");
            types.addObject().put("type", "engineResume");
            return json(types);
        }
        if (method.equals("POST") && path.equals("/api/commands/send")) {
            // Only stores the command and echoes it back; nothing is sent to any tracker, unlike
            // the real server, which commands the trackers in the vehicles.
            ObjectNode command = read(request.getBody().readUtf8());
            commands.add(command);
            return json(command);
        }
        if (method.equals("GET") && path.startsWith("/api/reports/")) {
            long deviceId = Long.parseLong(url.queryParameter("deviceId"));
            Instant from = Instant.parse(url.queryParameter("from"));
            Instant to = Instant.parse(url.queryParameter("to"));
            switch (path) {
                case "/api/reports/trips":
                    return json(rows("trips", "startTime", deviceId, from, to));
                case "/api/reports/stops":
                    return json(rows("stops", "startTime", deviceId, from, to));
                case "/api/reports/route":
                    return json(rows("route", "fixTime", deviceId, from, to));
                case "/api/reports/summary":
                    return json(summary(deviceId, rows("trips", "startTime", deviceId, from, to)));
            }
        }
        if (method.equals("PUT") && path.startsWith("/api/users/")) {
            long id = Long.parseLong(path.substring("/api/users/".length()));
            ObjectNode sent = read(request.getBody().readUtf8());
            ObjectNode user = find("users", "id", id);
            if (user == null) {
                return status(404, "Not Found");
            }
            if (!sent.hasNonNull("password")) {
                sent.set("password", user.get("password"));
            }
            sent.put("id", id);
            user.removeAll();
            user.setAll(sent);
            return json(withoutPassword(user));
        }
        return status(404, "Not Found");
    }

    /** The signed-in user of the JSESSIONID cookie or of HTTP basic auth, or null. */
    private ObjectNode authenticated(RecordedRequest request) {
        String cookies = request.getHeader("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith("JSESSIONID=") && sessions.containsKey(cookie.substring(11))) {
                    return find("users", "id", sessions.get(cookie.substring(11)));
                }
            }
        }
        String authorization = request.getHeader("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            if (pair.length == 2) {
                return signIn(pair[0], pair[1]);
            }
        }
        return null;
    }

    private ObjectNode signIn(String email, String password) {
        for (JsonNode user : data.get("users")) {
            if (user.path("email").asText().equals(email) && user.path("password").asText().equals(password)) {
                return (ObjectNode) user;
            }
        }
        return null;
    }

    /** The position that each device's positionId names. */
    private ArrayNode latestPositions() {
        ArrayNode latest = mapper.createArrayNode();
        for (JsonNode device : data.get("devices")) {
            ObjectNode position = find("positions", "id", device.path("positionId").asLong());
            if (position != null) {
                latest.add(position.deepCopy());
            }
        }
        return latest;
    }

    /** The device's rows whose time field lies in [from, to]. */
    private ArrayNode rows(String table, String timeField, long deviceId, Instant from, Instant to) {
        ArrayNode rows = mapper.createArrayNode();
        for (JsonNode row : data.path(table)) {
            if (row.path("deviceId").asLong() == deviceId) {
                Instant time = OffsetDateTime.parse(row.path(timeField).asText()).toInstant();
                if (!time.isBefore(from) && !time.isAfter(to)) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private ArrayNode summary(long deviceId, ArrayNode trips) {
        double distance = 0, speeds = 0, maxSpeed = 0;
        long engineHours = 0;
        for (JsonNode trip : trips) {
            distance += trip.path("distance").asDouble();
            speeds += trip.path("averageSpeed").asDouble();
            maxSpeed = Math.max(maxSpeed, trip.path("maxSpeed").asDouble());
            engineHours += trip.path("duration").asLong();
        }
        ArrayNode summary = mapper.createArrayNode();
        ObjectNode row = summary.addObject();
        row.put("deviceId", deviceId);
        ObjectNode device = find("devices", "id", deviceId);
        row.put("deviceName", device == null ? null : device.path("name").asText());
        row.put("distance", distance);
        row.put("averageSpeed", trips.size() == 0 ? 0 : speeds / trips.size());
        row.put("maxSpeed", maxSpeed);
        row.put("engineHours", engineHours);
        return summary;
    }

    private ObjectNode find(String table, String field, long value) {
        for (JsonNode row : data.path(table)) {
            if (row.path(field).asLong() == value) {
                return (ObjectNode) row;
            }
        }
        return null;
    }

    private ObjectNode withoutPassword(ObjectNode user) {
        ObjectNode copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private ObjectNode read(String json) {
        try {
            return (ObjectNode) mapper.readTree(json);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static MockResponse json(JsonNode body) {
        return new MockResponse().setStatus("HTTP/1.1 200 OK")
                .setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }

    private static MockResponse status(int code, String reason) {
        return new MockResponse().setStatus("HTTP/1.1 " + code + " " + reason);
    }
}
