package com.calnelin.miyuan.model;

/**
 * <p> 描述：会员价格
 */
public class MemberPrice {
    // "id": 4,
    // "months": 4,
    // "price": 100,
    // "preferential": "88.8元",
    // "createTime": 1539315474577,
    // "highestMoney": 300,
    // "paySuccessTips": "充值四个月充值成功！\n您的会员到期时间至2019-02-26 16:20，您可享受明愿全部会员权益，祝愿您每天都能收到心仪的提及，每天都有好心情～"

    public int id;
    public int months;
    /**
     * In fen, so the sample 100 is 1.00 yuan; divide by 100 for display.
     */
    public int price; //单位分
    public String preferential; // 优惠
    public int highestMoney;
    public String paySuccessTips;
    public long createTime;
}
