package com.calnelin.miyuan.model;

import java.util.List;

/**
 * <p> 描述：城市
 */
public class City {
    // "id": 1,
    // "name": "北京",
    // "citys": [
    //     {
    //         "id": 2,
    //         "name": "东城区"
    //    }]
    public int id;
    public String name;
    /**
     * Same type nested; a leaf without citys leaves this null.
     */
    public List<City> citys;
}
