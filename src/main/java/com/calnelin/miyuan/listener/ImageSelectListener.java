package com.calnelin.miyuan.listener;

import com.calnelin.miyuan.event.ImageSelectCallback;

/**
 * The photo chooser's side of ImageSelectCallback, so the chooser is what PublishPhotoAdapter
 * takes.
 */
public interface ImageSelectListener extends ImageSelectCallback {
}
