// Stand-in for the Tencent XG push SDK (not served by any registry): a push notification being shown, handed to onNotifactionShowedResult.
// The app reads nothing from it, so it carries nothing.
package com.tencent.android.tpush;

public class XGPushShowedResult {

	XGPushShowedResult() {
	}
}
