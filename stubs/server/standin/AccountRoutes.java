// Stand-in for the sign-up / sign-in server (SUSI) that SusiAPI and the sign-in SDK stand-in call.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Routes of the stand-in server (see StandInServer): accounts in memory, JSON in and out. */
public class AccountRoutes {

    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();

    private static class Account {
        final String password;
        final Boolean newsletter;

        Account(String password, Boolean newsletter) {
            this.password = password;
            this.newsletter = newsletter;
        }
    }

    static void register(StandInServer server) {
        ACCOUNTS.clear();
        server.route("/susi/signup", exchange -> {
            JsonObject request = JsonParser.parseString(StandInServer.body(exchange)).getAsJsonObject();
            String email = request.get("email").getAsString();
            JsonObject answer = new JsonObject();
            Boolean newsletter = request.has("newsletter") ? request.get("newsletter").getAsBoolean() : null;
            if (ACCOUNTS.putIfAbsent(email, new Account(request.get("password").getAsString(), newsletter)) == null) {
                answer.addProperty("success", true);
            } else {
                answer.addProperty("success", false);
                answer.add("errors", error("code", "3", "message", "An account already exists for " + email + "."));
            }
            StandInServer.json(exchange, 200, answer.toString());
        });
        server.route("/susi/signin", exchange -> {
            JsonObject request = JsonParser.parseString(StandInServer.body(exchange)).getAsJsonObject();
            String email = request.get("email").getAsString();
            Account account = ACCOUNTS.get(email);
            JsonObject answer = new JsonObject();
            if (account == null) {
                answer.addProperty("success", false);
                answer.add("email_login", error("msg", "No account uses this email address."));
            } else if (!account.password.equals(request.get("password").getAsString())) {
                answer.addProperty("success", false);
                answer.add("pass", error("msg", "The password is incorrect."));
            } else {
                answer.addProperty("success", true);
                answer.addProperty("usertoken", UUID.randomUUID().toString());
                answer.addProperty("useremail", email);
                answer.addProperty("username", email.substring(0, email.indexOf('@')));
            }
            StandInServer.json(exchange, 200, answer.toString());
        });
        server.route("/susi/exists", exchange -> {
            Account account = ACCOUNTS.get(JsonParser.parseString(StandInServer.body(exchange)).getAsJsonObject().get("email").getAsString());
            JsonObject answer = new JsonObject();
            answer.addProperty("exists", account != null);
            answer.addProperty("hasPassword", account != null && !account.password.isEmpty());
            StandInServer.json(exchange, 200, answer.toString());
        });
        server.route("/susi/forgotpassword", exchange -> {
            JsonObject request = JsonParser.parseString(StandInServer.body(exchange)).getAsJsonObject();
            JsonObject answer = new JsonObject();
            boolean known = ACCOUNTS.containsKey(request.get("email").getAsString());
            answer.addProperty("success", known);
            if (!known) {
                answer.add("forgotPassword", error("msg", "RSUnknownEmailErrorStr"));
            }
            StandInServer.json(exchange, 200, answer.toString());
        });
    }

    /** The newsletter choice sent with an account's sign-up, null when none was sent. */
    public static Boolean newsletterChoice(String email) {
        return ACCOUNTS.get(email).newsletter;
    }

    private static JsonObject error(String... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }
}
