// Stand-in for the Tencent XG push SDK (not served by any registry): a click on a push notification, handed to onNotifactionClickedResult.
// The app reads nothing from it, so it carries nothing.
package com.tencent.android.tpush;

public class XGPushClickedResult {

	XGPushClickedResult() {
	}
}
