// Part of the stand-in for Tencent XG push: a tapped notification (the stand-in shows none).
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
