// Stand-in for the Umeng social share SDK (not served by any registry): a share platform's
// single-sign-on handler; adding it to the SDK adds its platform to the share panel.
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {

	private static final int REQUEST_CODE_BASE = 5650;

	/** The platform this handler adds. */
	public abstract SHARE_MEDIA getPlatform();

	/** The request code of this platform's authorization screen. */
	public int getRequestCode() {
		return REQUEST_CODE_BASE + getPlatform().ordinal();
	}

	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().setSsoHandler(this);
	}

	/**
	 * Finishes an authorization started for this platform. No platform client exists on this
	 * machine, so no authorization is ever started and there is nothing to finish.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
