// Stand-in for the Tencent XG push SDK (not served by any registry): the result of a registration, handed to XGPushBaseReceiver.onRegisterResult.
// The app reads nothing from it, so it carries nothing.
package com.tencent.android.tpush;

public class XGPushRegisterResult {

	XGPushRegisterResult() {
	}
}
