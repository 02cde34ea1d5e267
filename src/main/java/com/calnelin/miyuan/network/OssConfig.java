package com.calnelin.miyuan.network;

/**
 * OSS bucket and endpoint of the app's pictures, set by AppConfig.initServerConfig.
 */
public class OssConfig {
    public static String bucketName;
    public static String endpoint;
}
