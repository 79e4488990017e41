// Stand-in for the SDK's services: startup settings, game tokens, event reporting and referral redirects.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * GET /startup/settings/v1/LANG/BUNDLE/VERSION answers the settings stored for the bundle and
 * language: those a PUT to the same path stored, else data/startup_settings.json's entry
 * [BUNDLE][LANG]; 404 when there are none.
 * GET /gametoken/v1/token?service=ID[&udid=..][&user=..] issues a new token for the service
 * (400 without one).
 * POST /reporting/v1/events {"events":[...]} records the events; GET lists all recorded.
 * GET /redirect?to=URL answers 302 to URL.
 */
class SdkRoutes {

    static void register(StandInServer server) {
        Map<String, String> storedSettings = new HashMap<>();
        int[] tokens = {0};
        JsonArray events = new JsonArray();

        server.route("/startup/settings/v1/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().substring("/startup/settings/v1/".length()).split("/");
            String key = parts[1] + "/" + parts[0];
            if (exchange.getRequestMethod().equals("PUT")) {
                storedSettings.put(key, StandInServer.body(exchange));
                StandInServer.json(exchange, 200, "{}");
                return;
            }
            String settings = storedSettings.get(key);
            if (settings == null) {
                JsonObject bundles = JsonParser.parseString(new String(StandInServer.dataFile("startup_settings.json"), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject languages = bundles.getAsJsonObject(parts[1]);
                JsonElement found = languages != null ? languages.get(parts[0]) : null;
                settings = found != null ? found.toString() : null;
            }
            if (settings == null) {
                StandInServer.send(exchange, 404, "text/plain", new byte[0]);
            } else {
                StandInServer.json(exchange, 200, settings);
            }
        });

        server.route("/gametoken/v1/token", exchange -> {
            String service = StandInServer.query(exchange).get("service");
            if (service == null || service.isEmpty()) {
                StandInServer.json(exchange, 400, "{\"error\":\"no service\"}");
                return;
            }
            int n;
            synchronized (tokens) {
                n = ++tokens[0];
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("token", "gt-" + service + "-" + n);
            answer.addProperty("expires_in", 3600);
            StandInServer.json(exchange, 200, answer.toString());
        });

        server.route("/reporting/v1/events", exchange -> {
            synchronized (events) {
                if (exchange.getRequestMethod().equals("POST")) {
                    JsonArray posted = JsonParser.parseString(StandInServer.body(exchange)).getAsJsonObject().getAsJsonArray("events");
                    events.addAll(posted);
                    StandInServer.json(exchange, 200, "{\"received\":" + posted.size() + "}");
                } else {
                    JsonObject answer = new JsonObject();
                    answer.add("events", events);
                    StandInServer.json(exchange, 200, answer.toString());
                }
            }
        });

        server.route("/redirect", exchange -> redirect(exchange, StandInServer.query(exchange).get("to")));
    }

    private static void redirect(HttpExchange exchange, String to) throws IOException {
        if (to == null) {
            StandInServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Location", to);
        StandInServer.send(exchange, 302, "text/plain", new byte[0]);
    }
}
