// Stand-in for the Tencent XG push SDK (not served by any registry): a pushed text (pass-through)
// message, handed to XGPushBaseReceiver.onTextMessage.
package com.tencent.android.tpush;

public class XGPushTextMessage {

	private final String title;
	private final String content;
	private final String customContent;

	XGPushTextMessage(String title, String content, String customContent) {
		this.title = title;
		this.content = content;
		this.customContent = customContent;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	/** The message's custom key/value content as a JSON object string, or null. */
	public String getCustomContent() {
		return customContent;
	}
}
