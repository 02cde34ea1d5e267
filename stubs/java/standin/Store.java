// Stand-in for the app's backend: the in-memory state of the stand-in server and the records it
// keeps. Field names of the records are the JSON keys of the app's model classes.
package standin;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

class Store {
    static final String BUCKET = "example-bucket";
    static final long DAY = 24L * 3600 * 1000;
    /** Keys of a user that only the user sees. */
    private static final String[] PRIVATE = {"imSig", "imTimestamp", "mipush", "xgpush", "getui",
            "beansCoinNum", "makeMoneyDay", "makeMoneyBalance", "thatDayMoney", "visitorsUnreadNum",
            "datingUnreadNum"};

    final Random random = new Random();
    private int lastId = 1000;

    final Map<Integer, Account> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final List<Pic> pictures = new ArrayList<>();
    final List<Edge> follows = new ArrayList<>();
    final List<Edge> visits = new ArrayList<>();
    final List<Edge> blacks = new ArrayList<>();
    final List<Dating> datings = new ArrayList<>();
    final List<Edge> flowerSends = new ArrayList<>();
    final Map<String, Order> orders = new HashMap<>();
    final List<Bill> bills = new ArrayList<>();
    final Map<Integer, Set<Integer>> ownedPacks = new HashMap<>();
    /** What the app sends and never reads back: likes, reports, feedback, chat notices, presets, activations. */
    final List<JsonObject> records = new ArrayList<>();

    // Seed tables (Seeds).
    final List<Flower> flowers = new ArrayList<>();
    final List<Price> memberPrices = new ArrayList<>();
    final List<Price> makeMoneyPrices = new ArrayList<>();
    final List<BeansPrice> beansPrices = new ArrayList<>();
    final List<App> apps = new ArrayList<>();
    final List<Pack> packs = new ArrayList<>();
    final List<Place> places = new ArrayList<>();
    final List<String[]> datingTemplates = new ArrayList<>();
    double noMemberDayCap;
    String[] localIpCity;

    final Map<String, byte[]> objects = new HashMap<>();
    final Map<String, String[]> stsKeys = new HashMap<>();
    final Map<String, byte[]> imFiles = new HashMap<>();
    final Map<Integer, List<JsonObject>> imQueues = new HashMap<>();
    /** The pushes sent to each user (IMessage JSON) and not fetched by a push service yet. */
    final Map<Integer, List<JsonObject>> pushes = new HashMap<>();
    /** The IM signature and its timestamp of each session: sessionId -> {sig, timestamp}. */
    final Map<String, String[]> imSigs = new HashMap<>();
    /** The users logged in to IM, with the signature of the device that logged in last. */
    final Map<Integer, String> imOnline = new HashMap<>();

    int nextId() {
        return ++lastId;
    }

    String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    Account newAccount() {
        Account u = new Account();
        u.uid = users.isEmpty() ? 10001 : users.keySet().stream().max(Integer::compare).get() + 1;
        u.no_member_max_make_money_day = noMemberDayCap;
        u.lastLoginTime = System.currentTimeMillis();
        users.put(u.uid, u);
        return u;
    }

    Account user(int uid) {
        Account u = users.get(uid);
        if (u == null) {
            throw new Fail(404, "用户不存在");
        }
        return u;
    }

    Account byPhone(String phone) {
        for (Account u : users.values()) {
            if (phone != null && !phone.isEmpty() && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    Account sessionUser(String sessionId) {
        Integer uid = sessionId == null ? null : sessions.get(sessionId);
        Account u = uid == null ? null : users.get(uid);
        if (u != null) {
            u.lastLoginTime = System.currentTimeMillis();
        }
        return u;
    }

    /** A new session, with a new IM signature for /im/login. */
    String newSession(Account u) {
        String sessionId = token();
        sessions.put(sessionId, u.uid);
        u.imTimestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        u.imSig = token();
        imSigs.put(sessionId, new String[]{u.imSig, u.imTimestamp});
        u.lastLoginTime = System.currentTimeMillis();
        return sessionId;
    }

    void endSessions(Account u) {
        sessions.values().removeIf(uid -> uid == u.uid);
        imOnline.remove(u.uid);
    }

    // Relations kept as edges from one user to another.

    static Edge find(List<Edge> edges, int from, int to) {
        for (Edge e : edges) {
            if (e.from == from && e.to == to) {
                return e;
            }
        }
        return null;
    }

    Edge add(List<Edge> edges, int from, int to) {
        Edge e = new Edge();
        e.id = nextId();
        e.from = from;
        e.to = to;
        e.time = System.currentTimeMillis();
        edges.add(0, e);
        return e;
    }

    boolean blocked(Account a, Account b) {
        return find(blacks, a.uid, b.uid) != null || find(blacks, b.uid, a.uid) != null;
    }

    /** Everyone else that the user may meet: not the user, not frozen, no block either way. */
    List<Account> others(Account me) {
        List<Account> list = new ArrayList<>();
        for (Account u : users.values()) {
            if (u != me && !u.isFreeze && !blocked(me, u)) {
                list.add(u);
            }
        }
        return list;
    }

    List<Pic> picturesOf(Account u) {
        List<Pic> list = new ArrayList<>();
        for (Pic p : pictures) {
            if (p.uid == u.uid) {
                list.add(show(p));
            }
        }
        return list;
    }

    Pic show(Pic p) {
        Account owner = users.get(p.uid);
        p.nickname = owner.nickname;
        p.avatarUrl = owner.avatarUrl;
        return p;
    }

    /** The "make money" day starts again at midnight. */
    void rollDay(Account u) {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        if (!today.equals(u.moneyDate)) {
            u.moneyDate = today;
            u.thatDayMoney = 0;
        }
    }

    /** A user as the viewer sees it (the viewer may be null or the user itself). */
    JsonObject view(Account u, Account viewer) {
        rollDay(u);
        JsonObject o = StandInServer.GSON.toJsonTree(u).getAsJsonObject();
        long now = System.currentTimeMillis();
        o.add("pictures", StandInServer.GSON.toJsonTree(picturesOf(u)));
        o.addProperty("isMember", u.deadline > now);
        o.addProperty("isOnline", sessions.containsValue(u.uid));
        int followNum = 0;
        int loveNum = 0;
        for (Edge e : follows) {
            if (e.from == u.uid) {
                followNum++;
                loveNum += find(follows, e.to, u.uid) != null ? 1 : 0;
            }
        }
        o.addProperty("followNum", followNum);
        o.addProperty("loveNum", loveNum);
        int visitorsUnread = 0;
        for (Edge e : visits) {
            visitorsUnread += e.to == u.uid && e.time > u.visitorsReadTime ? 1 : 0;
        }
        int datingUnread = 0;
        for (Dating d : datings) {
            datingUnread += d.to == u.uid && d.createTime > u.datingReadTime ? 1 : 0;
        }
        o.addProperty("visitorsUnreadNum", visitorsUnread);
        o.addProperty("datingUnreadNum", datingUnread);
        if (viewer != null && viewer != u) {
            for (String key : PRIVATE) {
                o.remove(key);
            }
            // Contact details are for members to see (the app's "see" buttons): others get them masked.
            for (String key : new String[]{"phone", "qq", "wechat"}) {
                if (o.has(key)) {
                    String value = o.get(key).getAsString();
                    o.addProperty(key, value.substring(0, Math.min(3, value.length()))
                            + value.substring(Math.min(3, value.length())).replaceAll(".", "*"));
                }
            }
            o.addProperty("isFollow", find(follows, viewer.uid, u.uid) != null);
            o.addProperty("isSameCity", u.city != null && u.city.equals(viewer.city));
            if (located(u) && located(viewer)) {
                o.addProperty("distance", Math.round(distance(viewer.latitude, viewer.longitude,
                        u.latitude, u.longitude)));
                o.addProperty("offsetDirection", octant(viewer.latitude, viewer.longitude,
                        u.latitude, u.longitude));
            }
        }
        return o;
    }

    /** uid, nickname, avatarUrl, sex and birthday of a user, for the list rows. */
    JsonObject card(int id, int uid) {
        Account u = users.get(uid);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("uid", uid);
        o.addProperty("nickname", u.nickname);
        o.addProperty("avatarUrl", u.avatarUrl);
        o.addProperty("sex", u.sex);
        o.addProperty("birthday", u.birthday);
        return o;
    }

    static boolean located(Account u) {
        return u.longitude != 0 || u.latitude != 0;
    }

    /** Metres between two points on the earth. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Where the second point lies from the first: 0 north, 1 north-east, ... 7 north-west. */
    static int octant(double lat1, double lng1, double lat2, double lng2) {
        double dLng = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dLng) * Math.cos(Math.toRadians(lat2));
        double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(dLng);
        double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
        return (int) Math.round(bearing / 45) % 8;
    }

    /** Gives what a paid order bought: membership time, the make-money plan or beans. */
    boolean markPaid(String orderNum) {
        Order order = orders.get(orderNum);
        if (order == null) {
            return false;
        }
        if (order.paid) {
            return true;
        }
        order.paid = true;
        Account u = users.get(order.uid);
        if (order.beans != null) {
            u.beansCoinNum += order.beans.number + order.beans.presentNum;
        } else {
            if (makeMoneyPrices.contains(order.member)) {
                u.isMakeMoneyMember = true;
                u.makeMoneyDay = order.member.highestMoney;
            }
            u.deadline = Math.max(System.currentTimeMillis(), u.deadline) + order.member.months * 30 * DAY;
        }
        return true;
    }
}

/** A user: the JSON keys of the app's User; transient fields stay on the server. */
class Account {
    int uid;
    String phone;
    String imSig;
    String imTimestamp;
    String mipush;
    String xgpush;
    String getui;
    boolean isNewRegister;
    int beansCoinNum;
    int identityVerificaStatus;
    int channelStatus;
    int UType;
    boolean isCheckPhone;
    String nickname;
    String avatarUrl;
    String frontCover;
    int sex;
    long birthday;
    String province;
    String city;
    String locationAddress;
    String jobs;
    String eduLevel;
    String school;
    String email;
    String qq;
    String wechat;
    String emotionStatus;
    String signature;
    List<String> interestTag;
    List<String> personalityTag;
    int weight;
    int heigth;
    boolean isFreeze;
    boolean isMakeMoneyMember;
    int avatarStatus;
    int idCardStatus;
    double no_member_max_make_money_day;
    double makeMoneyDay;
    double makeMoneyBalance;
    double thatDayMoney;
    double longitude;
    double latitude;
    long lastLoginTime;
    long deadline;
    int latestVCode;

    transient String password;
    transient String openId;
    transient String idCardUrl;
    transient String moneyDate;
    transient long visitorsReadTime;
    transient long datingReadTime;
    transient int matchCursor;
}

/** A relation or an event from one user to another (follow, visit, block, flower). */
class Edge {
    int id;
    int from;
    int to;
    long time;
    int item;
}

/** The app's Picture. */
class Pic {
    int id;
    int uid;
    String path;
    int height;
    int width;
    String form;
    String city;
    long createTime;
    int size;
    String nickname;
    String avatarUrl;
}

/** A dating invitation from one user to another. */
class Dating {
    int id;
    transient int from;
    transient int to;
    String project;
    String address;
    long datingTime;
    int timeLength;
    String leaveMessage;
    double longitude;
    double latitude;
    int datingStatus;
    long createTime;
}

class Order {
    String orderNum;
    int uid;
    String platform;
    Price member;
    BeansPrice beans;
    boolean paid;
}

/** The app's MakeMoneyBill. */
class Bill {
    int id;
    transient int uid;
    String title;
    double money;
    int billType;
    long createTime;
}

/** The app's Flower. */
class Flower {
    int id;
    String flowerName;
    String flowerImg;
    int price;
    String flowerStory;
    int sequence;
}

/** The app's MemberPrice (price in fen). */
class Price {
    int id;
    int months;
    int price;
    String preferential;
    int highestMoney;
    String paySuccessTips;
    long createTime;
}

/** The app's BeansCoinPrice. */
class BeansPrice {
    int id;
    int price;
    int number;
    int presentNum;
    String preferential;
}

/** The app's AppList; downloadUrl holds the object key and is made absolute when listed. */
class App {
    Integer id;
    String appName;
    String slogan;
    String iconUrl;
    double points;
    String packageName;
    String downloadUrl;
    String appSize;
}

/** The app's StickerPacks. */
class Pack {
    int id;
    String name;
    String artist;
    String description;
    String thumbnail;
    String previewUri;
    String tabIconUri;
    double price;
    boolean isFeatured;
    String copyrights;
    boolean isDefault;
    boolean isMember;
    long updatedTime;
    String stickerIdList;
    List<Sticker> stickersModels = new ArrayList<>();
}

/** The app's Sticker. */
class Sticker {
    int id;
    int packId;
    String uri;
    String animatedUri;
    String previewUri;
}

/** A place of the AMap stand-in: the keys of the app's AMapPoi, and its coordinates. */
class Place {
    String id;
    String name;
    String type;
    String typecode;
    String address;
    String location;
    String pname;
    String cityname;
    String adname;
    transient double longitude;
    transient double latitude;
}
