// Part of the stand-in for the Yuntongxun ECSDK (IM): a group notice (the stand-in has no groups).
package com.yuntongxun.ecsdk.im.group;

public class ECGroupNoticeMessage {
}
