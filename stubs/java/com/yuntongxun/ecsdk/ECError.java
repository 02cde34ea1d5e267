// Part of the stand-in for the Yuntongxun ECSDK (IM): the result code of an IM call; 200 is success.
package com.yuntongxun.ecsdk;

public class ECError {
    public int errorCode;

    public ECError(int errorCode) {
        this.errorCode = errorCode;
    }
}
