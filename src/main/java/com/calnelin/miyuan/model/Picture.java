/*
 * Describes one posted picture with its owner's uid, nickname and avatar, its pixel width and
 * height, format, place, creation time and size.
 */
package com.calnelin.miyuan.model;

import java.io.Serializable;

public class Picture implements Serializable {

    /**
     * 返回自你等人的动态
     * id : 3
     * uid : 10000001
     * height : 851
     * width : 1280
     * form : .png
     * city : 北京市.北京市.门头沟区
     * createTime : 1536723383000
     * size : 126310
     */

    private static final long serialVersionUID = 1L;

    public int id;
    public int uid;
    public String path;
    public int height;
    public int width;
    /**
     * The file extension including its dot, such as ".png".
     */
    public String form;
    public String city;
    public long createTime;
    public int size;
    public String nickname;
    public String avatarUrl;
}
