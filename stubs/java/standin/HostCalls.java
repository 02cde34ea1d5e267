// Stand-in for the AMap web API (IP location, places around a point, reverse geocoding, static
// maps), for Aliyun OSS (the STS token, PUT and GET of objects), for the IM relay that the
// Yuntongxun SDK stand-in uses (login with the server's signature, files, send, poll) and for the
// push service whose work the MiPush stand-in does (fetching the pushes sent to its registration id).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class HostCalls {

    static void register(Map<String, StandInServer.Handler> routes) {
        routes.put("GET /v3/ip", HostCalls::ipLocation);
        routes.put("GET /v3/place/around", HostCalls::placesAround);
        routes.put("POST /v3/geocode/regeo", HostCalls::regeo);
        routes.put("GET /v3/staticmap", HostCalls::staticMap);
        routes.put("POST /aliyun/oss/sts", HostCalls::stsToken);
        routes.put("POST /im/login", HostCalls::imLogin);
        routes.put("POST /im/send", HostCalls::imSend);
        routes.put("POST /im/poll", HostCalls::imPoll);
        routes.put("POST /push/poll", HostCalls::pushPoll);
    }

    /** Paths that name a file: IM files, else OSS objects (/<bucket>/<key>). */
    static StandInServer.Handler fallback(Call c) {
        boolean im = c.path.startsWith("/im/files/") && c.path.length() > "/im/files/".length();
        if (c.method.equals("PUT")) {
            return im ? HostCalls::putImFile : HostCalls::putObject;
        }
        if (c.method.equals("GET")) {
            return im ? HostCalls::getImFile : HostCalls::getObject;
        }
        return null;
    }

    private static Raw json(JsonObject o) {
        return new Raw(200, "application/json;charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Local addresses lie in the table's first city; AMap answers [] for what it cannot place. */
    private static Object ipLocation(Call c) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "1");
        o.addProperty("info", "OK");
        o.addProperty("infocode", "10000");
        String[] city = c.remote.isLoopbackAddress() || c.remote.isSiteLocalAddress() ? c.store.localIpCity : null;
        String[] keys = {"province", "city", "adcode", "rectangle"};
        for (int i = 0; i < keys.length; i++) {
            if (city != null) {
                o.addProperty(keys[i], city[i]);
            } else {
                o.add(keys[i], new JsonArray());
            }
        }
        return json(o);
    }

    private static boolean typeMatches(String types, String typecode) {
        if (types == null || types.isEmpty()) {
            return true;
        }
        for (String t : types.split("\\|")) {
            if (typecode.equals(t) || t.length() == 6 && (t.endsWith("0000") && typecode.startsWith(t.substring(0, 2))
                    || t.endsWith("00") && typecode.startsWith(t.substring(0, 4)))) {
                return true;
            }
        }
        return false;
    }

    /** The point of the call's "longitude,latitude" as {latitude, longitude}, or null. */
    private static double[] point(Call c) {
        try {
            String[] location = c.str("location").split(",");
            return new double[]{Double.parseDouble(location[1]), Double.parseDouble(location[0])};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Raw invalidParams() {
        JsonObject error = new JsonObject();
        error.addProperty("status", "0");
        error.addProperty("info", "INVALID_PARAMS");
        error.addProperty("infocode", "20000");
        return json(error);
    }

    /** The table's places of the given types within radius metres of a point, nearest first, with their distance. */
    private static JsonArray pois(Store s, double lat, double lng, int radius, String types) {
        List<Place> found = new ArrayList<>();
        for (Place p : s.places) {
            if (Store.distance(lat, lng, p.latitude, p.longitude) <= radius && typeMatches(types, p.typecode)) {
                found.add(p);
            }
        }
        found.sort(Comparator.comparingDouble(p -> Store.distance(lat, lng, p.latitude, p.longitude)));
        JsonArray pois = new JsonArray();
        for (Place p : found) {
            JsonObject poi = StandInServer.GSON.toJsonTree(p).getAsJsonObject();
            poi.addProperty("distance", String.valueOf(Math.round(Store.distance(lat, lng, p.latitude, p.longitude))));
            pois.add(poi);
        }
        return pois;
    }

    /** The table's places of the given types within radius metres, nearest first. */
    private static Object placesAround(Call c) {
        double[] at = point(c);
        if (at == null) {
            return invalidParams();
        }
        int radius = c.params.containsKey("radius") ? Math.min(50000, c.integer("radius")) : 3000;
        JsonArray pois = pois(c.store, at[0], at[1], radius, c.params.get("types"));
        JsonObject o = new JsonObject();
        o.addProperty("status", "1");
        o.addProperty("count", String.valueOf(pois.size()));
        o.addProperty("info", "OK");
        o.addProperty("infocode", "10000");
        o.add("pois", pois);
        return json(o);
    }

    /**
     * Province, city, district and formatted address of a point: those of the table's nearest place
     * within 3000 metres, or null where the table has none (the web API then answers []).
     */
    static String[] addressAt(Store s, double lat, double lng) {
        Place near = null;
        for (Place p : s.places) {
            if (Store.distance(lat, lng, p.latitude, p.longitude) <= 3000 && (near == null
                    || Store.distance(lat, lng, p.latitude, p.longitude) < Store.distance(lat, lng, near.latitude, near.longitude))) {
                near = p;
            }
        }
        return near == null ? null : new String[]{near.pname, near.cityname, near.adname,
                near.pname + (near.cityname.equals(near.pname) ? "" : near.cityname) + near.adname + near.address};
    }

    /**
     * The reverse geocode of the search SDK (POST form): the point's address and the places within
     * radius metres (1000 by default, 3000 at most) of the poitype types, nearest first.
     */
    private static Object regeo(Call c) {
        double[] at = point(c);
        if (at == null) {
            return invalidParams();
        }
        int radius = c.params.containsKey("radius") ? Math.min(3000, c.integer("radius")) : 1000;
        String[] address = addressAt(c.store, at[0], at[1]);
        JsonObject component = new JsonObject();
        String[] keys = {"province", "city", "district"};
        for (int i = 0; i < keys.length; i++) {
            if (address != null) {
                component.addProperty(keys[i], address[i]);
            } else {
                component.add(keys[i], new JsonArray());
            }
        }
        JsonObject regeocode = new JsonObject();
        if (address != null) {
            regeocode.addProperty("formatted_address", address[3]);
        } else {
            regeocode.add("formatted_address", new JsonArray());
        }
        regeocode.add("addressComponent", component);
        regeocode.add("pois", pois(c.store, at[0], at[1], radius, c.params.get("poitype")));
        JsonObject o = new JsonObject();
        o.addProperty("status", "1");
        o.addProperty("info", "OK");
        o.addProperty("infocode", "10000");
        o.add("regeocode", regeocode);
        return json(o);
    }

    /** A plain map-coloured PNG of the asked size ("W*H"). */
    private static Object staticMap(Call c) {
        int w = 400;
        int h = 400;
        String[] size = c.params.getOrDefault("size", "").split("\\*");
        if (size.length == 2 && size[0].matches("\\d+") && size[1].matches("\\d+")) {
            w = Math.max(1, Math.min(1024, Integer.parseInt(size[0])));
            h = Math.max(1, Math.min(1024, Integer.parseInt(size[1])));
        }
        return new Raw(200, "image/png", png(w, h, 0xE5EEDC));
    }

    static byte[] png(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Temporary OSS credentials; expiration in epoch seconds, as OSSFederationToken takes it. */
    private static Object stsToken(Call c) {
        Store s = c.store;
        JsonObject o = new JsonObject();
        String accessKeyId = "STS." + s.token();
        String[] key = {s.token(), s.token() + s.token(), String.valueOf(System.currentTimeMillis() / 1000 + 3600)};
        s.stsKeys.put(accessKeyId, key);
        o.addProperty("accessKeyId", accessKeyId);
        o.addProperty("accessKeySecret", key[0]);
        o.addProperty("securityToken", key[1]);
        o.addProperty("expiration", Long.parseLong(key[2]));
        o.addProperty("requestId", s.token());
        return o;
    }

    private static Raw ossError(Call c, int status, String code, String message) {
        String requestId = c.store.token();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>"
                + message + "</Message>\n  <RequestId>" + requestId + "</RequestId>\n  <HostId>" + c.host
                + "</HostId>\n</Error>\n";
        Raw raw = new Raw(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
        raw.headers.put("x-oss-request-id", requestId);
        return raw;
    }

    private static Raw object(Call c, byte[] data) {
        String type = data.length > 3 && data[0] == (byte) 0x89 && data[1] == 'P' ? "image/png"
                : data.length > 3 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 ? "image/jpeg"
                : data.length > 3 && data[0] == 'G' && data[1] == 'I' ? "image/gif" : "application/octet-stream";
        Raw raw = new Raw(200, type, c.method.equals("PUT") ? new byte[0] : data);
        try {
            raw.headers.put("ETag", "\"" + String.format("%032X", new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(data))) + "\"");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        raw.headers.put("x-oss-request-id", c.store.token());
        return raw;
    }

    /** Stores an object when the request is signed with live STS credentials of this server. */
    private static Object putObject(Call c) {
        String[] parts = objectPath(c).substring(1).split("/", 2);
        if (parts.length < 2 || parts[1].isEmpty()) {
            return ossError(c, 400, "InvalidObjectName", "The specified object is not valid.");
        }
        if (!parts[0].equals(Store.BUCKET)) {
            return ossError(c, 404, "NoSuchBucket", "The specified bucket does not exist.");
        }
        String auth = c.header("Authorization");
        int colon = auth == null || !auth.startsWith("OSS ") ? -1 : auth.lastIndexOf(':');
        String[] key = colon < 4 ? null : c.store.stsKeys.get(auth.substring(4, colon));
        if (key == null) {
            return ossError(c, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
        }
        if (!key[1].equals(c.header("x-oss-security-token"))
                || Long.parseLong(key[2]) < System.currentTimeMillis() / 1000) {
            return ossError(c, 403, "InvalidSecurityToken", "The security token you provided is invalid.");
        }
        c.store.objects.put(objectPath(c).substring(1), c.body);
        return object(c, c.body);
    }

    /**
     * /<bucket>/<key>. The SDK sends a request to an IP endpoint (this machine) as //<key>, with
     * the bucket's host name, "<bucket>.<endpoint>", in the Host header.
     */
    private static String objectPath(Call c) {
        return c.path.startsWith("//") ? "/" + c.host.split("\\.")[0] + c.path.substring(1) : c.path;
    }

    /** An object by /<bucket>/<key>, or by /<key> (the image hosts that MyApplication sends here). */
    private static Object getObject(Call c) {
        String name = objectPath(c).substring(1);
        byte[] data = c.store.objects.get(name);
        if (data == null) {
            data = c.store.objects.get(Store.BUCKET + "/" + name);
        }
        return data == null ? ossError(c, 404, "NoSuchKey", "The specified key does not exist.") : object(c, data);
    }

    /**
     * Takes the user's IM session for the device whose signature one of the user's live sessions
     * was given; the device that held it before is refused on its next poll.
     */
    private static Object imLogin(Call c) {
        int uid = c.integer("userid");
        for (Map.Entry<String, Integer> session : c.store.sessions.entrySet()) {
            String[] im = c.store.imSigs.get(session.getKey());
            if (session.getValue() == uid && im[0].equals(c.str("sig")) && im[1].equals(c.str("timestamp"))) {
                c.store.imOnline.put(uid, im[0]);
                return null;
            }
        }
        throw new Fail(403, "IM 签名无效");
    }

    private static int imUser(Call c, String uid) {
        try {
            if (c.store.imOnline.containsKey(Integer.parseInt(uid))) {
                return Integer.parseInt(uid);
            }
        } catch (NumberFormatException e) {
            // not a user id
        }
        throw new Fail(401, "IM 未登录");
    }

    /** Queues a message for its receiver, stamped with the server's time. */
    private static Object imSend(Call c) {
        JsonObject message = c.json().getAsJsonObject();
        imUser(c, message.has("from") ? message.get("from").getAsString() : "");
        int to;
        try {
            to = Integer.parseInt(message.get("to").getAsString());
        } catch (RuntimeException e) {
            throw new Fail(400, "参数错误 to");
        }
        JsonElement msgId = message.get("msgId");
        if (msgId == null || msgId.isJsonNull() || msgId.getAsString().isEmpty()) {
            message.addProperty("msgId", c.store.token());
        }
        message.addProperty("msgTime", System.currentTimeMillis());
        c.store.imQueues.computeIfAbsent(to, uid -> new ArrayList<>()).add(message);
        JsonObject o = new JsonObject();
        o.add("msgId", message.get("msgId"));
        o.add("msgTime", message.get("msgTime"));
        return o;
    }

    /**
     * The messages queued for a user; they are gone once fetched. A device whose IM session another
     * device of the account has taken is refused with the SDK's 175004.
     */
    private static Object imPoll(Call c) {
        int uid = imUser(c, c.str("userid"));
        if (!c.str("sig").equals(c.store.imOnline.get(uid))) {
            throw new Fail(175004, "账号已在其他设备登录");
        }
        List<JsonObject> queue = c.store.imQueues.remove(uid);
        return queue == null ? new ArrayList<>() : queue;
    }

    /**
     * The pushes sent to the users that uploaded this MiPush registration id (users/push_token);
     * they are gone once fetched. An id that no user uploaded yet gets none.
     */
    private static Object pushPoll(Call c) {
        String regId = c.str("regid");
        List<JsonObject> out = new ArrayList<>();
        for (Account u : c.store.users.values()) {
            if (regId.equals(u.mipush) && c.store.pushes.containsKey(u.uid)) {
                out.addAll(c.store.pushes.remove(u.uid));
            }
        }
        return out;
    }

    private static Object putImFile(Call c) {
        String name = c.path.substring("/im/files/".length());
        c.store.imFiles.put(name, c.body);
        JsonObject o = new JsonObject();
        o.addProperty("url", "http://" + c.host + "/im/files/" + name);
        return o;
    }

    private static Object getImFile(Call c) {
        byte[] data = c.store.imFiles.get(c.path.substring("/im/files/".length()));
        return data == null ? new Raw(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8))
                : new Raw(200, "application/octet-stream", data);
    }
}
