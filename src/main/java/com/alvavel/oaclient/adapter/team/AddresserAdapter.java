/*
 * Shows an address book that mixes group header rows (type -1) with person rows, and itself
 * handles taps on the call and SMS icons. For a header, getView shows only the group section with
 * its name. For a person, it shows the name section with the mobile and short numbers. Each number
 * that is non-blank after trimming gets colored icons, the adapter as click listener and the
 * number as the icon's tag; a blank one gets gray icons. onClick reads that tag back and picks
 * dialing or messaging from the tapped icon's view id.
 */
package com.alvavel.oaclient.adapter.team;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.AddressUserInfo;

import java.util.List;

public class AddresserAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Read by reference; getView looks up each position directly in this list.
	 */
	private List<AddressUserInfo> items;
	private LayoutInflater listInflater;
	private ViewHolder holder = null;
	private Context mContext;

	public AddresserAdapter(Context context, List<AddressUserInfo> items) {
		this.mContext = context;
		this.items = items;
		listInflater = LayoutInflater.from(context);
	}

	public class ViewHolder {
		/**
		 * String id compared with equals against the item id; it starts as "-0" and is replaced on
		 * the first bind.
		 */
		private String id = "-0";
		private TextView userNameTv;

		private TextView addressGroupTv;
		private TextView mobile;
		private TextView shortMobile;

		private ImageView mobileCall;
		private ImageView mobileSms;
		private ImageView shortMobileCall;
		private ImageView shortMobileSms;
		private ImageView makeIcon;
		private LinearLayout userLinear;
		private RelativeLayout addressRel;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? 0 : items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Read before the holder check because the reuse decision compares this item's id.
		final AddressUserInfo userObj = items.get(position);
		holder = (convertView != null && convertView.getTag() != null) ? (ViewHolder) convertView
				.getTag() : null;

		// Reuse requires the tagged holder's id to equal this item's id; getId must not return
		// null here, since equals is called on it.
		if (convertView == null || holder == null || !userObj.getId().equals(holder.id)) {
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_address, null);

			holder.addressRel = (RelativeLayout) convertView.findViewById(R.id.addressRel);
			holder.userLinear = (LinearLayout) convertView.findViewById(R.id.userLinear);
			holder.userNameTv = (TextView) convertView.findViewById(R.id.item_addresser_name);
			holder.addressGroupTv = (TextView) convertView.findViewById(R.id.item_addressgroup);
			holder.makeIcon = (ImageView) convertView.findViewById(R.id.mark_icon);
			holder.mobile = (TextView) convertView.findViewById(R.id.item_addresser_mobile);
			holder.mobileCall = (ImageView) convertView.findViewById(R.id.item_addresser_mobile_call);
			holder.mobileSms = (ImageView) convertView.findViewById(R.id.item_addresser_mobile_sms);
			holder.shortMobile = (TextView) convertView.findViewById(R.id.item_addresser_shortmobile);
			holder.shortMobileCall = (ImageView) convertView.findViewById(R.id.item_addresser_shortmobile_call);
			holder.shortMobileSms = (ImageView) convertView.findViewById(R.id.item_addresser_shortmobile_sms);

		}
		// Saved before the row branch so both header and person rows record which item they show.
		holder.id = userObj.getId();
		// type -1 marks a group header row
		if (userObj.getType() == -1) {
			holder.addressRel.setVisibility(View.VISIBLE);
			holder.userLinear.setVisibility(View.GONE);
			holder.addressGroupTv.setText(StrUtil.getNullStr(userObj.getName()));
		} else {
			holder.addressRel.setVisibility(View.GONE);
			holder.userLinear.setVisibility(View.VISIBLE);
			holder.userNameTv.setText(StrUtil.getNullStr(userObj.getName()));
			// Both numbers are trimmed below, so the values from getNullStr are used directly as
			// strings.
			String _mobile = StrUtil.getNullStr(userObj.getMobile());
			String _shortmoblie = StrUtil.getNullStr(userObj.getShortMobile());

			// A number made only of spaces counts as blank and gets the gray icons.
			if (!_mobile.trim().equals("")) {
				holder.mobileCall.setBackgroundResource(R.drawable.phone);
				holder.mobileSms.setBackgroundResource(R.drawable.sms);
				holder.mobileSms.setOnClickListener(this);
				// The number travels as the icon's tag so the shared onClick knows what to dial or
				// message.
				holder.mobileSms.setTag(_mobile);
				holder.mobileCall.setOnClickListener(this);
				holder.mobileCall.setTag(_mobile);
				holder.mobile.setText(_mobile);
			} else {
				holder.mobileCall.setBackgroundResource(R.drawable.phone_gray);
				holder.mobileSms.setBackgroundResource(R.drawable.sms_gray);
			}
			if (!_shortmoblie.trim().equals("")) {
				holder.shortMobileCall.setBackgroundResource(R.drawable.phone);
				holder.shortMobileSms.setBackgroundResource(R.drawable.sms);
				holder.shortMobile.setText(_shortmoblie);
				holder.shortMobileCall.setOnClickListener(this);
				holder.shortMobileCall.setTag(_shortmoblie);
				holder.shortMobileSms.setOnClickListener(this);
				holder.shortMobileSms.setTag(_shortmoblie);
			} else {
				holder.shortMobileCall.setBackgroundResource(R.drawable.phone_gray);
				holder.shortMobileSms.setBackgroundResource(R.drawable.sms_gray);
			}
			// Only person rows are tagged, so a header row handed back for reuse has no tag and is
			// replaced by a fresh inflate.
			convertView.setTag(holder);
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		// The tag is the number string set in getView; it is read before the id check for all four
		// icons.
		String phoneNum = (String) v.getTag();
		if (vid == R.id.item_addresser_mobile_call || vid == R.id.item_addresser_shortmobile_call) {
			// ACTION_DIAL with a tel: URI opens the dialer with the number filled in and does not
			// place the call itself.
			Uri uri = Uri.parse("tel:" + phoneNum);
			Intent dailPhone = new Intent(Intent.ACTION_DIAL, uri);
			mContext.startActivity(dailPhone);

		} else if (vid == R.id.item_addresser_mobile_sms || vid == R.id.item_addresser_shortmobile_sms) {
			// ACTION_SENDTO with an smsto: URI opens a messaging app addressed to this number.
			Uri smsToUri = Uri.parse("smsto:" + phoneNum);
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			mContext.startActivity(sendIntent);
		}
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, regardless of position.
		return 0;
	}

}
