package com.calnelin.miyuan.model;

/**
 * <p> 描述：豆币售价
 */
public class BeansCoinPrice {
    /**
     * id : 4
     * price : 10
     * number : 100
     * presentNum : 0
     * preferential :
     */

    public int id;
    public int price;
    public int number;
    public int presentNum;
    /**
     * Can be empty, as in the sample above.
     */
    public String preferential;
}
