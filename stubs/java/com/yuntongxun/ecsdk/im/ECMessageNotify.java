// Part of the stand-in for the Yuntongxun ECSDK (IM): a message notice (not produced by the stand-in).
package com.yuntongxun.ecsdk.im;

public class ECMessageNotify {
}
