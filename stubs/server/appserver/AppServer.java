// Stand-in for the app server behind Global.BASE_URL, which cannot be had here: JDK HttpServer and
// Gson on 127.0.0.1, in memory, seeded from data.json beside it. It serves the calls ApiClient makes.

package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AppServer {
    /** Each location type, the parent the app sends with it and the school field it lists. */
    private static final Map<String, String[]> LEVELS = Map.of(
            "states", new String[]{"country", "state"},
            "districts", new String[]{"state", "district"},
            "sub_districts", new String[]{"district", "sub_district"},
            "schools", new String[]{"sub_district", "school_id"});
    /** Each filter type, the school field it matches and the filter field that holds the value. */
    private static final Map<String, String[]> FILTER_FIELDS = Map.of(
            "country", new String[]{"country", "country"},
            "state", new String[]{"state", "state"},
            "district", new String[]{"district", "district"},
            "sub_district", new String[]{"sub_district", "subDistrict"},
            "school", new String[]{"school_id", "schoolId"});

    private final JsonArray users;
    private final JsonArray schools;
    private final Map<String, JsonObject> filters = new HashMap<>();

    private AppServer(JsonObject data) {
        users = data.getAsJsonArray("users");
        schools = data.getAsJsonArray("schools");
    }

    public static HttpServer start(int port, String dataFile) throws IOException {
        AppServer app = new AppServer(JsonParser.parseString(Files.readString(Path.of(dataFile))).getAsJsonObject());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/applifier/", app::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/server/data.json");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " "
                + exchange.getRequestURI().getPath().substring("/applifier/".length());
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        JsonObject body = route.startsWith("POST ") ? JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject() : null;

        JsonObject answer;
        switch (route) {
            case "POST register": answer = register(body); break;
            case "POST login": answer = login(body); break;
            case "GET locations": answer = locations(query); break;
            case "POST filter": answer = saveFilter(body); break;
            case "GET filter": answer = getFilter(query.get("user_id")); break;
            case "GET filtered_users": answer = filteredUsers(query.get("user_id")); break;
            case "GET following": answer = following(query.get("user_id")); break;
            default: answer = null;
        }
        byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonObject register(JsonObject body) {
        if (find(users, "phoneNumber", text(body, "phoneNumber")) != null) return refused("Phone number already registered");

        JsonObject user = body.deepCopy();
        String number = String.valueOf(users.size() + 1);
        user.addProperty("userId", "u" + number);
        user.addProperty("applifierId", text(body, "name").toLowerCase().replaceAll("[^a-z0-9]", "") + number);
        user.add("follows", new JsonArray());
        users.add(user);
        return withUser(user);
    }

    private JsonObject login(JsonObject body) {
        JsonObject user = find(users, "phoneNumber", text(body, "phoneNumber"));
        if (user == null || !text(user, "password").equals(text(body, "password"))) {
            return refused("Wrong phone number or password");
        }
        return withUser(user);
    }

    private JsonObject locations(Map<String, String> query) {
        String[] level = LEVELS.get(query.getOrDefault("type", ""));
        if (level == null) return refused("Unknown location type");
        Set<JsonObject> items = new LinkedHashSet<>();
        for (JsonElement element : schools) {
            JsonObject school = element.getAsJsonObject();
            if (!text(school, level[0]).equals(query.get(level[0]))) continue;
            JsonObject item = new JsonObject();
            item.addProperty(level[1], text(school, level[1]));
            if (level[1].equals("school_id")) item.addProperty("school_name", text(school, "school_name"));
            items.add(item);
        }
        JsonObject answer = ok();
        JsonArray data = new JsonArray();
        items.forEach(data::add);
        answer.add("data", data);
        return answer;
    }

    private JsonObject saveFilter(JsonObject body) {
        String userId = text(body, "userId");
        if (find(users, "userId", userId) == null) return refused("Unknown user");
        filters.put(userId, body);
        return ok();
    }

    private JsonObject getFilter(String userId) {
        JsonObject answer = ok();
        JsonObject filter = filters.get(userId);
        answer.add("filter", filter == null ? JsonNull.INSTANCE : filter);
        return answer;
    }

    /** Counts the other users whose school lies in the place of the saved filter; "all" counts each. */
    private JsonObject filteredUsers(String userId) {
        if (find(users, "userId", userId) == null) return refused("Unknown user");
        JsonObject filter = filters.get(userId);
        String[] fields = filter == null ? null : FILTER_FIELDS.get(text(filter, "filterType"));
        int count = 0;
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (text(user, "userId").equals(userId)) continue;
            JsonObject school = find(schools, "school_id", text(user, "schoolId"));
            if (fields == null || (school != null && text(school, fields[0]).equals(text(filter, fields[1])))) count++;
        }
        JsonObject answer = ok();
        answer.addProperty("count", count);
        return answer;
    }

    private JsonObject following(String userId) {
        JsonObject user = find(users, "userId", userId);
        if (user == null) return refused("Unknown user");
        JsonArray following = new JsonArray();
        for (JsonElement followed : user.getAsJsonArray("follows")) {
            following.add(publicView(find(users, "userId", followed.getAsString())));
        }
        JsonObject answer = ok();
        answer.add("following", following);
        return answer;
    }

    private static JsonObject find(JsonArray array, String field, String value) {
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            if (value != null && value.equals(text(object, field))) return object;
        }
        return null;
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject publicView(JsonObject user) {
        JsonObject view = new JsonObject();
        for (String field : new String[]{"userId", "name", "phoneNumber", "applifierId"}) {
            view.addProperty(field, text(user, field));
        }
        return view;
    }

    private static JsonObject withUser(JsonObject user) {
        JsonObject answer = ok();
        answer.add("user", publicView(user));
        return answer;
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    private static JsonObject refused(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("message", message);
        return answer;
    }
}
