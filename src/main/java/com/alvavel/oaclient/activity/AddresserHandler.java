package com.alvavel.oaclient.activity;

import android.content.Context;

/**
 * The message handler of the address list screen (shows each message's text).
 */
class AddresserHandler extends AddressHandler {

	AddresserHandler(Context context) {
		super(context);
	}
}
