package com.calnelin.miyuan.model;

/**
 * <p> 描述：鲜花
 */
public class Flower {
    /**
     * id : 1
     * flowerName : 玫瑰
     * flowerImg : null
     * price : 10
     * flowerStory : 玫瑰作为象征，在不同的国家和地区，所赋予的含义各有不同，
     * 并被定为不同的花语。最为大家所知的，是代表了爱情和喜悦。
     */

    public int id;
    public String flowerName;
    /**
     * Can be null, as the sample shows; check it before loading an image.
     */
    public String flowerImg;
    public int price;
    public String flowerStory;
    public int sequence; // 排序
}
