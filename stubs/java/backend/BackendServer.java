package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * STAND-IN for the app's backend server, which cannot be had: a small in-memory HTTP server (JDK
 * com.sun.net.httpserver) with only what RemoteTaskService and PeriodEndActivity call. Requests are
 * POST /api/ACTION with a JSON body; the activation link and the period-end page are GETs. It
 * starts in-process (start) or from the command line (main, the port as its argument).
 */
public class BackendServer {
    /** Call time of the allowance that a new account gets, in ms. */
    private static final long NEW_ACCOUNT_ALLOWANCE_MS = 10 * 60 * 1000L;

    /** What the server wrote to its log: activation and reset links among them. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** Push pairs sent through the server, each as {data, payload}. */
    public final List<String[]> pushes = Collections.synchronizedList(new ArrayList<String[]>());

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, List<String>> numbers = new LinkedHashMap<>();
    private final HttpServer server;
    private final Gson gson = new Gson();

    private static class User {
        String id = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        String state = "PENDING";
        String email;
        String passwordHash;
        String resetToken;
        JsonObject card;
        List<JsonObject> allowances = new ArrayList<>();
    }

    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18431;
        start(port);
        System.out.println("backend stand-in listening on http://127.0.0.1:" + port);
    }

    private BackendServer(int port) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                BackendServer.class.getResourceAsStream("/translators.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] parts = line.split("\t");
                if (!line.startsWith("#") && parts.length == 2) {
                    if (!numbers.containsKey(parts[0])) {
                        numbers.put(parts[0], new ArrayList<String>());
                    }
                    numbers.get(parts[0]).add(parts[1]);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Gives the account a card, as the payment screens that this app lacks would. */
    public synchronized void giveCard(String email, String brand, String last4) {
        JsonObject card = new JsonObject();
        card.addProperty("brand", brand);
        card.addProperty("last4", last4);
        users.get(email).card = card;
    }

    private void write(String line) {
        log.add(line);
        System.out.println("[backend] " + line);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "application/json";
        String response;
        try {
            if (path.equals("/period-end")) {
                type = "text/html";
                response = "<html><body><h1>Your call time is used up</h1>"
                        + "<p>Buy more time to call a translator again.</p></body></html>";
            } else if (path.equals("/activate")) {
                userByToken(exchange.getRequestURI().getQuery().replace("token=", "")).state = "ACTIVE";
                type = "text/plain";
                response = "account activated";
            } else if (path.startsWith("/api/")) {
                JsonObject body = JsonParser.parseReader(new InputStreamReader(
                        exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                response = gson.toJson(api(path.substring(5), body, exchange));
            } else {
                throw new Refusal(404, "no such path");
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            type = "text/plain";
            response = refusal.getMessage();
        }
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement api(String action, JsonObject body, HttpExchange exchange) throws Refusal, IOException {
        User user;
        switch (action) {
            case "createUser":
                if (users.containsKey(text(body, "email"))) {
                    throw new Refusal(409, "e-mail taken");
                }
                user = new User();
                user.email = text(body, "email");
                user.passwordHash = text(body, "passwordHash");
                JsonObject allowance = new JsonObject();
                allowance.addProperty("id", UUID.randomUUID().toString());
                allowance.addProperty("durationTotal", NEW_ACCOUNT_ALLOWANCE_MS);
                allowance.addProperty("durationUsed", 0L);
                allowance.addProperty("created", formatDate(new Date()));
                user.allowances.add(allowance);
                users.put(user.email, user);
                write("activation link for " + user.email + ": http://127.0.0.1:"
                        + exchange.getLocalAddress().getPort() + "/activate?token=" + user.token);
                return account(user);
            case "loginUser":
                user = users.get(text(body, "email"));
                if (user == null || !user.passwordHash.equals(text(body, "passwordHash"))) {
                    throw new Refusal(401, "wrong e-mail or password");
                }
                return account(user);
            case "resetPassword":
                user = users.get(text(body, "email"));
                if (user == null) {
                    throw new Refusal(404, "unknown e-mail");
                }
                user.resetToken = UUID.randomUUID().toString();
                write("reset link for " + user.email + ": speakeasyproto://reset?email="
                        + URLEncoder.encode(user.email, "UTF-8") + "&token=" + user.resetToken);
                return new JsonObject();
            case "updatePassword":
                user = users.get(text(body, "email"));
                if (user == null || user.resetToken == null || !user.resetToken.equals(text(body, "token"))) {
                    throw new Refusal(403, "wrong reset token");
                }
                user.passwordHash = text(body, "passwordHash");
                user.resetToken = null;
                return account(user);
            case "refreshAccount":
                return account(userByToken(text(body, "token")));
            case "downloadNumbers":
                List<String> list = new ArrayList<>();
                for (Map.Entry<String, List<String>> entry : numbers.entrySet()) {
                    if (text(body, "languagePair") == null || entry.getKey().equals(text(body, "languagePair"))) {
                        list.addAll(entry.getValue());
                    }
                }
                return gson.toJsonTree(list);
            case "reportCallEnded":
                if (text(body, "token") != null) {
                    long charge = body.get("endTime").getAsLong() - body.get("connectedTime").getAsLong();
                    // the allowances are kept oldest created first
                    for (JsonObject a : userByToken(text(body, "token")).allowances) {
                        long used = a.get("durationUsed").getAsLong();
                        long take = Math.min(charge, a.get("durationTotal").getAsLong() - used);
                        a.addProperty("durationUsed", used + take);
                        charge -= take;
                    }
                }
                write("call ended: " + body);
                return allowances(body);
            case "allowances":
                return allowances(body);
            case "reportCallPlaced":
            case "reportNoPickup":
                write(action + ": " + body);
                return allowances(body);
            case "sendPush":
                pushes.add(new String[]{text(body, "pushData"), text(body, "payload")});
                return new JsonObject();
            default:
                throw new Refusal(404, "no such action");
        }
    }

    private static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value instanceof JsonNull ? null : value.getAsString();
    }

    private User userByToken(String token) throws Refusal {
        for (User user : users.values()) {
            if (user.token.equals(token)) {
                return user;
            }
        }
        throw new Refusal(401, "unknown token");
    }

    private JsonArray allowances(JsonObject body) throws Refusal {
        JsonArray array = new JsonArray();
        if (text(body, "token") != null) {
            for (JsonObject a : userByToken(text(body, "token")).allowances) {
                array.add(a);
            }
        }
        return array;
    }

    private static JsonObject account(User user) {
        JsonObject account = new JsonObject();
        account.addProperty("id", user.id);
        account.addProperty("email", user.email);
        account.addProperty("state", user.state);
        account.addProperty("token", user.token);
        account.add("activeCard", user.card);
        return account;
    }

    private static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
