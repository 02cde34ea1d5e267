package com.calnelin.miyuan.preference;

/**
 * An image file ready to send or upload, as BitmapUtils writes it.
 */
public class CompressedImage {
    public String path;
    public int size; // bytes
    public boolean isGif;
}
