package com.alvavel.oaclient.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * The chosen search field (姓名, 手机号 or 短号) of the address list screen.
 */
class SpinnerSelectListener2 implements AdapterView.OnItemSelectedListener {
	private final AddresserListActivity activity;

	SpinnerSelectListener2(AddresserListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		activity.searchField = activity.spinnerItems[position];
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
