// Stand-in for the app's backend: accounts and sessions, SMS codes, passwords, profiles and
// pictures, location, and the lists of people (match, nearby, encounters, the picture wall).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Each handler is wired under a "METHOD path" key, reads its parameters through Call, works on the
 * shared Store, and replies with the object it returns, or with nothing when it returns null; a
 * refusal is a thrown Fail carrying a status and a message. Every login path ends in signedIn,
 * which opens a session and returns the user's own view with the sessionId, clearing isNewRegister
 * only after that view is built, so a fresh account's first reply still shows it as true. SMS
 * codes are six digits, issued by phoneExists when the phone's existence matches the requested
 * type and printed to standard output; registering, resetting a password and binding a phone
 * consume the code, while a type 1 check in verifySms leaves it in place. Changing or resetting a
 * password ends every session of that user. The people lists start from Store.others, which leaves
 * out the viewer, frozen users and blocks in either direction; match walks that pool with a
 * per-user cursor, and the other lists are paged through Call.
 */
final class UserCalls {

    static void register(Map<String, StandInServer.Handler> routes) {
        routes.put("POST /users/login", UserCalls::login);
        routes.put("POST /users/logout", UserCalls::logout);
        routes.put("POST /users/verify_login", UserCalls::verifyLogin);
        routes.put("POST /users/register", UserCalls::registerUser);
        routes.put("POST /users/login_qq", c -> openLogin(c, "qq:" + c.str("openid")));
        routes.put("POST /users/login_wechat", c -> openLogin(c, "wx:" + c.str("code")));
        routes.put("POST /users/mobile_is_exist", UserCalls::phoneExists);
        routes.put("POST /sms/verify", UserCalls::verifySms);
        routes.put("POST /users/forget_pwd/modify", UserCalls::resetPassword);
        routes.put("POST /users/modify_pwd", UserCalls::changePassword);
        routes.put("POST /users/info", c -> c.store.view(c.store.user(c.integer("uid")), c.user));
        routes.put("POST /users/modify_info", UserCalls::modifyInfo);
        routes.put("POST /users/front_cover", c -> c.me().frontCover = c.str("url"));
        routes.put("POST /user/upload_id_card", UserCalls::uploadIdCard);
        routes.put("POST /users/push_token", UserCalls::pushToken);
        routes.put("POST /users/locate", UserCalls::locate);
        routes.put("POST /users/match", UserCalls::match);
        routes.put("POST /discover/nearby", UserCalls::nearby);
        routes.put("POST /discover/encounters", UserCalls::encounters);
        routes.put("POST /discover/pictures", UserCalls::pictureWall);
        routes.put("POST /picture/add", UserCalls::addPictures);
        routes.put("POST /picture/delete", UserCalls::deletePicture);
        routes.put("POST /activation/add", c -> record(c, "activation", c.user));
    }

    /** The reply of every login: the whole user with a new session id. */
    private static JsonObject signedIn(Store s, Account u) {
        String sessionId = s.newSession(u);
        JsonObject o = s.view(u, u);
        o.addProperty("sessionId", sessionId);
        u.isNewRegister = false;
        return o;
    }

    private static Object login(Call c) {
        Store s = c.store;
        String account = c.str("account");
        Account u = s.byPhone(account);
        if (u == null && account.matches("\\d{1,9}")) {
            u = s.users.get(Integer.parseInt(account));
        }
        if (u == null) {
            throw new Fail(404, "用户不存在");
        }
        if (!c.str("pwd").equals(u.password)) {
            throw new Fail(403, "密码错误");
        }
        return signedIn(s, u);
    }

    private static Object logout(Call c) {
        c.me();
        c.store.sessions.remove(c.sessionId);
        return null;
    }

    private static Object verifyLogin(Call c) {
        JsonObject o = c.store.view(c.me(), c.me());
        o.addProperty("sessionId", c.sessionId);
        o.addProperty("imSig", c.store.imSigs.get(c.sessionId)[0]);
        o.addProperty("imTimestamp", c.store.imSigs.get(c.sessionId)[1]);
        return o;
    }

    private static Object registerUser(Call c) {
        Store s = c.store;
        String phone = c.str("phone");
        if (c.str("nickname").trim().isEmpty() || c.str("password").isEmpty()) {
            throw new Fail(400, "昵称和密码不能为空");
        }
        if (!phone.isEmpty()) {
            if (s.byPhone(phone) != null) {
                throw new Fail(409, "该手机号已注册");
            }
            useSmsCode(s, phone, c.str("sms_code"));
        }
        Account u = s.newAccount();
        u.phone = phone.isEmpty() ? null : phone;
        u.isCheckPhone = !phone.isEmpty();
        u.nickname = c.str("nickname").trim();
        u.password = c.str("password");
        u.avatarUrl = c.str("avatar_url").isEmpty() ? null : c.str("avatar_url");
        u.sex = c.integer("sex");
        u.isNewRegister = true;
        return signedIn(s, u);
    }

    /** QQ and WeChat logins: the same account for the same open id, a new one the first time. */
    private static Object openLogin(Call c, String openId) {
        Store s = c.store;
        for (Account u : s.users.values()) {
            if (openId.equals(u.openId)) {
                return signedIn(s, u);
            }
        }
        Account u = s.newAccount();
        u.openId = openId;
        u.nickname = "用户" + u.uid;
        u.sex = 1;
        u.isNewRegister = true;
        return signedIn(s, u);
    }

    /**
     * Whether a phone has an account. This is the call that asks for an SMS code: when the phone
     * may go on (known for type 1, forgotten password; free for registering or binding) the
     * server issues a code and writes it to its log, where it stands in for the SMS.
     */
    private static Object phoneExists(Call c) {
        String phone = c.str("phone");
        boolean exists = c.store.byPhone(phone) != null;
        if (exists == (c.integer("type") == 1)) {
            String code = String.format("%06d", c.store.random.nextInt(1000000));
            c.store.smsCodes.put(phone, code);
            System.out.println("[stand-in] SMS code for " + phone + ": " + code);
        }
        return exists;
    }

    private static void checkSmsCode(Store s, String phone, String code) {
        if (code == null || !code.equals(s.smsCodes.get(phone))) {
            throw new Fail(410, "验证码错误");
        }
    }

    private static void useSmsCode(Store s, String phone, String code) {
        checkSmsCode(s, phone, code);
        s.smsCodes.remove(phone);
    }

    /** Checks the typed code; type 1 needs a known phone, type 2 binds the phone to the user. */
    private static Object verifySms(Call c) {
        Store s = c.store;
        String phone = c.str("phone");
        Account owner = s.byPhone(phone);
        int type = c.integer("type");
        checkSmsCode(s, phone, c.str("code"));
        if (type == 1) {
            if (owner == null) {
                throw new Fail(404, "该手机号未注册");
            }
        } else if (owner != null) {
            throw new Fail(409, "该手机号已注册");
        } else if (type == 2) {
            Account me = c.me();
            useSmsCode(s, phone, c.str("code"));
            me.phone = phone;
            me.isCheckPhone = true;
        }
        return null;
    }

    private static Object resetPassword(Call c) {
        Store s = c.store;
        Account u = s.byPhone(c.str("phone"));
        if (u == null) {
            throw new Fail(404, "该手机号未注册");
        }
        if (c.str("password").isEmpty()) {
            throw new Fail(400, "密码不能为空");
        }
        useSmsCode(s, u.phone, c.str("code"));
        u.password = c.str("password");
        s.endSessions(u);
        return null;
    }

    private static Object changePassword(Call c) {
        Account me = c.me();
        if (c.str("pwd").isEmpty()) {
            throw new Fail(400, "密码不能为空");
        }
        me.password = c.str("pwd");
        c.store.endSessions(me);
        return null;
    }

    private static String text(JsonObject in, String key, String old) {
        JsonElement e = in.get(key);
        return e == null || e.isJsonNull() ? old : e.getAsString();
    }

    private static List<String> tags(JsonObject in, String key, List<String> old) {
        JsonElement e = in.get(key);
        if (e == null || e.isJsonNull()) {
            return old;
        }
        List<String> list = new ArrayList<>();
        e.getAsJsonArray().forEach(t -> list.add(t.getAsString()));
        return list;
    }

    /** The JSON of the app's SubmitUserInfoModel; absent keys keep their values. */
    private static Object modifyInfo(Call c) {
        Account me = c.me();
        JsonObject in = c.json().getAsJsonObject();
        me.avatarUrl = text(in, "avatarUrl", me.avatarUrl);
        me.nickname = text(in, "nickname", me.nickname);
        me.jobs = text(in, "jobs", me.jobs);
        me.eduLevel = text(in, "eduLevel", me.eduLevel);
        me.wechat = text(in, "wechat", me.wechat);
        me.qq = text(in, "qq", me.qq);
        me.email = text(in, "email", me.email);
        me.signature = text(in, "signature", me.signature);
        me.province = text(in, "province", me.province);
        me.city = text(in, "city", me.city);
        me.emotionStatus = text(in, "emotionStatus", me.emotionStatus);
        me.birthday = in.has("birthday") ? in.get("birthday").getAsLong() : me.birthday;
        me.personalityTag = tags(in, "personalityTags", me.personalityTag);
        me.interestTag = tags(in, "interestTags", me.interestTag);
        return null;
    }

    private static Object uploadIdCard(Call c) {
        c.me().idCardUrl = c.str("url");
        c.me().idCardStatus = 1;
        return null;
    }

    private static Object pushToken(Call c) {
        Account me = c.me();
        String platform = c.str("platform");
        if (platform.equals("getui")) {
            me.getui = c.str("token");
        } else if (platform.equals("mipush")) {
            me.mipush = c.str("token");
        } else if (platform.equals("xgpush")) {
            me.xgpush = c.str("token");
        } else {
            throw new Fail(400, "未知的推送平台");
        }
        return null;
    }

    /**
     * Stores where the user is (coordinates 0, 0 keep the last ones) and answers with the dating
     * templates, one per kind of place, that the app turns into presets near the user.
     */
    private static Object locate(Call c) {
        Account me = c.me();
        me.city = c.str("city");
        me.province = c.str("province");
        me.locationAddress = c.str("province") + c.str("city") + c.str("district") + c.str("street");
        if (c.decimal("longitude") != 0 || c.decimal("latitude") != 0) {
            me.longitude = c.decimal("longitude");
            me.latitude = c.decimal("latitude");
        }
        long now = System.currentTimeMillis();
        List<JsonObject> results = new ArrayList<>();
        for (String[] t : c.store.datingTemplates) {
            JsonObject o = new JsonObject();
            o.addProperty("type", t[0]);
            o.addProperty("project", t[1]);
            o.addProperty("leaveMessage", t[2]);
            o.addProperty("datingTime", (now / 3600000 + 24) * 3600000);
            o.addProperty("createTime", now);
            results.add(o);
        }
        return results;
    }

    private static List<JsonObject> views(Call c, List<Account> users) {
        List<JsonObject> list = new ArrayList<>();
        for (Account u : c.page(users)) {
            list.add(c.store.view(u, c.user));
        }
        return list;
    }

    /**
     * A new batch on every call, taken in turn from the others (of the other sex when there are
     * any), and at least pnum users (the cards on screen) whenever there is anyone at all.
     */
    private static Object match(Call c) {
        Account me = c.me();
        List<Account> pool = c.store.others(me);
        List<Account> otherSex = new ArrayList<>(pool);
        otherSex.removeIf(u -> u.sex == me.sex);
        if (!otherSex.isEmpty()) {
            pool = otherSex;
        }
        int count = pool.isEmpty() ? 0 : Math.max(c.integer("pnum"), Math.min(c.integer("pageSize"), pool.size()));
        List<JsonObject> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(c.store.view(pool.get(me.matchCursor++ % pool.size()), me));
        }
        return list;
    }

    /** Located users, nearest first, measured from the location users/locate stored. */
    private static Object nearby(Call c) {
        Account me = c.me();
        if (!Store.located(me)) {
            return new ArrayList<>();
        }
        List<Account> list = c.store.others(me);
        list.removeIf(u -> !Store.located(u));
        list.sort(Comparator.comparingDouble(u -> Store.distance(me.latitude, me.longitude, u.latitude, u.longitude)));
        return views(c, list);
    }

    /** Users by latest activity; gender "Male", "FeMale" or "All"; sameCity "true" or "false". */
    private static Object encounters(Call c) {
        Account me = c.me();
        String gender = c.str("gender");
        boolean sameCity = Boolean.parseBoolean(c.str("sameCity"));
        List<Account> list = c.store.others(me);
        list.removeIf(u -> gender.equals("Male") && u.sex != 1 || gender.equals("FeMale") && u.sex != 0
                || sameCity && (u.city == null || !u.city.equals(me.city)));
        list.sort(Comparator.comparingLong((Account u) -> u.lastLoginTime).reversed());
        return views(c, list);
    }

    /** Everyone's pictures, newest first, but those of blocked users. */
    private static Object pictureWall(Call c) {
        Account me = c.me();
        List<Pic> list = new ArrayList<>();
        for (Pic p : c.store.pictures) {
            Account owner = c.store.users.get(p.uid);
            if (owner == me || !owner.isFreeze && !c.store.blocked(me, owner)) {
                list.add(c.store.show(p));
            }
        }
        list.sort(Comparator.comparingLong((Pic p) -> p.createTime).reversed());
        return c.page(list);
    }

    /** The JSON list of the app's Picture; answers with the stored rows and their ids. */
    private static Object addPictures(Call c) {
        Account me = c.me();
        List<Pic> saved = new ArrayList<>();
        for (JsonElement e : c.json().getAsJsonArray()) {
            Pic p = StandInServer.GSON.fromJson(e, Pic.class);
            if (p.path == null || p.path.isEmpty()) {
                throw new Fail(400, "图片路径不能为空");
            }
            p.id = c.store.nextId();
            p.uid = me.uid;
            p.city = me.city;
            p.createTime = System.currentTimeMillis();
            c.store.pictures.add(0, p);
            saved.add(c.store.show(p));
        }
        return saved;
    }

    private static Object deletePicture(Call c) {
        Account me = c.me();
        int id = c.integer("id");
        if (!c.store.pictures.removeIf(p -> p.id == id && p.uid == me.uid)) {
            throw new Fail(404, "图片不存在");
        }
        return null;
    }

    /** Keeps what the app sends and never reads back: its form, and the user who sent it as "from". */
    static Object record(Call c, String kind, Account from) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("from", from == null ? 0 : from.uid);
        o.addProperty("time", System.currentTimeMillis());
        c.params.forEach(o::addProperty);
        c.store.records.add(o);
        return null;
    }
}
