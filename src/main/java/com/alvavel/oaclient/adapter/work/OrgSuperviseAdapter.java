/*
 * Shows Org entries as item_org rows with an icon and a name. Entries of type BaseActivity.DEPT
 * get the department icon and dName, and every other type is shown as a user with realName. Rows
 * are reused only when the tagged holder was bound to the same org id.
 */
package com.alvavel.oaclient.adapter.work;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.Org;

import java.util.List;

public class OrgSuperviseAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater listInflater;//自定义一个LayoutInflater
    private List<Org> items;

    public OrgSuperviseAdapter(List<Org> items, Context context) {
        super();
        this.mContext = context;
        this.items = items;
        listInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return (items == null ? 0 : items.size());
    }

    @Override
    public Object getItem(int position) {
        return (items == null ? 0 : items.get(position));
    }

    @Override
    public long getItemId(int position) {
        return (items == null ? 0 : position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view with no holder tag is treated as missing and gets reinflated below.
        if (convertView == null
                || (convertView != null && convertView.getTag() == null)) {
            holder = null;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Org org = items.get(position);

        // The row is reinflated unless the recycled view's holder was bound to this org's id.
        if (convertView == null || holder == null
                || org.getId() != holder.id) {

            holder = new ViewHolder();
            convertView = listInflater.inflate(R.layout.item_org, null);

            holder.usernameTv = (TextView) convertView
                    .findViewById(R.id.nameTv);
            holder.iconIv = (ImageView) convertView
                    .findViewById(R.id.iconIv);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.id = org.getId();

        // Only the DEPT type counts as a department. Any other type value falls into the user
        // branch.
        if (org.getType()== BaseActivity.DEPT){
            holder.iconIv.setBackgroundResource(R.drawable.department);
            holder.usernameTv.setText(org.getdName());
        }else{
            holder.iconIv.setBackgroundResource(R.drawable.user);
            holder.usernameTv.setText(org.getRealName());
        }

        // The holder is tagged onto the view so the id check above works the next time this view
        // is recycled.
        convertView.setTag(holder);
        return convertView;
    }

    public final class ViewHolder {
        /**
         * -1 marks a holder that no org has been bound to yet.
         */
        private long id = -1;
        private TextView usernameTv;
        private ImageView iconIv;
    }

    private ViewHolder holder = null;

}
