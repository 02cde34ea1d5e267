/*
 * Describes one listed application: its name, slogan, icon, points, package name, download path
 * and size, with points held as a double.
 */
package com.calnelin.miyuan.model;

/**
 * <p> 描述：应用软件列表
 */
public class AppList {
    public Integer id;
    public String appName;    // "微信", "微信",
    public String slogan;     // "一个操作会上一分钟可以登录微信吗",
    public String iconUrl;
    public double points;     // 71,
    public String packageName;        // "com.tencent.mm",
    public String downloadUrl;           // "/data/apps/com.tencent.mm.apk",
    public String appSize;    // "50",
}
