/*
 * Shows a list of WorkLog entries as rows with the author, a date label that depends on the log
 * type, the content, a review count and a praise toggle. Toggling praise calls leaderReview, which
 * posts the new state to the server. On success it stores the returned count, marks only that
 * entry as changed and redraws the list. Tapping a row's review area opens
 * LeaderWorkDetailActivity with the log's id, its type and the leader flag, and also the project
 * task fields if they were set. It then finishes the host, so the constructor's context has to be
 * an Activity.
 */
package com.alvavel.oaclient.adapter.work;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.ui.widget.PraiseView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.work.LeaderWorkDetailActivity;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.WorkLog;

import java.util.List;

import org.json.JSONObject;

public class LeaderWorkAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater listInflater;//自定义一个LayoutInflater
    private List<WorkLog> items;

    /**
     * Sent to the detail screen only when prj_task_type has been set to something other than -1.
     */
    private int pt_id ;//ptid

    /**
     * Fixed at construction and passed unchanged to the detail screen as "isLeader".
     */
    private boolean isLeader ;

    /**
     * -1 means no project task. Any other value makes MyClickListener add this value and pt_id to
     * the detail bundle.
     */
    private int prj_task_type =-1;

    public LeaderWorkAdapter(List<WorkLog> items, Context context,boolean leader) {
        super();
        this.mContext = context;
        this.items = items;
        this.isLeader = leader;
        listInflater = LayoutInflater.from(context);
    }

    public int getPt_id() {
        return pt_id;
    }

    public void setPt_id(int pt_id) {
        this.pt_id = pt_id;
    }

    public int getPrj_task_type() {
        return prj_task_type;
    }

    public void setPrj_task_type(int prj_task_type) {
        this.prj_task_type = prj_task_type;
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
        // A recycled view without a tag is handled like a missing one, so the holder is cleared
        // and a new row is inflated below.
        if (convertView == null
                || (convertView != null && convertView.getTag() == null)) {
            holder = null;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        WorkLog log = items.get(position);


        // A fresh row is inflated when there is no view or holder, or when the tagged holder was
        // bound to a log with another id. A recycled view is therefore reused only for the same
        // log, for example when notifyDataSetChanged redraws the list.
        if (convertView == null || holder == null
                || log.getId() != holder.id) {

            holder = new ViewHolder();
            convertView = listInflater.inflate(R.layout.item_leader_work, null);

            holder.usernameTv = (TextView) convertView
                    .findViewById(R.id.usernameTv);

            holder.dateTv = (TextView) convertView
                    .findViewById(R.id.dateTv);
            holder.contentTv = (TextView) convertView
                    .findViewById(R.id.contentTv);
            holder.linear_review = (LinearLayout) convertView.findViewById(R.id.linear_review);
            holder.tv_review_count = (TextView) convertView.findViewById(R.id.tv_review_count);
            holder.praiseView = (PraiseView) convertView.findViewById(R.id.praise_view);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.id = log.getId();
        holder.usernameTv.setText(StrUtil
                .getNullStr(log.getUserName()));

        // The show-change flag is set by leaderReview on the entry just toggled and cleared on all
        // others. It is passed to PraiseView with the checked state and the count.
        boolean isUserPraise = log.isUserPraise();
        int appaCount = log.getAppraiseCount();
        boolean isChange = log.isShowChange();
        if (isUserPraise){
            holder.praiseView.setCheckedAndPraiseCount(true,appaCount,isChange);
        }else {
            holder.praiseView.setCheckedAndPraiseCount(false,appaCount,isChange);
        }

        // A new listener is attached on every bind and captures this call's position, so the
        // toggle reports against the entry now shown in this row.
        holder.praiseView.setOnPraisCheckedListener(new PraiseView.OnPraisCheckedListener() {
            @Override
            public void onPraisChecked(boolean praisCheked) {
                leaderReview(praisCheked,position,mContext);
            }

        });

        String content = StrUtil.getNullStr(log.getContent());
        int review_count = log.getReviewCount();
        int logType = log.getLogType();
        //日志对象的类型 0普通日志（日报）;1周报;2月报
        if (logType==0){
           String myDate = StrUtil.getNullStr(log.getMyDate());
            holder.dateTv.setText(myDate);
        }else if (logType == 1){
            int logItem = log.getLogItem();
            String  beginDate = StrUtil.getNullStr(log.getBeginDate());
            String  endDate = StrUtil.getNullStr(log.getEndDate());
            // A weekly log shows the week number and its date range. For example, logItem 3 with
            // begin date A and end date B gives "第3周(A~B)".
            holder.dateTv.setText("第"+logItem+"周"+"("+beginDate+"~"+endDate+")");
        }else {
            int logYear = log.getLogYear();
            int logItem = log.getLogItem();
            // Every log type other than 0 or 1 ends up here and shows the year, then the month
            // number.
            holder.dateTv.setText(logYear+"年"+logItem+"月");
        }
        holder.contentTv.setText(content);
        // With zero reviews the area shows a fixed label instead of "0".
        if (review_count==0){
            holder.tv_review_count.setText("评论");
        }else{
            holder.tv_review_count.setText(String.valueOf(review_count));
        }
        holder.linear_review.setOnClickListener(new MyClickListener());
        // The row's position is stored as the tag of the review area, and MyClickListener.onClick
        // reads it back to find the log.
        holder.linear_review.setTag(position);
        // The holder is tagged onto the view so a later getView call can check its id and reuse
        // the row.
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Sends skey, praiseType ("1" when checked, "0" when not) and the log's id. pos has to be a
     * valid index when this is called, because the entry is read right away.
     */
    public void leaderReview( final boolean isChecked , final int pos, Context context){
        final WorkLog mWorkLog = items.get(pos);
        RequestParams params = new RequestParams();
        params.put("skey", MethodUtil.readSkey(context));
        params.put("praiseType",isChecked?"1":"0");
        params.put("workId",String.valueOf(mWorkLog.getId()));

        HttpUtil.post(MethodUtil.readWebUrl(context) + "/public/android/mywork/workPraiseOrCancel", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject1) {
                try {
                    JSONObject jsonObject = jsonObject1.getJSONObject("result");
                    int returnCode = jsonObject.getInt("returnCode");
                    // Only a success code changes data. The entry at pos takes the new praise
                    // state, the server's praiseCount and the show-change flag, and every other
                    // entry has show-change cleared. Any other code leaves the list untouched and
                    // does not redraw it.
                    if (returnCode == BaseActivity.RETURNCODE_SUCCESS) {
                    for (int i = 0;i < items.size();i ++){
                        if (i == pos){
                            int count = jsonObject.getInt("praiseCount");
                            items.get(pos).setIsUserPraise(isChecked);
                            items.get(pos).setAppraiseCount(count);
                            items.get(pos).setIsShowChange(true);
                        }else {
                            items.get(i).setIsShowChange(false);
                        }

                    }
                    notifyDataSetChanged();
                }
                }catch (Exception e){
                    // If result, returnCode or praiseCount is missing, the exception is logged
                    // here and the list is not redrawn.
                    Log.e("hck",e.toString());
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(Throwable throwable) {
                // On failure the list is redrawn from the unchanged entries, so each PraiseView is
                // rebound with the stored praise state and count.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * id starts at -1 until getView binds a log, so a fresh holder does not match a real log's id.
     */
    public final class ViewHolder {
        private long id = -1;
        private TextView usernameTv;
        private TextView dateTv;
        private TextView contentTv;
        private LinearLayout linear_review;
        private TextView tv_review_count;
        private PraiseView praiseView;
    }

    /**
     * The working holder for the current getView call. It is reassigned at the start of every
     * call.
     */
    private ViewHolder holder = null;

    public class MyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The tag is the Integer position that getView set on the review area, unboxed here.
            int position  = (int) view.getTag();
            WorkLog log = items.get(position);
            int id = log.getId();
            int type = log.getLogType();
            Bundle bundle = new Bundle();
            bundle.putInt("id",id);
            bundle.putInt("type",type);
            bundle.putBoolean("isLeader",isLeader);
                // The project task fields go into the bundle only after a caller has set
                // prj_task_type away from -1.
                if (prj_task_type!=-1){
                    bundle.putInt("prj_task_type",prj_task_type);
                    bundle.putInt("pt_id",pt_id);
                }
            Intent intent = new Intent(mContext, LeaderWorkDetailActivity.class);
            intent.putExtras(bundle);
            // Starts the detail screen. The next statement finishes the host, and its cast needs
            // mContext to be an Activity.
            mContext.startActivity(intent);
            ((Activity)mContext).finish();
        }

    }

}
