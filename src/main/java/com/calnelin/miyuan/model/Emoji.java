package com.calnelin.miyuan.model;

/**
 * <p> 描述：表情
 */
public class Emoji {
    // "emojiCode": "emoji_34"
    // "reId":"[555]",
    // "emojiName":"嘴"

    public String emojiCode;
    public int reId;
    public String emojiName;
}
