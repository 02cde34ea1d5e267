// Stand-in for the app's backend: its seed data, all in this one place. Only what no call of the
// app can create (flowers, price lists, the make-money app list, sticker packs, the AMap place
// table and the dating templates), their plain one-colour images, and six seed users so that the
// lists are not empty. Seed users log in with their phone and the password 123456; like every
// new user they have no membership and no beans.
package standin;

import java.util.Arrays;
import java.util.List;

final class Seeds {

    static void load(Store s) {
        s.noMemberDayCap = 5;
        s.localIpCity = new String[]{"广东省", "深圳市", "440300", "113.7518,22.3970;114.6228,22.8616"};

        place(s, "B0FFF00001", "海岸城购物中心", "购物服务;商场;购物中心", "060101", "文心五路33号", 113.9365, 22.5175, "广东省", "深圳市", "南山区");
        place(s, "B0FFF00002", "深圳湾公园", "风景名胜;公园广场;公园", "110101", "滨海大道", 113.9530, 22.5040, "广东省", "深圳市", "南山区");
        place(s, "B0FFF00003", "万象天地影城", "体育休闲服务;影剧院;电影院", "080601", "深南大道9668号", 113.9580, 22.5410, "广东省", "深圳市", "南山区");
        place(s, "B0FFF00004", "椰林餐厅", "餐饮服务;中餐厅;中餐厅", "050100", "科苑路15号", 113.9450, 22.5330, "广东省", "深圳市", "南山区");
        place(s, "B0FFF00005", "书城咖啡馆", "餐饮服务;咖啡厅;咖啡厅", "050500", "福中一路2014号", 114.0580, 22.5440, "广东省", "深圳市", "福田区");
        place(s, "B0FFF00006", "三里屯太古里", "购物服务;商场;购物中心", "060101", "三里屯路19号", 116.4545, 39.9370, "北京市", "北京市", "朝阳区");
        place(s, "B0FFF00007", "朝阳公园", "风景名胜;公园广场;公园", "110101", "朝阳公园南路1号", 116.4780, 39.9430, "北京市", "北京市", "朝阳区");
        place(s, "B0FFF00008", "工体影城", "体育休闲服务;影剧院;电影院", "080601", "工人体育场北路", 116.4470, 39.9330, "北京市", "北京市", "朝阳区");

        s.datingTemplates.add(new String[]{"050100", "吃饭", "一起去吃顿好的吧"});
        s.datingTemplates.add(new String[]{"080601", "看电影", "最近有部新片，一起去看吗"});
        s.datingTemplates.add(new String[]{"110101", "散步", "周末一起去公园走走"});

        flower(s, 1, "玫瑰", "rose", 10, "热烈的爱", 0xD81B3C);
        flower(s, 2, "向日葵", "sunflower", 20, "沉默的爱", 0xF6C21C);
        flower(s, 3, "百合", "lily", 52, "百年好合", 0xF4F1E8);

        price(s.memberPrices, 1, 1, 3000, "", 0, "会员已开通，有效期1个月");
        price(s.memberPrices, 2, 3, 6800, "立省22元", 0, "会员已开通，有效期3个月");
        price(s.memberPrices, 3, 12, 19800, "立省162元", 0, "会员已开通，有效期12个月");
        price(s.makeMoneyPrices, 11, 1, 5000, "", 30, "赚钱会员已开通，每天最多可赚30元");
        price(s.makeMoneyPrices, 12, 3, 12800, "立省22元", 50, "赚钱会员已开通，每天最多可赚50元");

        beans(s, 1, 600, 60, 0, "");
        beans(s, 2, 3000, 300, 30, "送30豆币");
        beans(s, 3, 9800, 1000, 150, "送150豆币");

        app(s, 1, "天气通", "随时看天气", "com.example.weather", 1, "6.2M", 0x4FA3E0);
        app(s, 2, "记账本", "每一笔都清清楚楚", "com.example.ledger", 2, "9.8M", 0x5BBE6E);
        app(s, 3, "单词卡", "每天背十个单词", "com.example.words", 3, "12.4M", 0xF08A3C);

        pack(s, 1, "萌兔", "日常的小兔子", true, false, false, 3, 0xF7B7C8);
        pack(s, 2, "猫咪日常", "喵星人的一天", false, true, false, 3, 0xF2C46D);
        pack(s, 3, "金色会员", "会员专享的金色表情", false, true, true, 2, 0xE0B040);

        user(s, "13800000001", "小雨", 0, 1996, "深圳市", 113.9510, 22.5080, "喜欢海边和日落", "设计师", 0xF48FB1);
        user(s, "13800000002", "晓晴", 0, 1994, "深圳市", 114.0550, 22.5420, "周末在书店", "教师", 0xCE93D8);
        user(s, "13800000003", "安琪", 0, 1998, "北京市", 116.4600, 39.9380, "想找个一起看展的人", "学生", 0xFFAB91);
        user(s, "13800000004", "阿杰", 1, 1993, "深圳市", 113.9400, 22.5300, "跑步和咖啡", "工程师", 0x64B5F6);
        user(s, "13800000005", "大伟", 1, 1991, "深圳市", 113.9600, 22.5400, "会做饭的程序员", "程序员", 0x4DB6AC);
        user(s, "13800000006", "子轩", 1, 1997, "北京市", 116.4500, 39.9320, "爱拍照", "摄影师", 0x9FA8DA);
    }

    /** A plain image of one colour, stored in the bucket under key. */
    private static void image(Store s, String key, int width, int height, int rgb) {
        s.objects.put(Store.BUCKET + "/" + key, HostCalls.png(width, height, rgb));
    }

    private static void place(Store s, String id, String name, String type, String typecode, String address,
                              double lng, double lat, String pname, String cityname, String adname) {
        Place p = new Place();
        p.id = id;
        p.name = name;
        p.type = type;
        p.typecode = typecode;
        p.address = address;
        p.longitude = lng;
        p.latitude = lat;
        p.location = lng + "," + lat;
        p.pname = pname;
        p.cityname = cityname;
        p.adname = adname;
        s.places.add(p);
    }

    private static void flower(Store s, int id, String name, String file, int price, String story, int rgb) {
        Flower f = new Flower();
        f.id = id;
        f.flowerName = name;
        f.flowerImg = "flower/" + file + ".png";
        f.price = price;
        f.flowerStory = story;
        f.sequence = id;
        s.flowers.add(f);
        image(s, f.flowerImg, 96, 96, rgb);
    }

    private static void price(List<Price> list, int id, int months, int fen, String preferential,
                              int highestMoney, String tips) {
        Price p = new Price();
        p.id = id;
        p.months = months;
        p.price = fen;
        p.preferential = preferential;
        p.highestMoney = highestMoney;
        p.paySuccessTips = tips;
        p.createTime = 1500000000000L;
        list.add(p);
    }

    private static void beans(Store s, int id, int fen, int number, int present, String preferential) {
        BeansPrice b = new BeansPrice();
        b.id = id;
        b.price = fen;
        b.number = number;
        b.presentNum = present;
        b.preferential = preferential;
        s.beansPrices.add(b);
    }

    private static void app(Store s, int id, String name, String slogan, String packageName, double points,
                            String size, int rgb) {
        App a = new App();
        a.id = id;
        a.appName = name;
        a.slogan = slogan;
        a.packageName = packageName;
        a.points = points;
        a.appSize = size;
        a.iconUrl = "app/" + packageName + ".png";
        a.downloadUrl = "app/" + packageName + ".apk";
        s.apps.add(a);
        image(s, a.iconUrl, 96, 96, rgb);
        // An empty zip archive stands in for the package.
        s.objects.put(Store.BUCKET + "/" + a.downloadUrl, new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    }

    private static void pack(Store s, int id, String name, String description, boolean isDefault,
                             boolean featured, boolean member, int stickers, int rgb) {
        Pack p = new Pack();
        p.id = id;
        p.name = name;
        p.artist = "Miyuan";
        p.copyrights = "Miyuan";
        p.description = description;
        p.isDefault = isDefault;
        p.isFeatured = featured;
        p.isMember = member;
        p.updatedTime = 1500000000000L;
        p.thumbnail = "sticker/" + id + "/thumbnail.png";
        p.previewUri = "sticker/" + id + "/preview.png";
        p.tabIconUri = "sticker/" + id + "/tab.png";
        for (String key : Arrays.asList(p.thumbnail, p.previewUri, p.tabIconUri)) {
            image(s, key, 120, 120, rgb);
        }
        StringBuilder ids = new StringBuilder();
        for (int i = 1; i <= stickers; i++) {
            Sticker st = new Sticker();
            st.id = id * 100 + i;
            st.packId = id;
            st.uri = "sticker/" + id + "/" + i + ".png";
            st.animatedUri = st.uri;
            st.previewUri = st.uri;
            image(s, st.uri, 120, 120, rgb - i * 0x101010);
            p.stickersModels.add(st);
            ids.append(ids.length() == 0 ? "" : ",").append(st.id);
        }
        p.stickerIdList = ids.toString();
        s.packs.add(p);
    }

    private static void user(Store s, String phone, String nickname, int sex, int birthYear, String city,
                             double lng, double lat, String signature, String jobs, int rgb) {
        Account u = s.newAccount();
        u.phone = phone;
        u.isCheckPhone = true;
        u.password = "123456";
        u.nickname = nickname;
        u.sex = sex;
        u.birthday = (birthYear - 1970) * 365L * Store.DAY;
        u.province = city.equals("北京市") ? "北京市" : "广东省";
        u.city = city;
        u.longitude = lng;
        u.latitude = lat;
        u.signature = signature;
        u.jobs = jobs;
        u.personalityTag = Arrays.asList("开朗", "靠谱");
        u.interestTag = Arrays.asList("旅行", "电影");
        u.avatarUrl = "avatar/seed" + u.uid + ".png";
        image(s, u.avatarUrl, 160, 160, rgb);
        Pic p = new Pic();
        p.id = s.nextId();
        p.uid = u.uid;
        p.path = "picture/seed" + u.uid + ".png";
        p.width = 300;
        p.height = 400;
        p.form = "image/png";
        p.city = city;
        p.createTime = 1500000000000L + u.uid;
        image(s, p.path, p.width, p.height, rgb - 0x202020);
        p.size = s.objects.get(Store.BUCKET + "/" + p.path).length;
        s.pictures.add(p);
    }
}
