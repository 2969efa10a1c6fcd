// Stand-in for the Umeng social share SDK (not served by any registry): the share service. It keeps
// the share content; openShare shows a plain chooser of the added platforms, and the platform
// picked hands its content (title, text and link) to Android's ACTION_SEND.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.BaseShareContent;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {

	private String shareContent;
	private final Map<SHARE_MEDIA, BaseShareContent> shareMedia = new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return SocializeConfig.getSocializeConfig();
	}

	/** The text shared on a platform that has no content of its own. */
	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	/** The content for its platform; replaces that platform's earlier content. */
	public void setShareMedia(BaseShareContent media) {
		shareMedia.put(media.getTargetPlatform(), media);
	}

	/** forceLogin is not used: no platform needs a login on this machine. */
	public void openShare(final Activity activity, boolean forceLogin) {
		final List<SHARE_MEDIA> platforms = getConfig().getPlatforms();
		String[] labels = new String[platforms.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = label(platforms.get(i));
		}
		new AlertDialog.Builder(activity)
				.setTitle("分享到")
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						share(activity, platforms.get(which));
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	private void share(Activity activity, SHARE_MEDIA platform) {
		BaseShareContent media = shareMedia.get(platform);
		String text = media != null && media.getShareContent() != null ? media.getShareContent() : shareContent;
		StringBuilder body = new StringBuilder(text != null ? text : "");
		if (media != null && media.getTargetUrl() != null && media.getTargetUrl().length() > 0) {
			if (body.length() > 0) {
				body.append('\n');
			}
			body.append(media.getTargetUrl());
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		if (media != null && media.getTitle() != null) {
			send.putExtra(Intent.EXTRA_SUBJECT, media.getTitle());
		}
		send.putExtra(Intent.EXTRA_TEXT, body.toString());
		activity.startActivity(Intent.createChooser(send, label(platform)));
	}

	private static String label(SHARE_MEDIA platform) {
		switch (platform) {
		case WEIXIN:
			return "微信";
		case WEIXIN_CIRCLE:
			return "微信朋友圈";
		case QQ:
			return "QQ";
		case QZONE:
			return "QQ空间";
		default:
			return "新浪微博";
		}
	}
}
