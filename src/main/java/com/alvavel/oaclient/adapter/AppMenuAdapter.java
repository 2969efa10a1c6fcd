/*
 * Builds one row per IconModule in the given list, showing the module name and an icon that the
 * shared ImageLoader downloads in the background. getView reads the ViewHolder stored in a
 * recycled view's tag. It reuses that view only when the view was last bound to the same module
 * id, and otherwise inflates a fresh row. The holder field is adapter-wide state that each getView
 * call overwrites, so it only ever describes the row currently being bound.
 */
package com.alvavel.oaclient.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.IconModule;

import java.util.List;

public class AppMenuAdapter extends BaseAdapter {

	private List<IconModule> menus;
	private Context mContext;

	private LayoutInflater listInflater;
	private ViewHolder holder = null;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	/**
	 * Image options: the stub and empty-URI cases show ic_empty and failures show ic_error.
	 * Bitmaps are decoded as RGB_565 with in-sample scaling, cached on disk but not in memory, and
	 * drawn with a corner radius of 10.
	 */
	public AppMenuAdapter(Context mContext, List<IconModule> menus) {
		this.menus = menus;
		this.mContext = mContext;
		//得到LayoutInflater对象 用来把自定义的布局转换成View
		listInflater = LayoutInflater.from(mContext);
		// 异步加载图片UIL配置
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_empty)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(false)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(10))// 设置显示圆角图像
				.build();
	}

	public int getCount() {
		return menus.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IconModule item = menus.get(position);
		if (convertView != null) {
			if (convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = null;
			}
		} else {
			holder = null;
		}

		// 第一次加载或者没有缓存
		if (convertView == null || holder == null || item.getmId() != holder.id) {
			// Reached when there is no recycled view, the view carries no holder tag, or its
			// holder belongs to a different module id; the new holder is filled from the freshly
			// inflated row's title and icon views.
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_application_bottom,
					null);
			holder.title = (TextView) convertView.findViewById(R.id.app_menu_title);
			holder.icon = (ImageView) convertView.findViewById(R.id.app_menu_icon);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Recording the id is what lets a later call recognise this view as already bound to the
		// same module and skip inflation.
		holder.id = item.getmId();

		String imgPath = StrUtil.getNullStr(item.getImgUrl());
		// The URL is the base returned by MethodUtil.readWebUrl, a slash, then the module's
		// untrimmed image path, so base B with path icons/a.png gives B/icons/a.png; a blank path
		// starts no load and the icon keeps what the row already shows.
		if (imgPath != null && !imgPath.trim().equals("")) {
			imageLoader.displayImage(MethodUtil.readWebUrl(mContext) + "/" + item.getImgUrl(),
					holder.icon, options);
		}

		holder.title.setText(item.getmName());

		// 配置好数据以后，把数据和视图绑定在一起，方便下次重用
		convertView.setTag(holder);

		// The holder tag set just above is required, because without it the next recycled pass
		// finds no tag and inflates again.
		return convertView;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public class ViewHolder {
		private ImageView icon;
		private TextView title;
		/**
		 * Holds -1 only until getView assigns the bound module id.
		 */
		private long id = -1;
	}
}
