/*
 * Decides whether a given image may be selected or deselected.
 */
package com.calnelin.miyuan.event;

import com.calnelin.miyuan.im.model.ImageBean;

public interface ImageSelectCallback {
    boolean canSelect(ImageBean image);
    boolean canDeselect(ImageBean image);
}
