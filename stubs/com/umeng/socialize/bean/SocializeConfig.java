// Stand-in for the Umeng social share SDK (not served by any registry): the one share configuration
// of the app — the platforms added (by their SSO handlers) and those the share panel offers.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SocializeConfig {

	private static final SocializeConfig CONFIG = new SocializeConfig();

	/** Added handlers by platform; adding a platform again replaces its handler. */
	private final Map<SHARE_MEDIA, UMSsoHandler> handlers = new LinkedHashMap<SHARE_MEDIA, UMSsoHandler>();
	/** Platforms the panel offers, in order; null = every added platform. */
	private List<SHARE_MEDIA> platforms;

	public static SocializeConfig getSocializeConfig() {
		return CONFIG;
	}

	public void setSsoHandler(UMSsoHandler handler) {
		handlers.put(handler.getPlatform(), handler);
	}

	/** The added handler whose authorization uses this request code, or null. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		for (UMSsoHandler handler : handlers.values()) {
			if (handler.getRequestCode() == requestCode) {
				return handler;
			}
		}
		return null;
	}

	public void setPlatforms(SHARE_MEDIA... platforms) {
		this.platforms = new ArrayList<SHARE_MEDIA>(Arrays.asList(platforms));
	}

	/** Used by UMSocialService.openShare: the panel's platforms that were added, in panel order. */
	public List<SHARE_MEDIA> getPlatforms() {
		List<SHARE_MEDIA> result = new ArrayList<SHARE_MEDIA>();
		for (SHARE_MEDIA platform : platforms != null ? platforms : new ArrayList<SHARE_MEDIA>(handlers.keySet())) {
			if (handlers.containsKey(platform) && !result.contains(platform)) {
				result.add(platform);
			}
		}
		return result;
	}
}
