// Stand-in for the GalreVex access-control server, the cloud service that can't be had here. A
// small HTTP server on the JDK's com.sun.net.httpserver, on 127.0.0.1 at the port given to it
// (0 picks a free one). It speaks the SDK's protocol: POST /{action} with a JSON object, and a JSON
// object back with "error" (0 = ok) and "message" plus its data. It keeps users, their texted
// codes (its log and `texts` stand in for the SMS gateway), sessions and grants in memory, reads
// its readers from stubs/readers.json, computes each reader's PINs from its key and the period's
// number, and keeps every request it got in `received`, by action.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class GalreVexServer {

    public static final String READERS = "stubs/readers.json";
    private static final long DATE_MAX = 2145916800L;

    public final Map<String, List<JSONObject>> received = new HashMap<>();
    public final Map<String, String> texts = new HashMap<>();
    public final Map<String, JSONObject> readers = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> challenges = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    private static class User {
        JSONObject details;
        String code;
        boolean verified;
        final Set<String> grants = new LinkedHashSet<>();
    }

    public GalreVexServer(int port) throws IOException, JSONException {
        for (JSONObject reader : readers()) {
            readers.put(reader.getString("serial_number"), reader);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static List<JSONObject> readers() throws IOException, JSONException {
        JSONArray list = new JSONArray(new String(Files.readAllBytes(Paths.get(READERS)), StandardCharsets.UTF_8));
        List<JSONObject> readers = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            readers.add(list.getJSONObject(i));
        }
        return readers;
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * The reader's PIN for a period: its key encrypts the period's number, and the first four bytes
     * of the result give six decimal digits.
     */
    public static String pin(String key, long period) {
        byte[] block = aes(Cipher.ENCRYPT_MODE, hex(key), ByteBuffer.allocate(16).putLong(8, period).array());
        return String.format("%06d", (ByteBuffer.wrap(block).getInt() & 0x7fffffffL) % 1000000);
    }

    public static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] digest(String algorithm, byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(1);
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                received.computeIfAbsent(action, k -> new ArrayList<>()).add(request);
                reply = answer(action, request);
            }
        } catch (JSONException | RuntimeException e) {
            reply = error(1, "Bad request: " + e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JSONObject answer(String action, JSONObject request) throws JSONException {
        String phone = request.optString("username");
        User user = users.get(phone);
        switch (action) {
            case "verify_connection":
                String challenge = token();
                challenges.put(request.getString("device_id"), challenge);
                return ok().put("time", now()).put("challenge", challenge);
            case "add_user":
                if (user != null && user.verified) {
                    return error(2, "This phone number is already signed up.");
                }
                user = new User();
                user.details = request;
                users.put(phone, user);
                return text(phone, user);
            case "reset_user":
                return user == null ? error(3, "No user has this phone number.") : text(phone, user);
            case "verify_user":
                if (user == null || user.code == null || !user.code.equals(request.optString("sms"))) {
                    return error(4, "The code is wrong.");
                }
                user.verified = true;
                user.code = null;
                user.details.put("password", request.getString("password"));
                return ok();
            case "authenticate_user":
                challenge = challenges.remove(request.optString("device_id"));
                if (user == null || !user.verified || challenge == null || !hex(digest("SHA-256",
                        (challenge + user.details.getString("password")).getBytes(StandardCharsets.UTF_8))).equals(request.optString("password"))) {
                    return error(5, "The phone number or password is wrong, or the user is not verified.");
                }
                String session = token();
                sessions.put(session, phone);
                return ok().put("session", session);
            default:
                return signedIn(action, request, users.get(sessions.get(request.optString("session"))));
        }
    }

    private JSONObject signedIn(String action, JSONObject request, User user) throws JSONException {
        if (user == null) {
            return error(6, "Please sign in first.");
        }
        switch (action) {
            case "update_user":
                for (Iterator<String> names = request.keys(); names.hasNext(); ) {
                    String name = names.next();
                    if (!name.equals("session")) {
                        user.details.put(name, request.get(name));
                    }
                }
                return ok();
            case "request_access":
                String serial = request.optString("serial_number");
                if (!readers.containsKey(serial)) {
                    return error(7, "There is no reader " + serial + ".");
                }
                user.grants.add(serial);
                return ok();
            case "get_credentials":
                JSONArray credentials = new JSONArray();
                for (String granted : user.grants) {
                    credentials.put(credential(user, readers.get(granted)));
                }
                return ok().put("credentials", credentials);
            case "link_complete":
                readers.get(request.getString("reader")).remove("link");
                return ok();
            case "audit":
            case "device_log":
                return ok();
            default:
                return error(8, "Unknown action " + action + ".");
        }
    }

    /**
     * A permanent credential for the reader, with its PINs for the previous, current and next
     * period, and the reader's pending LINK when it has one.
     */
    private JSONObject credential(User user, JSONObject reader) throws JSONException {
        JSONObject credential = new JSONObject(reader.toString());
        String key = reader.getString("reader_app_key");
        long length = reader.getInt("period") * 60L;
        long period = now() / length;
        String identifier = user.details.getString("username") + "-" + reader.getString("serial_number");
        return credential.put("identifier", identifier)
                .put("pin_id", identifier)
                .put("phone", user.details.getString("username"))
                .put("cardNumber", reader.getString("cardNum"))
                .put("starttime", 0)
                .put("endtime", DATE_MAX)
                .put("enddate", DATE_MAX)
                .put("expires", DATE_MAX)
                .put("prevPIN", pin(key, period - 1))
                .put("currPIN", pin(key, period))
                .put("nextPIN", pin(key, period + 1))
                .put("pin_expires", (period + 1) * length);
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private JSONObject text(String phone, User user) throws JSONException {
        user.code = String.format("%06d", random.nextInt(1000000));
        texts.put(phone, user.code);
        System.out.println("SMS gateway: to " + phone + ": your GalreVex code is " + user.code);
        return ok();
    }

    private static JSONObject ok() {
        return error(0, "OK");
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject(Map.of("error", code, "message", message));
    }
}
