package com.miviza.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the OpenKey / DRK backend, a server that can't be had: an HTTP server on loopback
 * (the JDK's com.sun.net.httpserver) that answers what the SDK's Api and the DRK WebService send,
 * keeping each guest's session, devices, mobile keys and logs in memory. The hotel's side (guests
 * and the rooms their keys open) is given with addGuest and Guest.addRoom.
 */
public final class OpenKeyBackend {
    /** One guest: the partner's API key, the guest's token and what the backend keeps for them. */
    public static final class Guest {
        final String apiKey;
        final String token;
        final String lockVendor;
        final String accessKey = UUID.randomUUID().toString();
        final String mobileKey;
        boolean personalised;
        /** Mobile key id to its rooms; each room is {title, module id}. */
        final Map<Integer, List<String[]>> keys = new TreeMap<>();
        final Map<String, byte[]> moduleSecrets = new HashMap<>();
        public final List<JsonObject> devices = new ArrayList<>();
        public final List<Integer> events = new ArrayList<>();
        public final List<JsonObject> batteryLog = new ArrayList<>();

        Guest(String apiKey, String token, String lockVendor, String mobileKey) {
            this.apiKey = apiKey;
            this.token = token;
            this.lockVendor = lockVendor;
            this.mobileKey = mobileKey;
        }

        /** Gives the guest's mobile key keyId the room, opened by the DRK module moduleId. */
        public synchronized void addRoom(int keyId, String room, String moduleId) {
            keys.computeIfAbsent(keyId, id -> new ArrayList<>()).add(new String[]{room, moduleId});
            byte[] secret = new byte[16];
            new SecureRandom().nextBytes(secret);
            moduleSecrets.put(moduleId, secret);
        }

        /** 1 until the device is personalised, then 3 once there is a key to open with, else 2. */
        int status() {
            return !personalised ? 1 : mobileKey.isEmpty() && keys.isEmpty() ? 2 : 3;
        }
    }

    private final HttpServer server;
    private final List<Guest> guests = new ArrayList<>();

    private OpenKeyBackend(HttpServer server) {
        this.server = server;
    }

    /** Starts the backend on a free loopback port. */
    public static OpenKeyBackend start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        OpenKeyBackend backend = new OpenKeyBackend(server);
        server.createContext("/", backend::handle);
        server.start();
        return backend;
    }

    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Guest addGuest(String apiKey, String token, String lockVendor, String mobileKey) {
        Guest guest = new Guest(apiKey, token, lockVendor, mobileKey);
        guests.add(guest);
        return guest;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static String hmacHex(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object reply;
        try {
            JsonObject body = null;
            if ("POST".equals(exchange.getRequestMethod())) {
                JsonElement parsed = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            }
            synchronized (this) {
                reply = route(exchange, exchange.getRequestURI().getPath(), body);
            }
        } catch (Refused refused) {
            code = refused.code;
            reply = map("success", false, "data", map("message", refused.getMessage()));
        } catch (Exception e) {
            code = 500;
            reply = map("success", false, "data", map("message", String.valueOf(e)));
        }
        byte[] bytes = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private Guest bearer(HttpExchange exchange) throws Refused {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        for (Guest guest : guests) {
            if (("Bearer " + guest.token).equals(authorization)) return guest;
        }
        throw new Refused(401, "Invalid token");
    }

    /** A DRK call names the guest by access key and signs its Date header with the guest's token. */
    private Guest signed(HttpExchange exchange) throws Exception {
        String accessKey = exchange.getRequestHeaders().getFirst("X-DRK-ACCESSKEY");
        String date = exchange.getRequestHeaders().getFirst("Date");
        for (Guest guest : guests) {
            if (guest.accessKey.equals(accessKey) && date != null
                    && hmacHex(guest.token.getBytes(StandardCharsets.UTF_8), date).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                return guest;
            }
        }
        throw new Refused(401, "Invalid access key or signature");
    }

    private static Map<String, Object> ok(Object data) {
        return map("success", true, "data", data);
    }

    private Object route(HttpExchange exchange, String path, JsonObject body) throws Exception {
        switch (path) {
            case "/api/sdk/session": {
                Guest guest = bearer(exchange);
                if (!guest.apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-KEY"))) throw new Refused(401, "Invalid API key");
                return map("success", true, "lock_vendor", guest.lockVendor, "mobile_key", guest.mobileKey,
                        "mobile_key_status", guest.status(), "access_key", guest.accessKey);
            }
            case "/api/sdk/personalization/complete":
                bearer(exchange).personalised = true;
                return ok(null);
            case "/api/sdk/log":
                bearer(exchange).events.add(body.get("event").getAsInt());
                return ok(null);
            case "/api/sdk/guest/devices/register":
                signed(exchange).devices.add(body);
                return ok(null);
            case "/api/sdk/guest/devices": {
                Guest guest = signed(exchange);
                return ok(guest.devices.isEmpty() ? null : guest.devices.get(guest.devices.size() - 1));
            }
            case "/api/sdk/guest/mobile_keys": {
                Guest guest = signed(exchange);
                List<Object> keys = new ArrayList<>();
                for (Map.Entry<Integer, List<String[]>> key : guest.keys.entrySet()) {
                    List<Object> rooms = new ArrayList<>();
                    for (String[] room : key.getValue()) {
                        rooms.add(map("title", room[0]));
                    }
                    keys.add(map("id", key.getKey(), "rooms", rooms));
                }
                return ok(keys);
            }
            case "/api/sdk/guest/mobile_keys/open": {
                Guest guest = signed(exchange);
                String module = body.get("module_id").getAsString();
                List<String[]> rooms = guest.keys.get(body.get("mobile_key_id").getAsInt());
                if (rooms == null || rooms.stream().noneMatch(room -> room[1].equals(module))) throw new Refused(404, "No such module in this key");
                return ok(map("key", hmacHex(guest.moduleSecrets.get(module), body.get("payload").getAsString())));
            }
            case "/api/sdk/guest/mobile_keys/log":
                signed(exchange).batteryLog.add(body);
                return ok(null);
            default:
                if (path.startsWith("/api/sdk/guest/mobile_keys/")) {
                    Guest guest = signed(exchange);
                    int id = Integer.parseInt(path.substring("/api/sdk/guest/mobile_keys/".length()));
                    List<String[]> key = guest.keys.get(id);
                    if (key == null) throw new Refused(404, "No such mobile key");
                    List<Object> rooms = new ArrayList<>();
                    for (String[] room : key) {
                        rooms.add(map("title", room[0], "modules", List.of(map("id", room[1]))));
                    }
                    return ok(map("id", id, "rooms", rooms));
                }
                throw new Refused(404, "Not found");
        }
    }
}
