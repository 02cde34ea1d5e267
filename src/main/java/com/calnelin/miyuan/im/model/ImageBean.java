/*
 * Holds one picked image's file path and whether it is selected, through plain getters and
 * setters; the empty constructor leaves the path null and the selection false.
 */
package com.calnelin.miyuan.im.model;

/**
 * <p> 描述：相册中的一张图片及其选中状态
 */
public class ImageBean {
    private String path;
    private boolean seleted;

    public ImageBean() {
    }

    public ImageBean(String path, boolean seleted) {
        this.path = path;
        this.seleted = seleted;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSeleted() {
        return seleted;
    }

    public void setSeleted(boolean seleted) {
        this.seleted = seleted;
    }
}
