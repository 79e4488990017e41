// Stand-in for the newsletter service: email sign-ups per app.
package standin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Routes of the stand-in server (see StandInServer): the newsletter sign-up. */
class NewsletterRoutes {

    /** Addresses signed up, per app bundle. */
    static final Map<String, Set<String>> SUBSCRIBERS = new ConcurrentHashMap<>();

    static void register(StandInServer server) {
        // POST email=...&bundle=...: 200 when the address looks like one, 400 otherwise
        server.route("/newsletter/v1/subscribe", exchange -> {
            Map<String, String> form = StandInServer.params(StandInServer.body(exchange));
            String email = form.getOrDefault("email", "");
            int at = email.indexOf('@');
            if (!"POST".equals(exchange.getRequestMethod()) || at < 1 || email.indexOf('.', at) < at + 2) {
                StandInServer.json(exchange, 400, "{\"error\":\"invalid email\"}");
                return;
            }
            String bundle = form.getOrDefault("bundle", "");
            boolean added = SUBSCRIBERS.computeIfAbsent(bundle, b -> ConcurrentHashMap.newKeySet()).add(email);
            StandInServer.json(exchange, 200, "{\"subscribed\":true,\"new\":" + added + "}");
        });
    }
}
