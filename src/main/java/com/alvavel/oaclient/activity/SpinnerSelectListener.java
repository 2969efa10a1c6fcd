package com.alvavel.oaclient.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * The chosen search field (姓名, 手机号 or 短号) of the address book screen.
 */
class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
	private final AddressActivity activity;

	SpinnerSelectListener(AddressActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		activity.searchType = activity.searchTypes[position];
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
