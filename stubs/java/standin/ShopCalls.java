// Stand-in for the app's backend: price lists, member and beans orders and their status (an order
// stays unpaid; only a test's own StandInServer.markOrderPaid pays it), the make-money app list,
// downloads and bills, and sticker packs.
package standin;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class ShopCalls {

    static void register(Map<String, StandInServer.Handler> routes) {
        routes.put("POST /member/price/list", c -> c.store.memberPrices);
        routes.put("POST /member_price/make_money_member_price_list", c -> c.store.makeMoneyPrices);
        routes.put("POST /beans_coin/price/list", c -> c.store.beansPrices);
        routes.put("POST /member/order/create", c -> createOrder(c, true));
        routes.put("POST /beans/order/create", c -> createOrder(c, false));
        for (String platform : new String[]{"alipay", "wxpay"}) {
            routes.put("POST /member/order/" + platform + "/query", c -> memberStatus(c, paidOrder(c, platform, true)));
            routes.put("POST /beans/order/" + platform + "/query", c -> beansStatus(c, paidOrder(c, platform, false)));
        }
        routes.put("POST /app_list/get_app_list", ShopCalls::appList);
        routes.put("POST /app_list/app_download", ShopCalls::appDownload);
        routes.put("POST /make_money_bill/bill_list", ShopCalls::billList);
        routes.put("POST /sticker_packs/list", ShopCalls::stickerPacks);
        routes.put("POST /sticker_packs/add", ShopCalls::addStickerPack);
    }

    /** An unpaid order; payInfo is what the chosen platform's SDK is handed. */
    private static Object createOrder(Call c, boolean member) {
        Account me = c.me();
        Store s = c.store;
        Order order = new Order();
        order.uid = me.uid;
        order.platform = c.str("platform");
        int price;
        if (member) {
            int mid = c.integer("mid");
            List<Price> all = new ArrayList<>(s.memberPrices);
            all.addAll(s.makeMoneyPrices);
            order.member = all.stream().filter(p -> p.id == mid).findFirst()
                    .orElseThrow(() -> new Fail(404, "没有这个会员套餐"));
            price = order.member.price;
        } else {
            int bid = c.integer("bid");
            order.beans = s.beansPrices.stream().filter(p -> p.id == bid).findFirst()
                    .orElseThrow(() -> new Fail(404, "没有这个豆币套餐"));
            price = order.beans.price;
        }
        order.orderNum = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + s.nextId();
        JsonObject pay = new JsonObject();
        pay.addProperty("payPlatform", order.platform);
        pay.addProperty("orderNum", order.orderNum);
        if (order.platform.equals("alipay")) {
            pay.addProperty("payInfo", "out_trade_no=" + order.orderNum + "&total_amount="
                    + String.format("%.2f", price / 100.0) + "&subject=" + (member ? "会员" : "豆币"));
        } else if (order.platform.equals("wxpay")) {
            JsonObject info = new JsonObject();
            info.addProperty("appid", "");
            info.addProperty("mch_id", "");
            info.addProperty("prepay_id", "wx" + order.orderNum);
            info.addProperty("nonce_str", s.token());
            info.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            info.addProperty("appSign", "");
            pay.addProperty("payInfo", info.toString());
        } else {
            throw new Fail(400, "不支持的支付方式");
        }
        s.orders.put(order.orderNum, order);
        return pay;
    }

    /** The user's order of that kind, made for that platform, once it is paid. */
    private static Order paidOrder(Call c, String platform, boolean member) {
        Order order = c.store.orders.get(c.str("orderSn"));
        if (order == null || order.uid != c.me().uid || !order.platform.equals(platform)
                || (order.member != null) != member) {
            throw new Fail(404, "订单不存在");
        }
        if (!order.paid) {
            throw new Fail(402, "订单未支付");
        }
        return order;
    }

    private static Object memberStatus(Call c, Order order) {
        Account u = c.me();
        JsonObject o = new JsonObject();
        o.addProperty("deadline", u.deadline);
        o.addProperty("isMember", u.deadline > System.currentTimeMillis());
        o.addProperty("memberId", order.member.id);
        o.addProperty("orderStatus", 1);
        o.addProperty("orderSn", order.orderNum);
        o.addProperty("isMakeMoneyMember", u.isMakeMoneyMember);
        return o;
    }

    private static Object beansStatus(Call c, Order order) {
        JsonObject o = new JsonObject();
        o.addProperty("bensNum", c.me().beansCoinNum);
        return o;
    }

    /** The apps, with download URLs on this server. */
    private static Object appList(Call c) {
        List<App> list = new ArrayList<>();
        for (App app : c.page(c.store.apps)) {
            App shown = StandInServer.GSON.fromJson(StandInServer.GSON.toJson(app), App.class);
            shown.downloadUrl = "http://" + c.host + "/" + app.downloadUrl;
            list.add(shown);
        }
        return list;
    }

    /**
     * Credits an app's points while today's earnings stay within the day's cap: inner code 1
     * when a make-money member reached it, 2 when someone else did (the plan would raise it).
     */
    private static Object appDownload(Call c) {
        Account me = c.me();
        int id = c.integer("id");
        App app = c.store.apps.stream().filter(a -> a.id == id).findFirst()
                .orElseThrow(() -> new Fail(404, "没有这个应用"));
        c.store.rollDay(me);
        double cap = Math.max(me.no_member_max_make_money_day, me.isMakeMoneyMember ? me.makeMoneyDay : 0);
        JsonObject result = new JsonObject();
        if (me.thatDayMoney + app.points > cap) {
            result.addProperty("code", me.isMakeMoneyMember ? 1 : 2);
        } else {
            me.thatDayMoney += app.points;
            me.makeMoneyBalance += app.points;
            Bill bill = new Bill();
            bill.id = c.store.nextId();
            bill.uid = me.uid;
            bill.title = "下载" + app.appName;
            bill.money = app.points;
            bill.createTime = System.currentTimeMillis();
            c.store.bills.add(0, bill);
            result.addProperty("code", 0);
        }
        result.addProperty("makeMoneyBalance", me.makeMoneyBalance);
        result.addProperty("thatDayMoney", me.thatDayMoney);
        return result;
    }

    private static Object billList(Call c) {
        Account me = c.me();
        List<Bill> list = new ArrayList<>(c.store.bills);
        list.removeIf(b -> b.uid != me.uid);
        return c.page(list);
    }

    private static Set<Integer> owned(Call c) {
        return c.store.ownedPacks.computeIfAbsent(c.me().uid, uid -> new TreeSet<>());
    }

    /** type 0: every pack; 1: the featured ones; 2: the user's own (the default ones and those added). */
    private static Object stickerPacks(Call c) {
        int type = c.integer("type");
        List<Pack> list = new ArrayList<>();
        for (Pack p : c.store.packs) {
            if (type == 0 || type == 1 && p.isFeatured || type == 2 && (p.isDefault || owned(c).contains(p.id))) {
                list.add(p);
            }
        }
        return c.page(list);
    }

    private static Object addStickerPack(Call c) {
        int id = c.integer("pack_id");
        Pack pack = c.store.packs.stream().filter(p -> p.id == id).findFirst()
                .orElseThrow(() -> new Fail(404, "没有这个表情包"));
        if (pack.isMember && c.me().deadline <= System.currentTimeMillis()) {
            throw new Fail(403, "会员专享表情");
        }
        owned(c).add(id);
        return pack;
    }
}
