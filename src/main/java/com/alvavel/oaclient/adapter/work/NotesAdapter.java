/*
 * Shows WorkLog entries as item_work_log rows with the author, a date label chosen by log type and
 * the content. It has no click handling and no network calls. getView reuses a recycled row only
 * when its tagged holder was bound to the same log id; otherwise it inflates a new one.
 */
package com.alvavel.oaclient.adapter.work;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.WorkLog;

import java.util.List;

public class NotesAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater listInflater;//自定义一个LayoutInflater
    private List<WorkLog> items;

    public NotesAdapter(List<WorkLog> items, Context context) {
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
        // A recycled view without a tag counts as unusable, so the holder is cleared and the row
        // is inflated again below.
        if (convertView == null
                || (convertView != null && convertView.getTag() == null)) {
            holder = null;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        WorkLog log = items.get(position);


        // The row is reinflated when there is no view or holder, or when the holder's id differs
        // from this log's id. This keeps a recycled row from showing another log's views.
        if (convertView == null || holder == null
                || log.getId() != holder.id) {

            holder = new ViewHolder();
            convertView = listInflater.inflate(R.layout.item_work_log, null);

            holder.usernameTv = (TextView) convertView
                    .findViewById(R.id.usernameTv);

            holder.dateTv = (TextView) convertView
                    .findViewById(R.id.dateTv);
            holder.contentTv = (TextView) convertView
                    .findViewById(R.id.contentTv);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The id is recorded so the next getView call on this view can check whether it holds the
        // same log.
        holder.id = log.getId();
        holder.usernameTv.setText(StrUtil
                .getNullStr(log.getUserName()));

        String content = StrUtil.getNullStr(log.getContent());
        int logType = log.getLogType();
        //日志对象的类型 0普通日志（日报）;1周报;2月报
        if (logType==0){
            String myDate = StrUtil.getNullStr(log.getMyDate());
            holder.dateTv.setText(myDate);
        }else if (logType == 1){
            int logItem = log.getLogItem();
            String  beginDate = StrUtil.getNullStr(log.getBeginDate());
            String  endDate = StrUtil.getNullStr(log.getEndDate());
            // A weekly log shows the week number and its date range, for example "第3周(A~B)" for
            // item 3 from A to B.
            holder.dateTv.setText("第"+logItem+"周"+"("+beginDate+"~"+endDate+")");
        }else {
            int logYear = log.getLogYear();
            int logItem = log.getLogItem();
            // Every type other than 0 or 1 is shown as the year followed by the month number.
            holder.dateTv.setText(logYear+"年"+logItem+"月");
        }
        holder.contentTv.setText(content);
        // The holder is tagged onto the view, because getView reads the tag to decide whether to
        // reuse the row.
        convertView.setTag(holder);
        return convertView;
    }

    public final class ViewHolder {
        /**
         * -1 until a log is bound, so a fresh holder never matches a real log id.
         */
        private long id = -1;
        private TextView usernameTv;
        private TextView dateTv;
        private TextView contentTv;
    }

    private ViewHolder holder = null;

}
