/*
 * Shows WorkLogExpand review entries as item_leader_reply rows with the reviewer's name, the
 * review content, the review time and a reply button. Tapping reply forwards the row's position to
 * the IreplyFlow set through setIreplyFlow, and that callback must be set before any reply button
 * is tapped. Rows are reused only when their tagged holder was bound to the same entry id.
 */
package com.alvavel.oaclient.adapter.work;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.WorkLogExpand;

import java.util.List;

public class WorkReviewAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater listInflater;//自定义一个LayoutInflater
    private List<WorkLogExpand> items;


    public WorkReviewAdapter(List<WorkLogExpand> items, Context context) {
        super();
        this.mContext = context;
        this.items = items;
        listInflater = LayoutInflater.from(context);
    }

    /**
     * The callback that receives reply taps. It stays null until setIreplyFlow is called, and the
     * click handler calls it without a check.
     */
    private IreplyFlow ireplyFlow;

    public IreplyFlow getIreplyFlow() {
        return ireplyFlow;
    }

    public void setIreplyFlow(IreplyFlow ireplyFlow) {
        this.ireplyFlow = ireplyFlow;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view without a holder tag is handled like a missing view.
        if (convertView == null
                || (convertView != null && convertView.getTag() == null)) {
            holder = null;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        WorkLogExpand expand = items.get(position);


        // The row is reinflated unless the recycled view's holder belongs to this entry's id.
        if (convertView == null || holder == null
                || expand.getId() != holder.id) {

            holder = new ViewHolder();
            convertView = listInflater.inflate(R.layout.item_leader_reply, null);

            holder.replyNameTv= (TextView) convertView.findViewById(R.id.replyNameTv);
            holder.replyDateTv = (TextView) convertView.findViewById(R.id.replyDateTv);
            holder.reply_btn = (ImageButton) convertView.findViewById(R.id.reply_btn);
            holder.reply_content = (TextView) convertView.findViewById(R.id.reply_content);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.id = expand.getId();
        holder.replyNameTv.setText(StrUtil
                .getNullStr(expand.getUserName()));
        String replyContent = StrUtil.getNullStr(expand.getReviewContent());
        holder.reply_content.setText(replyContent);
        String reviewTime = StrUtil.getNullStr(expand.getReviewTime());
        holder.replyDateTv.setText(reviewTime);
        // A new listener is attached on every bind and captures this call's position, so the
        // callback gets the index of the entry now shown.
        holder.reply_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    ireplyFlow.replyFlow(position);
            }
        });
        // The holder is tagged onto the view for the reuse check on the next getView call.
        convertView.setTag(holder);
        return convertView;
    }

    public final class ViewHolder {
        /**
         * -1 until an entry is bound, so a fresh holder matches no real entry id.
         */
        private long id = -1;
        private TextView replyNameTv;
        private TextView replyDateTv;
        private TextView reply_content;
        private ImageButton reply_btn;
    }

    private ViewHolder holder = null;

    /**
     * The host implements this to handle a reply for the entry at the given list position.
     */
    public interface IreplyFlow{
        public void replyFlow(int pos);
    }

}
