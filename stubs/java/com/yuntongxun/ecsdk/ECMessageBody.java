// Part of the stand-in for the Yuntongxun ECSDK (IM): base of the message bodies.
package com.yuntongxun.ecsdk;

public abstract class ECMessageBody {
}
