package com.calnelin.miyuan.model;

/**
 * <p> 描述：高德地图poi返回结果
 */
public class AMapPoi {
    // "id": "B000A82HVH",
    // "name": "美菜网(白山路店)",
    // "type": "商务住宅;商务住宅;商务住宅",
    // "typecode": "120300",
    // "address": "西望京街道望京街中信当代城市广场15号楼",
    // "location": "116.482437,39.995348",
    // "pname": "北京市",
    // "cityname": "北京市",
    // "adname": "朝阳区",
    // "distance": "20"

    public String id;
    public String name;
    public String type;
    public String typecode;
    public String address;
    /**
     * Longitude comes first; the first value is outside the latitude range of -90 to 90.
     */
    public String location; // "116.482452,39.995310"
    public String pname;
    public String cityname;
    public String adname;
    /**
     * Held as a String, so parse it before comparing distances.
     */
    public String distance;
}
