/*
 * Shows the flows that can be started, one row per FlowDirectory, with the flow name and an icon.
 * Universal Image Loader fetches each icon from the web base url joined with the item's image
 * path. A row is reused only when the recycled view's holder belongs to the same flow code.
 */
package com.alvavel.oaclient.adapter.flow;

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
import com.alvavel.oaclient.bean.FlowDirectory;

import java.util.List;

public class FlowDirectoryAdapter extends BaseAdapter {

    /**
     * Must be non-null, because getCount and getView index it directly.
     */
    private List<FlowDirectory> directorys;
    private Context mContext;
    private LayoutInflater listInflater;
    private ViewHolder holder = null;
    private DisplayImageOptions options;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    public FlowDirectoryAdapter(Context mContext, List<FlowDirectory> directorys) {
        this.directorys = directorys;
        this.mContext = mContext;
        listInflater = LayoutInflater.from(mContext);
        // Stub and empty-uri images show ic_empty, and failed loads show ic_error. Bitmaps are
        // decoded as RGB_565, cached on disk but not in memory, and drawn with corners rounded by
        // 10 pixels.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.ic_empty)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(false)
                .cacheOnDisc(true)
                        // 是否设置为圆角，弧度为多少
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
    }

    @Override
    public int getCount() {
        return directorys.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        FlowDirectory doc = directorys.get(i);
        if (view != null && view.getTag() != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            holder = null;
        }
        // A recycled view whose holder id differs from this item's flow code is dropped and a new
        // row is inflated, so an icon loaded for another flow never stays on this row.
        if (view == null || holder == null || !doc.getFlowCode().equals(holder.id)) {
            holder = new ViewHolder();
            view = listInflater.inflate(R.layout.item_start_flow, null);
            holder.flow_name = (TextView) view.findViewById(R.id.flow_name);
            holder.flow_icon = (ImageView) view.findViewById(R.id.flow_icon);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.id = doc.getFlowCode();
        String imgUrl = StrUtil.getNullStr(doc.getImgUrl());
        // A blank image path starts no load, so the icon keeps whatever the row currently shows.
        if(imgUrl!=null&&!imgUrl.trim().equals("")) {
            imageLoader.displayImage(MethodUtil.readWebUrl(mContext)+"/"+doc.getImgUrl(),holder.flow_icon,options);
        }
        holder.flow_name.setText(doc.getFlowName());
        view.setTag(holder);
        return view;
    }

    public class ViewHolder {
        /**
         * Starts at "-1" and is set to the bound flow code, which getView compares against when
         * the view is reused.
         */
        private String id = "-1";
        private TextView flow_name;
        private ImageView flow_icon;
    }
}
