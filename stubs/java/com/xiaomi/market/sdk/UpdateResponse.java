// Part of the stand-in for the Xiaomi update check: an offered update (never offered here).
package com.xiaomi.market.sdk;

public class UpdateResponse {
    public String updateLog;
}
