/*
 * Feeds a grid of IconModule cells, each with a name and an icon loaded asynchronously from the
 * server. A recycled cell is reused only when the holder in its tag has the same module id as the
 * item at that position; otherwise a fresh item_application_grid cell is inflated. The holder
 * field is adapter-wide state that each getView call replaces with the holder of the cell being
 * bound.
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

public class AppMenuGridAdapter extends BaseAdapter {
	private List<IconModule> menus;
	private Context mContext;

	private LayoutInflater listInflater;
	private ViewHolder holder = null;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	/**
	 * Icons use ic_empty while loading or for an empty URI and ic_error on failure, are decoded as
	 * RGB_565 with in-sample scaling, are cached only on disk, and get corners rounded with radius
	 * 10.
	 */
	public AppMenuGridAdapter(Context mContext, List<IconModule> menus) {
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
			// Runs for a missing view, a view without a holder tag, or one last bound to another
			// module id, and wires the holder to the cell's text and image views.
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_application_grid,
					null);
			holder.title = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.image);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Storing the id here is what the reuse check compares on the next call for a view.
		holder.id = item.getmId();

		String imgPath = StrUtil.getNullStr(item.getImgUrl());
		// Builds the request as readWebUrl's base plus "/" plus the raw image path, e.g. base B
		// and path x.png give B/x.png; nothing is requested when the path is blank.
		if (imgPath != null && !imgPath.trim().equals("")) {
			imageLoader.displayImage(MethodUtil.readWebUrl(mContext) + "/" + item.getImgUrl(),
					holder.icon, options);
		}

		holder.title.setText(item.getmName());

		// 配置好数据以后，把数据和视图绑定在一起，方便下次重用
		convertView.setTag(holder);

		// Without the setTag just above, every recycled cell would lack a holder and be inflated
		// again.
		return convertView;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public class ViewHolder {
		private ImageView icon;
		private TextView title;
		/**
		 * Stays -1 until a module id is bound.
		 */
		private long id = -1;
	}
}
