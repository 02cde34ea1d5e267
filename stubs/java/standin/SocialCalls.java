// Stand-in for the app's backend: follows, visitors, blacklist, likes, reports and feedback,
// dating invitations (each pushed to the user asked as a chat dating card), flowers, and the
// notices the chat screen sends.
package standin;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class SocialCalls {

    static void register(Map<String, StandInServer.Handler> routes) {
        routes.put("POST /follow/add", SocialCalls::toggleFollow);
        routes.put("POST /follow/list", SocialCalls::followList);
        routes.put("POST /visitors/add", SocialCalls::addVisit);
        routes.put("POST /visitors/list", SocialCalls::visitorList);
        routes.put("POST /blacklist/add", SocialCalls::addBlack);
        routes.put("POST /blacklist/delete", SocialCalls::removeBlack);
        routes.put("POST /blacklist/list", SocialCalls::blackList);
        routes.put("POST /love/add", c -> UserCalls.record(c, "love", meTo(c)));
        routes.put("POST /report/add", c -> UserCalls.record(c, "report", meTo(c)));
        routes.put("POST /feedback/add", c -> UserCalls.record(c, "feedback", c.me()));
        routes.put("POST /chat/msg", c -> UserCalls.record(c, "chat notice", meTo(c)));
        routes.put("POST /dating/preset", c -> UserCalls.record(c, "dating preset", c.me()));
        routes.put("POST /dating/add", SocialCalls::addDating);
        routes.put("POST /dating/list", SocialCalls::datingList);
        routes.put("POST /dating/find", c -> datingApply(c, findDating(c)));
        routes.put("POST /dating/status_up", SocialCalls::answerDating);
        routes.put("POST /flower/list", c -> c.store.flowers);
        routes.put("POST /flower/send", SocialCalls::sendFlower);
        routes.put("POST /flower/record", SocialCalls::flowerRecords);
    }

    /** The caller, once the user that the call names by "uid" is known and is someone else. */
    private static Account meTo(Call c) {
        Account me = c.me();
        Account u = c.store.user(c.integer("uid"));
        if (u == me) {
            throw new Fail(400, "不能对自己操作");
        }
        return me;
    }

    /** The same call follows and unfollows. */
    private static Object toggleFollow(Call c) {
        Account me = meTo(c);
        Edge e = Store.find(c.store.follows, me.uid, c.integer("uid"));
        if (e != null) {
            c.store.follows.remove(e);
        } else {
            c.store.add(c.store.follows, me.uid, c.integer("uid"));
        }
        return null;
    }

    private static Object followList(Call c) {
        Account me = c.me();
        List<JsonObject> list = new ArrayList<>();
        for (Edge e : c.store.follows) {
            if (e.from == me.uid) {
                JsonObject o = c.store.card(e.id, e.to);
                Account u = c.store.users.get(e.to);
                o.addProperty("lastLoginTime", u.lastLoginTime);
                o.addProperty("signature", u.signature);
                o.addProperty("followTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(e.time)));
                list.add(o);
            }
        }
        return c.page(list);
    }

    /** One row per visitor, moved to the top by each new visit. */
    private static Object addVisit(Call c) {
        Account me = meTo(c);
        c.store.visits.remove(Store.find(c.store.visits, me.uid, c.integer("uid")));
        c.store.add(c.store.visits, me.uid, c.integer("uid"));
        return null;
    }

    private static Object visitorList(Call c) {
        Account me = c.me();
        List<JsonObject> list = new ArrayList<>();
        for (Edge e : c.store.visits) {
            if (e.to == me.uid) {
                JsonObject o = c.store.card(e.id, e.from);
                Account u = c.store.users.get(e.from);
                o.addProperty("city", u.city);
                o.addProperty("signature", u.signature);
                o.addProperty("visitorsTime", e.time);
                list.add(o);
            }
        }
        me.visitorsReadTime = System.currentTimeMillis();
        return c.page(list);
    }

    private static Object addBlack(Call c) {
        Account me = meTo(c);
        if (Store.find(c.store.blacks, me.uid, c.integer("uid")) == null) {
            c.store.add(c.store.blacks, me.uid, c.integer("uid"));
        }
        return null;
    }

    private static Object removeBlack(Call c) {
        c.store.blacks.remove(Store.find(c.store.blacks, c.me().uid, c.integer("uid")));
        return null;
    }

    private static Object blackList(Call c) {
        Account me = c.me();
        List<JsonObject> list = new ArrayList<>();
        for (Edge e : c.store.blacks) {
            if (e.from == me.uid) {
                JsonObject o = c.store.card(e.id, e.to);
                o.addProperty("blackTime", e.time);
                list.add(o);
            }
        }
        return c.page(list);
    }

    private static Object addDating(Call c) {
        Account me = meTo(c);
        Account to = c.store.user(c.integer("uid"));
        if (Store.find(c.store.blacks, to.uid, me.uid) != null) {
            throw new Fail(403, "对方已将你拉黑");
        }
        Dating d = new Dating();
        d.id = c.store.nextId();
        d.from = me.uid;
        d.to = to.uid;
        d.project = c.str("project");
        d.address = c.str("address");
        d.datingTime = c.number("dating_time");
        d.timeLength = c.integer("time_length");
        d.leaveMessage = c.str("leave_message");
        d.longitude = c.decimal("longitude");
        d.latitude = c.decimal("latitude");
        d.createTime = System.currentTimeMillis();
        c.store.datings.add(0, d);
        c.store.pushes.computeIfAbsent(to.uid, uid -> new ArrayList<>()).add(datingCard(c, d));
        return null;
    }

    /** The push of an invitation: the dating card (IMessage JSON, msgType 8) from its sender. */
    private static JsonObject datingCard(Call c, Dating d) {
        JsonObject o = new JsonObject();
        o.addProperty("msgId", c.store.token());
        o.addProperty("msgType", 8);
        o.addProperty("sender", String.valueOf(d.from));
        o.addProperty("recipients", String.valueOf(d.to));
        o.addProperty("serverTime", d.createTime);
        JsonObject sendUser = c.store.card(d.id, d.from);
        sendUser.remove("id");
        o.add("sendUser", sendUser);
        o.addProperty("datingId", d.id);
        o.addProperty("datingProject", d.project);
        o.addProperty("datingTime", d.datingTime);
        o.addProperty("address", d.address);
        o.addProperty("latitude", d.latitude);
        o.addProperty("longitude", d.longitude);
        return o;
    }

    /** An invitation as its sender or receiver sees it: uid and the rest name the other one. */
    private static JsonObject datingApply(Call c, Dating d) {
        long now = System.currentTimeMillis();
        if (d.datingStatus == 0 && d.datingTime < now) {
            d.datingStatus = 3;
        } else if (d.datingStatus == 1 && d.datingTime + d.timeLength * 3600000L < now) {
            d.datingStatus = 4;
        }
        JsonObject o = StandInServer.GSON.toJsonTree(d).getAsJsonObject();
        JsonObject other = c.store.card(d.id, d.from == c.me().uid ? d.to : d.from);
        other.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        o.remove("birthday");
        return o;
    }

    private static Object datingList(Call c) {
        Account me = c.me();
        String type = c.str("type");
        if (!type.equals("send") && !type.equals("receive")) {
            throw new Fail(400, "参数错误 type");
        }
        List<JsonObject> list = new ArrayList<>();
        for (Dating d : c.store.datings) {
            if (type.equals("send") ? d.from == me.uid : d.to == me.uid) {
                list.add(datingApply(c, d));
            }
        }
        if (type.equals("receive")) {
            me.datingReadTime = System.currentTimeMillis();
        }
        return c.page(list);
    }

    private static Dating findDating(Call c) {
        Account me = c.me();
        int id = c.integer("id");
        for (Dating d : c.store.datings) {
            if (d.id == id && (d.from == me.uid || d.to == me.uid)) {
                return d;
            }
        }
        throw new Fail(404, "约会不存在");
    }

    /** The receiver agrees (1) or refuses (2) an invitation that still waits. */
    private static Object answerDating(Call c) {
        Dating d = findDating(c);
        int status = c.integer("status");
        if (d.to != c.me().uid || status != 1 && status != 2) {
            throw new Fail(400, "参数错误");
        }
        if (datingApply(c, d).get("datingStatus").getAsInt() != 0) {
            throw new Fail(400, "约会状态已改变");
        }
        d.datingStatus = status;
        return "";
    }

    /** Pays a flower from the sender's beans; inner code 1 when they are not enough. */
    private static Object sendFlower(Call c) {
        Account me = meTo(c);
        int fid = c.integer("fid");
        Flower flower = c.store.flowers.stream().filter(f -> f.id == fid).findFirst()
                .orElseThrow(() -> new Fail(404, "没有这种花"));
        JsonObject result = new JsonObject();
        if (me.beansCoinNum < flower.price) {
            result.addProperty("code", 1);
        } else {
            me.beansCoinNum -= flower.price;
            c.store.add(c.store.flowerSends, me.uid, c.integer("uid")).item = fid;
            result.addProperty("code", 0);
        }
        result.addProperty("surplus", me.beansCoinNum);
        return result;
    }

    /** Flowers the user sent ("send") or received ("receive"); uid names the other one. */
    private static Object flowerRecords(Call c) {
        Account me = c.me();
        boolean sent = c.str("type").equals("send");
        List<JsonObject> list = new ArrayList<>();
        for (Edge e : c.store.flowerSends) {
            if (sent ? e.from == me.uid : e.to == me.uid) {
                JsonObject o = c.store.card(e.id, sent ? e.to : e.from);
                o.remove("sex");
                o.remove("birthday");
                o.addProperty("createTime", e.time);
                for (Flower f : c.store.flowers) {
                    if (f.id == e.item) {
                        o.addProperty("flowerName", f.flowerName);
                        o.addProperty("flowerStory", f.flowerStory);
                        o.addProperty("flowerImg", f.flowerImg);
                    }
                }
                list.add(o);
            }
        }
        return c.page(list);
    }
}
