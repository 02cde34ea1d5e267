/*
 * Holds the result of locating a device by its IP address; every field, including status and the
 * numeric codes, is kept as a String.
 */
package com.calnelin.miyuan.model;

/**
 * <p> 描述：高德地图根据IP定位结果
 */
public class AMapIPLocation {

    public String status;          // "1"
    public String info;            // "OK"
    public String adcode;          // "110101"
    /**
     * Two "longitude,latitude" corner points joined by a semicolon, as in the sample value.
     */
    public String rectangle;       // "116.2411736,40.18409863;116.4926842,39.95277575"
    public String city;            // "北京市"
    public String infocode;        // "10000"
    public String province;        // "北京市"
}
