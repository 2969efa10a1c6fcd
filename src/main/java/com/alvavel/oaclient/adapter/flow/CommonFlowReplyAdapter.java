/*
 * Binds flow reply records to rows showing user, date and content, plus an optional progress
 * percentage. The progress line appears only when the adapter was built with progress set to true
 * and the record's progress is nonzero.
 */
package com.alvavel.oaclient.adapter.flow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.FlowAnnex;

import java.util.List;

public class CommonFlowReplyAdapter extends BaseAdapter {
    private ViewHolder holder = null;
    private Context mContext;
    /**
     * Must be non-null, because getCount and getView index it directly.
     */
    private List<FlowAnnex> annexs;
    private LayoutInflater listInflater;
    /**
     * Fixed at construction; when false, every progress line is hidden whatever the record holds.
     */
    private boolean isProgress = false;

    public CommonFlowReplyAdapter(Context context, List<FlowAnnex> annexs) {
        this(context, annexs, false);
    }

    /**
     * The two-argument constructor delegates here with progress off.
     */
    public CommonFlowReplyAdapter(Context context, List<FlowAnnex> annexs, boolean progress) {
        this.mContext = context;
        this.annexs = annexs;
        this.isProgress = progress;
        listInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return annexs.size();
    }

    @Override
    public Object getItem(int i) {
        return annexs.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        FlowAnnex ann = annexs.get(i);
        // A recycled view is reused only if its tag carries a holder; otherwise a fresh row is
        // inflated.
        if (view != null && view.getTag() != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            holder = null;
        }
        if (view == null || holder == null) {
            holder = new ViewHolder();
            view = listInflater.inflate(R.layout.item_common_flow_replies, null);
            holder.reply_name = (TextView) view.findViewById(R.id.reply_user);
            holder.reply_time = (TextView) view.findViewById(R.id.reply_time);
            holder.reply_content = (TextView) view.findViewById(R.id.reply_content);
            holder.reply_progress = (TextView) view.findViewById(R.id.reply_progress);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // StrUtil.getNullStr is applied to the user and date values before the label prefix is
        // added, while content is set as it stands.
        holder.reply_name.setText("用户:" + StrUtil.getNullStr(ann.getAnnexUser()));
        holder.reply_time.setText("日期:" + StrUtil.getNullStr(ann.getAdd_date()));
        holder.reply_content.setText(ann.getContent());
        if (isProgress) {
            // A progress of 0 hides the line; a progress of 40 shows the progress label string, a
            // space, then "40%".
            if (ann.getProgress() == 0) {
                holder.reply_progress.setVisibility(View.GONE);
            } else {
                holder.reply_progress.setVisibility(View.VISIBLE);
                holder.reply_progress.setText(view.getResources().getString(R.string.progress) + " " + ann.getProgress() + "%");
            }
        } else {
            holder.reply_progress.setVisibility(View.GONE);
        }

        // The holder is stored on every bind, so the next reuse of this view skips the
        // findViewById lookups.
        view.setTag(holder);
        return view;
    }

    /**
     * Caches the four text views of one reply row.
     */
    private class ViewHolder {
        private TextView reply_name;
        private TextView reply_time;
        private TextView reply_content;
        private TextView reply_progress;
    }
}
