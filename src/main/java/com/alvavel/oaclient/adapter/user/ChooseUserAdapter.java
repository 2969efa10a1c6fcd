/*
 * Binds UserSortModel entries to rows with a section-letter header, avatar, name, department and
 * checkbox. Through SectionIndexer, a header appears only on the first row of each sort letter, so
 * rows sharing a letter must be adjacent. Checked state lives in a static position-to-Boolean map
 * shared across instances. The constructor resets that map to false for each user, and
 * setSelectedMap can swap in a caller's map. getView only reads the map and attaches no click
 * handler to the checkbox; callers reach it through getSelectedMap and
 * ViewHolder.getChooseuser_ck.
 */
package com.alvavel.oaclient.adapter.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.UserSortModel;
import com.alvavel.oaclient.bean.XddUsers;

import java.util.HashMap;
import java.util.List;

public class ChooseUserAdapter extends BaseAdapter implements SectionIndexer {

	private MyCheckedUserChangeListener myCheckedUserChangeListener;

	private Context mContext;
	private List<UserSortModel> sortUsers;
	private ViewHolder holder = null;
	private LayoutInflater listInflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Static and keyed by position, so it is shared by every instance and only valid for the
	 * current sortUsers order.
	 */
	private static HashMap<Integer, Boolean> selectedMap = new HashMap<Integer, Boolean>();

	public static HashMap<Integer, Boolean> getSelectedMap() {
		return selectedMap;
	}

	/**
	 * Replaces the map for all instances even though it is called on one; the new map needs an
	 * entry for every position, because getView unboxes entries directly.
	 */
	public void setSelectedMap(HashMap<Integer, Boolean> ismap) {
		ChooseUserAdapter.selectedMap = ismap;
	}

	public void setMyCheckedUserChangeListener(
			MyCheckedUserChangeListener myCheckedUserChangeListener) {
		this.myCheckedUserChangeListener = myCheckedUserChangeListener;
	}

	public interface MyCheckedUserChangeListener {
		void getChooseUsers(List<XddUsers> chooseUsers);
	}

	public ChooseUserAdapter(Context mContext, List<UserSortModel> sortUsers) {
		this.imageLoader = ImageLoader.getInstance();
		this.mContext = mContext;
		this.sortUsers = sortUsers;
		listInflater = LayoutInflater.from(mContext);
		initDate();

		// The default head drawable is shown while loading, for an empty URI and on failure.
		// Images decode as RGB_565, are cached on disk but not in memory, and are drawn rounded
		// with radius 100.
		options = new DisplayImageOptions.Builder()
		.showStubImage(
				R.drawable.default_head)
		.showImageForEmptyUri(
				R.drawable.default_head)
		.showImageOnFail(
				R.drawable.default_head)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheInMemory(false)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(100))
		.build();

	}

	/**
	 * sortUsers must be non-null here, since its size is read without a check; each position is
	 * seeded false.
	 */
	private void initDate() {
		if (getSelectedMap() != null && getSelectedMap().size() > 0) {
			getSelectedMap().clear();

		}
		for (int i = 0; i < sortUsers.size(); i++) {
			getSelectedMap().put(i, false);
		}
	}

	@Override
	public int getCount() {
		return sortUsers.size();
	}

	@Override
	public Object getItem(int arg0) {
		return sortUsers.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		UserSortModel userSortModel = sortUsers.get(position);
		holder = (convertView != null && convertView.getTag() != null) ? (ViewHolder) convertView
				.getTag() : null;
		// A recycled view is reused only when its holder was last bound to the same user id.
		if (convertView == null
				|| holder == null
				|| userSortModel.getUsers().getId() != ((ViewHolder) holder)
						.getId()) {
			holder = new ViewHolder();
			convertView = listInflater
					.inflate(R.layout.item_chooseuser, null);
			holder.tvLetter = (TextView) convertView
					.findViewById(R.id.username_catalog);
			holder.user_head_portrait = (ImageView) convertView
					.findViewById(R.id.user_head_portrait);
			holder.user_name_tv = (TextView) convertView
					.findViewById(R.id.user_name_tv);
			holder.user_dept_tv = (TextView) convertView
					.findViewById(R.id.username_dept_tv);
			holder.chooseuser_ck = (CheckBox) convertView
					.findViewById(R.id.chooseuser_ck);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.id = userSortModel.getUsers().getId();
		// 根据position获取首字母作为目录catalog
		int section = getSectionForPosition(position);
		String headUrl = StrUtil.getNullStr(userSortModel.getUsers()
				.getHeadUrl());
		// A blank or whitespace-only path gets the default drawable as background; otherwise the
		// relative path is joined with "/" onto the base from MethodUtil.readWebUrl.
		if (headUrl.trim().equals("")) {
			holder.user_head_portrait.setBackgroundResource(R.drawable.default_head);
		} else {
			imageLoader.displayImage(
					MethodUtil.readWebUrl(mContext)
							+ "/" + headUrl, holder.user_head_portrait, options);
		}

		// Unboxes the map entry directly, so a position missing from the map throws
		// NullPointerException.
		holder.chooseuser_ck.setChecked(getSelectedMap().get(position));
		holder.user_name_tv.setText(StrUtil.getNullStr(userSortModel
				.getUsers().getRealName()));
		holder.user_dept_tv.setText(StrUtil.getNullStr(userSortModel
				.getUsers().getDeptName()));
		
		// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
		if (position == getPositionForSection(section)) {
			holder.tvLetter.setVisibility(View.VISIBLE);
			holder.tvLetter.setText(sortUsers.get(position).getSortLetters());
		} else {
			holder.tvLetter.setVisibility(View.GONE);
		}
		convertView.setTag(holder);
		return convertView;
	}

	public class ViewHolder {
		private TextView tvLetter;
		private ImageView user_head_portrait;
		private TextView user_name_tv;
		private TextView user_dept_tv;
		private CheckBox chooseuser_ck;
		private long id = -1;

		public CheckBox getChooseuser_ck() {
			return chooseuser_ck;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

	}

	/**
	 * 根据ListView的当前位置获取分类的首字母的Char ascii值
	 */
	@Override
	public int getSectionForPosition(int position) {
		// Returns the first character's int code unchanged; an empty sort string makes charAt(0)
		// throw.
		return sortUsers.get(position).getSortLetters().charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	@Override
	public int getPositionForSection(int section) {
		// A linear scan run once per bound row that returns the first matching index, or -1 if no
		// entry starts with that character.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = sortUsers.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
