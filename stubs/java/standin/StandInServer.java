// Stand-in for the app's backend: one small in-memory HTTP server that answers the four API hosts,
// the AMap web API, Aliyun OSS (path-style objects and the STS token), the IM relay of the
// Yuntongxun SDK stand-in and the pushes that the MiPush stand-in fetches. MyApplication sends
// every host to R.string.server_address, which is this server.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Run on its own with {@code java -cp <classes>:<gson jar> standin.StandInServer [port]} (port
 * 18473 by default), or from tests with start(port) and stop(). Every start begins with the seed
 * data only. SMS codes are written to System.out.
 */
public class StandInServer {
    public static final int DEFAULT_PORT = 18473;

    /** Answers one call: the "data" of the envelope, or a Raw reply that is written as it is. */
    interface Handler {
        Object handle(Call call);
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<String, Handler> ROUTES = new HashMap<>();
    private static HttpServer server;
    private static InetSocketAddress address;
    static Store store;

    static {
        UserCalls.register(ROUTES);
        SocialCalls.register(ROUTES);
        ShopCalls.register(ROUTES);
        HostCalls.register(ROUTES);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("[stand-in] listening on http://127.0.0.1:" + port);
    }

    public static synchronized void start(int port) throws IOException {
        stop();
        store = new Store();
        Seeds.load(store);
        address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        setReachable(true);
    }

    /** For tests, as a network outage: the server stops answering, or answers again with its data. */
    public static synchronized void setReachable(boolean reachable) throws IOException {
        if (!reachable) {
            stop();
        } else if (server == null) {
            server = HttpServer.create(address, 0);
            server.createContext("/", StandInServer::serve);
            server.start();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** For tests: the SMS code the server issued for a phone and that is not used yet, or null. */
    public static String lastSmsCode(String phone) {
        synchronized (store) {
            return store.smsCodes.get(phone);
        }
    }

    /** For tests only, in place of the operators' console: freezes the account of a phone. */
    public static void freeze(String phone) {
        synchronized (store) {
            store.byPhone(phone).isFreeze = true;
        }
    }

    /**
     * For tests only, in place of the payment platform's notice: marks an order paid and gives
     * what it bought. False for an unknown order.
     */
    public static boolean markOrderPaid(String orderNum) {
        synchronized (store) {
            return store.markPaid(orderNum);
        }
    }

    /** For tests: the IM messages queued for a user and not fetched by the user's IM yet. */
    public static List<JsonObject> imQueue(int uid) {
        synchronized (store) {
            List<JsonObject> out = new ArrayList<>();
            store.imQueues.getOrDefault(uid, out).forEach(m -> out.add(m.deepCopy()));
            return out;
        }
    }

    /**
     * For tests only, in place of the operators' console: sends a user a push, the IMessage JSON
     * that the app's push receivers take (e.g. an incoming call, msgType 6).
     */
    public static void push(int uid, String message) {
        synchronized (store) {
            store.pushes.computeIfAbsent(uid, u -> new ArrayList<>()).add(new JsonParser().parse(message).getAsJsonObject());
        }
    }

    /**
     * For tests only, in place of the operators' console: sets a field of the account of a phone
     * (e.g. idCardStatus once the ID card is checked, or channelStatus and latestVCode while a
     * release is in review).
     */
    public static void setAccount(String phone, String field, Object value) {
        synchronized (store) {
            try {
                Account.class.getDeclaredField(field).set(store.byPhone(phone), value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(field, e);
            }
        }
    }

    /**
     * For the device stand-in of the tests: province, city, district and address of a point, as
     * the table of places gives them, or null where it has none.
     */
    public static String[] addressAt(double latitude, double longitude) {
        synchronized (store) {
            return HostCalls.addressAt(store, latitude, longitude);
        }
    }

    /** For tests: a user as the server keeps it, with the keys that only the user sees. */
    public static JsonObject user(int uid) {
        synchronized (store) {
            return store.view(store.user(uid), null);
        }
    }

    /** For tests: what the app sent of one kind and never reads back (e.g. "chat notice"). */
    public static List<JsonObject> records(String kind) {
        synchronized (store) {
            List<JsonObject> out = new ArrayList<>();
            store.records.stream().filter(r -> kind.equals(r.get("kind").getAsString())).forEach(r -> out.add(r.deepCopy()));
            return out;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Object out;
        try {
            Call call = new Call(exchange);
            Handler handler = ROUTES.get(call.method + " " + call.route);
            if (handler == null) {
                handler = HostCalls.fallback(call);
            }
            if (handler == null) {
                throw new Fail(404, "没有这个接口");
            }
            synchronized (store) {
                call.store = store;
                call.user = store.sessionUser(call.sessionId);
                out = handler.handle(call);
            }
        } catch (Fail f) {
            out = envelope(f.code, f.getMessage(), null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = envelope(500, "服务器错误", null);
        }
        Raw raw = out instanceof Raw ? (Raw) out : new Raw(200, "application/json; charset=utf-8",
                GSON.toJson(out instanceof Envelope ? ((Envelope) out).json
                        : envelope(200, "success", out).json).getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, String> h : raw.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", raw.contentType);
        exchange.sendResponseHeaders(raw.status, raw.bytes.length == 0 ? -1 : raw.bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(raw.bytes);
        }
        System.out.println("[stand-in] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " -> " + (out instanceof Envelope ? ((Envelope) out).json.get("code") : raw.status));
    }

    static Envelope envelope(int code, String msg, Object data) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("msg", msg);
        if (data != null) {
            json.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        }
        return new Envelope(json);
    }

    static class Envelope {
        final JsonObject json;

        Envelope(JsonObject json) {
            this.json = json;
        }
    }
}

/** A call the app's code checks for: answered with HTTP 200 and this code and msg. */
class Fail extends RuntimeException {
    final int code;

    Fail(int code, String msg) {
        super(msg);
        this.code = code;
    }
}

/** A reply outside the envelope (AMap, OSS, files). */
class Raw {
    final int status;
    final String contentType;
    final byte[] bytes;
    final Map<String, String> headers = new HashMap<>();

    Raw(int status, String contentType, byte[] bytes) {
        this.status = status;
        this.contentType = contentType;
        this.bytes = bytes;
    }
}

/** One request: its path, its form or query values, its body and the session's user. */
class Call {
    final String method;
    /** The decoded path; route is the same with repeated slashes folded ("/feedback//add"). */
    final String path;
    final String route;
    final String host;
    final String sessionId;
    final InetAddress remote;
    final byte[] body;
    final Map<String, String> params = new HashMap<>();
    final Map<String, List<String>> headers;
    Store store;
    Account user;

    Call(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        // A target that begins with "//" (OSS on an IP endpoint) would read as an authority; one
        // with a scheme is a whole URL, as a device's proxy is asked.
        URI uri = exchange.getRequestURI();
        path = uri.getAuthority() == null || uri.getScheme() != null ? uri.getPath() : "//" + uri.getAuthority() + uri.getPath();
        route = path.replaceAll("/{2,}", "/");
        headers = exchange.getRequestHeaders();
        host = exchange.getRequestHeaders().getFirst("Host");
        sessionId = exchange.getRequestHeaders().getFirst("sessionId");
        remote = exchange.getRemoteAddress().getAddress();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
        }
        body = buffer.toByteArray();
        parseForm(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    private void parseForm(String form) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    String header(String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** A form value that must be there. */
    String str(String name) {
        String value = params.get(name);
        if (value == null) {
            throw new Fail(400, "缺少参数 " + name);
        }
        return value;
    }

    int integer(String name) {
        try {
            return Integer.parseInt(str(name).trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "参数错误 " + name);
        }
    }

    long number(String name) {
        try {
            return Long.parseLong(str(name).trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "参数错误 " + name);
        }
    }

    double decimal(String name) {
        try {
            return Double.parseDouble(str(name).trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "参数错误 " + name);
        }
    }

    JsonElement json() {
        try {
            return new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new Fail(400, "请求内容不是 JSON");
        }
    }

    /** The logged-in user of this call. */
    Account me() {
        if (user == null) {
            throw new Fail(401, "请先登录");
        }
        return user;
    }

    /** One page of a list: pageNo from 1; pageSize 0 means the whole list. */
    <T> List<T> page(List<T> all) {
        int size = params.containsKey("pageSize") ? integer("pageSize") : 0;
        int no = params.containsKey("pageNo") ? Math.max(1, integer("pageNo")) : 1;
        if (size <= 0) {
            return all;
        }
        int from = Math.min(all.size(), (no - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }
}
