// Part of the stand-in for the Getui push SDK: a tag for PushManager.setTag.
package com.igexin.sdk;

public class Tag {
    private String name;

    public void setName(String name) {
        this.name = name;
    }
}
