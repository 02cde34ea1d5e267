package com.calnelin.miyuan.model;

/**
 * <p> 描述：会员购买信息
 */
public class MemberPayStatus {
    // "deadline": 1545199288000,
    // "isMember": true,
    // "memberId": 4,
    // "orderStatus": 1,
    // "orderSn": "645544208891613185",
    // "isMakeMoneyMember": true

    public long deadline;              // 到期时间
    public boolean isMember;           // 是否是会员
    public int memberId;               // 会员id
    public int orderStatus;            // 支付状态（0：order.status.before, 1：order.status.paied, 2：订单已取消）
    /**
     * A String; the sample number is far beyond int range.
     */
    public String orderSn;             // 支付订单号
    public boolean isMakeMoneyMember;  // 赚钱会员
}
