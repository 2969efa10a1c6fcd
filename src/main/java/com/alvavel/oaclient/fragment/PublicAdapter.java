/*
 * Turns a list of IconModule entries into item_home rows, each showing the module's name and an
 * icon loaded in the background from the server. A row is reused only when its tagged holder
 * belongs to the same module id, so a reused row never carries another module's icon.
 */
package com.alvavel.oaclient.fragment;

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

public class PublicAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater listInflater;
    private List<IconModule> menus;
    /**
     * Holds the holder of the row being built; getView resets it on each call.
     */
    private ViewHolder holder = null;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    public PublicAdapter(Context mContext, List<IconModule> menus) {
        this.menus = menus;
        this.mContext = mContext;
        listInflater = LayoutInflater.from(mContext);
        // Icons show ic_empty while loading or for an empty URL and ic_error on failure; they are
        // cached on disk only and get 10-pixel rounded corners.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.ic_empty)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(false).cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
    }

    @Override
    public int getCount() {

        return menus.size();
    }

    @Override
    public Object getItem(int position) {

        // Items are not looked up through the adapter: every position yields null here and id 0
        // below.
        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IconModule iconModule = menus.get(position);
        holder = null;
        if (convertView != null && convertView.getTag() != null)
            holder = (ViewHolder) convertView.getTag();

        // A recycled row is rebuilt when it has no holder or last showed a different module; e.g.
        // a row that showed id 4 and is now asked for id 7 is inflated anew.
        if (convertView == null || holder == null
                || iconModule.getmId() != holder.id) {
            holder = new ViewHolder();
            convertView = listInflater.inflate(R.layout.item_home, null);
            holder.title = (TextView) convertView
                    .findViewById(R.id.tv_main_item_name);
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.iv_main_item_icon);
        } else
            holder = (ViewHolder) convertView.getTag();

        holder.id = iconModule.getmId();
        // With a blank image URL the icon is left as inflated; otherwise it loads from the server
        // address, a slash, and the relative path.
        if (!StrUtil.getNullStr(iconModule.getImgUrl()).trim().equals("")) {
            imageLoader.displayImage(
                    MethodUtil.readWebUrl(mContext) + "/"
                            + iconModule.getImgUrl(), holder.icon, options);
        }
        holder.title.setText(iconModule.getmName());

        // The tag stores the holder and its id so the next getView can decide whether the row can
        // be reused.
        convertView.setTag(holder);

        return convertView;
    }

    public class ViewHolder {
        /**
         * -1 marks a holder not yet bound to any module.
         */
        private long id = -1;
        private ImageView icon = null;
        private TextView title = null;
    }
}
