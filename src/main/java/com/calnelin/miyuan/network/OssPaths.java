package com.calnelin.miyuan.network;

import com.calnelin.miyuan.app.AppConfig;

/**
 * Object keys for uploads: one folder per kind, then the user's uid and a random name, so every
 * upload gets a key of its own, e.g. "avatar/42/0f8fad5b-d9cb-469f-a165-70867728950e.jpg".
 */
public class OssPaths {

    public static String getAvatarPath() {
        return buildPath("avatar");
    }

    public static String getPicturePath() {
        return buildPath("picture");
    }

    public static String getFrontCoverPath() {
        return buildPath("front_cover");
    }

    public static String getIdCardPath() {
        return buildPath("id_card");
    }

    private static String buildPath(String folder) {
        return folder + "/" + AppConfig.getUser().uid + "/" + AppConfig.generateUuid() + ".jpg";
    }
}
