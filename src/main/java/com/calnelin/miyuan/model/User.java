/*
 * Holds a user's account, profile, membership, earnings, location and social counters in one
 * mutable object. It supports Java serialization and a shallow clone. equals and hashCode compare
 * only fourteen editable profile fields, so two Users with different uid, sex, status or location
 * still count as equal when those fourteen fields match.
 */
package com.calnelin.miyuan.model;

import java.io.Serializable;
import java.util.List;

/**
 * 我的信息
 */
public class User implements Serializable, Cloneable {

    /**
     * 性别
     */
    public class Gender {
        /**
         * These values are for the sex field. Because 0 is also the default of an unset int, a
         * User whose sex was never set reads as FEMALE.
         */
        public static final int MALE = 1; // 男
        public static final int FEMALE = 0; // 女
    }

    private static final long serialVersionUID = 1L;

    public int uid; // uid
    public String phone; // 手机号
    public String imSig; // IM签名
    public String imTimestamp; // IM时间戳
    public String mipush; // mi 厂商推送码
    public String xgpush; // xg 厂商推送码
    public String getui; // getui 厂商推送码
    public boolean isNewRegister; // 账号是否新注册

    public int beansCoinNum; // 豆币个数
    public int identityVerificaStatus; // 实名认证

    /**
     * 注册渠道
     */
    public int channelStatus;

    public int UType; // Sticker, VIP （设置中）

    public boolean isCheckPhone; // 验证手机

    /**
     * 个人信息
     */
    public String nickname; // 名字
    public String avatarUrl; // 头像图片
    public List<Picture> pictures; // 图片
    public String frontCover; // 封面
    public int sex; // 性别 0：女，1：男
    public long birthday; // 生日
    public String province; // 省
    public String city; // 市

    public String locationAddress; // 位置地址

    public String jobs; // 工作
    public String eduLevel; // 教育
    public String school; // 学校
    public String email; // 邮箱
    public String qq; // QQ
    public String wechat; // Wechat
    public String emotionStatus; // 婚姻
    public String signature; // 签名
    public List<String> interestTag; // 兴趣
    public List<String> personalityTag; // 性格
    public int weight; // 体重 （单位：Kg）
    public int heigth; // 身高 （单位：cm）

    /**
     * 用户状态信息
     */
    public boolean isFreeze; // 是否冻结状态
    public boolean isFollow; // 是否关注
    public boolean isMember; // 是否为会员
    public boolean isMakeMoneyMember; // 是否为赚钱会员

    /**
     * 实名认证信息
     */
    public int avatarStatus; // 头像认证状态
    public int idCardStatus; // 身份证认证状态

    public double no_member_max_make_money_day; // 非会员当日赚钱上限值
    public double makeMoneyDay; // 当日赚钱钱数
    public double makeMoneyBalance; // 赚钱余额

    public double thatDayMoney; // 当天赚钱钱数

    /**
     * 位置信息
     */
    public double distance; // 距离
    public double longitude; // 经度
    public double latitude; // 纬度
    public int offsetDirection; // 方向
    public boolean isSameCity; // 是否已定位到同城

    /**
     * 公共信息
     */
    public boolean isOnline; // 是否在线, true在线，false不在线
    public long lastLoginTime; // 最近操作时间
    public long deadline; // 到期时间

    /**
     * 好友/关注/粉丝信息
     */
    public int followNum; // 关注数
    public int loveNum; // 互相关注数
    public int visitorsUnreadNum; // 访客未读数
    public int datingUnreadNum; // 约会未读数

    public String sessionId; // 会话ID
    public int latestVCode; // 最新的Version Code

    /**
     * Makes a shallow copy through Object.clone: primitives and references are copied, so the
     * pictures, interestTag and personalityTag lists are shared with the original, and changing a
     * list through the clone changes it in both.
     */
    @Override
    public Object clone() {
        // Stays null only if super.clone throws. Since User implements Cloneable, Object.clone is
        // not expected to throw here.
        User user = null;
        try {
            // 克隆一个User实例
            user = (User) super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Compares avatarUrl, birthday, city, eduLevel, email, emotionStatus, interestTag, jobs,
     * nickname, personalityTag, province, qq, signature and wechat. Each comparison is null-safe:
     * two nulls match, but null against a value does not. Lists match only with the same elements
     * in the same order. The getClass check means a subclass instance never equals a plain User.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        User user = (User) o;

        if (avatarUrl != null ? !avatarUrl.equals(user.avatarUrl) : user.avatarUrl != null) return false;
        if (birthday != user.birthday) return false;
        if (city != null ? !city.equals(user.city) : user.city != null) return false;
        if (eduLevel != null ? !eduLevel.equals(user.eduLevel) : user.eduLevel != null) return false;
        if (email != null ? !email.equals(user.email) : user.email != null) return false;
        if (emotionStatus != null ? !emotionStatus.equals(user.emotionStatus) : user.emotionStatus != null)
            return false;
        if (interestTag != null ? !interestTag.equals(user.interestTag) : user.interestTag != null) return false;
        if (jobs != null ? !jobs.equals(user.jobs) : user.jobs != null) return false;
        if (nickname != null ? !nickname.equals(user.nickname) : user.nickname != null) return false;
        if (personalityTag != null ? !personalityTag.equals(user.personalityTag) : user.personalityTag != null)
            return false;
        if (province != null ? !province.equals(user.province) : user.province != null) return false;
        if (qq != null ? !qq.equals(user.qq) : user.qq != null) return false;
        if (signature != null ? !signature.equals(user.signature) : user.signature != null)
            return false;
        return wechat != null ? wechat.equals(user.wechat) : user.wechat == null;
    }

    /**
     * Hashes the same fourteen fields as equals, so equal Users always get equal hashes. Each step
     * multiplies the running value by 31 and adds the next field's hash, with 0 for null. The
     * result depends on mutable fields, so editing a User while it sits in a HashSet or HashMap
     * key leaves it under a stale hash.
     */
    @Override
    public int hashCode() {
        int result = 31 + (avatarUrl != null ? avatarUrl.hashCode() : 0);
        // Folds the 64-bit birthday into 32 bits by XORing its high and low halves. For example,
        // 4294967297 has both halves equal to 1, so it contributes 0.
        result = 31 * result + (int) (birthday ^ (birthday >>> 32));
        result = 31 * result + (city != null ? city.hashCode() : 0);
        result = 31 * result + (eduLevel != null ? eduLevel.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (emotionStatus != null ? emotionStatus.hashCode() : 0);
        result = 31 * result + (interestTag != null ? interestTag.hashCode() : 0);
        result = 31 * result + (jobs != null ? jobs.hashCode() : 0);
        result = 31 * result + (nickname != null ? nickname.hashCode() : 0);
        result = 31 * result + (personalityTag != null ? personalityTag.hashCode() : 0);
        result = 31 * result + (province != null ? province.hashCode() : 0);
        result = 31 * result + (qq != null ? qq.hashCode() : 0);
        result = 31 * result + (signature != null ? signature.hashCode() : 0);
        result = 31 * result + (wechat != null ? wechat.hashCode() : 0);
        return result;
    }
}
