// Part of the stand-in for Tencent XG push: a shown notification (the stand-in shows none).
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
