package com.calnelin.miyuan.model;

import java.util.List;

/**
 * <p> 描述：提交用户信息
 */
public class SubmitUserInfoModel {
    // "eduLevel": "0",
    // "jobs": "工程师",
    // "emotionStatus": "0",
    // "interestTag": ["听音乐","运动","美食","旅游","电影"],
    // "personalityTag": ["活泼可爱","文艺","间歇性腼腆","直爽","逼格高"]

    public String avatarUrl; // 头像图片
    /**
     * Long, matching User.birthday.
     */
    public long birthday; // 生日
    public String nickname; // 昵称
    public String jobs;     // 工作
    /**
     * eduLevel and emotionStatus are strings holding codes such as "0".
     */
    public String eduLevel; // 教育
    public String wechat;   // Wechat
    public String qq;       // QQ
    public String email;    // 邮箱
    public String signature; // 签名
    public String province; // 省
    public String city; // 市
    public String emotionStatus; // 婚姻
    /**
     * Plural name, unlike User.personalityTag and User.interestTag; copying between them must
     * handle the rename.
     */
    public List<String> personalityTags; // 性格
    public List<String> interestTags;    // 兴趣
}
