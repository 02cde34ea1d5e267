// Part of the stand-in for the Yuntongxun ECSDK (IM): the body of an image message. The stand-in
// server keeps no separate thumbnail: a thumbnail download fetches the image itself.
package com.yuntongxun.ecsdk.im;

public class ECImageMessageBody extends ECFileMessageBody {
    private String thumbnailFileUrl;

    public void setThumbnailFileUrl(String thumbnailFileUrl) {
        this.thumbnailFileUrl = thumbnailFileUrl;
    }
}
