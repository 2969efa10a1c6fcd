/*
 * Shows workflow comments, each with its own nested list of replies. Entry i of list_comment (key
 * "comment") and entry i of list_comment_child describe the same row, so clearList and updateList
 * change both lists together to keep positions aligned. For each row getView fills the result,
 * user and read date, gives the nested MyListView a fresh FlowLightReplyAdapter over that row's
 * replies or hides it when there are none, and routes the reply button to the IreplyFlow callback
 * with the row position.
 */
package com.alvavel.oaclient.adapter.flow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.ui.widget.MyListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.FlowAnnex;
import com.alvavel.oaclient.bean.WorkFlowResult;

import java.util.HashMap;
import java.util.List;

public class WfResultListAdapter extends BaseAdapter {
	private List<HashMap<String, WorkFlowResult>> list_comment;
	/**
	 * Parallel to list_comment: index i holds the replies shown under comment i.
	 */
	private List<List<HashMap<String, FlowAnnex>>> list_comment_child;
	private Context context;
	private LayoutInflater mInflater;

	public WfResultListAdapter(List<HashMap<String, WorkFlowResult>> list_comment,
			Context context,List<List<HashMap<String, FlowAnnex>>> list_comment_child) {
		super();
		this.list_comment = list_comment;
		this.context = context;
		this.list_comment_child = list_comment_child;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return list_comment == null ? 0 : list_comment.size();
	}

	public Object getItem(int position) {
		return list_comment == null ? 0 : list_comment.get(position);
	}

	public long getItemId(int position) {
		return list_comment == null ? 0 : position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {

		ViewHolder holder = null;
		WorkFlowResult cmt = list_comment.get(position).get("comment");
		if (list_comment != null) {
			mInflater = LayoutInflater.from(context);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_workflow_result,
						null);
				holder.wf_result = (TextView) convertView
						.findViewById(R.id.wf_result);
				holder.wf_userName = (TextView) convertView
						.findViewById(R.id.wf_userName);
				holder.wf_readDate = (TextView) convertView
						.findViewById(R.id.wf_readDate);
				holder.lv_user_comment_replys= (MyListView) convertView.findViewById(R.id.comment_replys);
				holder.reply_btn = (ImageButton) convertView
						.findViewById(R.id.reply_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A new listener is set on every bind so a recycled row reports its current position,
			// not the one it was built for; setIreplyFlow must have been called before the first
			// click.
			holder.reply_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ireplyFlow.replyFlow(v, position);
				}
			});
			String wfResult = StrUtil.getNullStr(cmt.getResult());
			// An empty result hides the line instead of leaving a blank text view in the row.
			if (wfResult.equals("")) {
				holder.wf_result.setVisibility(View.GONE);
			} else {
				holder.wf_result.setVisibility(View.VISIBLE);
				holder.wf_result.setText(wfResult);
			}

			holder.wf_readDate.setText(cmt.getReadDate());
			holder.wf_userName.setText(cmt.getUserName());
			if(list_comment != null){
				// A null or empty reply list hides the nested list; otherwise a new adapter is
				// built on every bind, since a recycled row may still show another comment's
				// replies.
				if(list_comment_child.get(position) != null && list_comment_child.get(position).size() > 0){
					holder.lv_user_comment_replys.setVisibility(View.VISIBLE);
					holder.lv_user_comment_replys.setAdapter(new FlowLightReplyAdapter(context, list_comment_child.get(position)));
				}else
					holder.lv_user_comment_replys.setVisibility(View.GONE);
		
			}
		}
		return convertView;
	}
	public void clearList(){
		list_comment.clear();
		list_comment_child.clear();
	}
	public void updateList(List<HashMap<String, WorkFlowResult>> list,List<List<HashMap<String, FlowAnnex>>> list_comment_child){
		// Both lists are appended in the same call so the child list stays index-aligned with the
		// comments; the two arguments need equal sizes for that to hold.
		this.list_comment.addAll(list);
		this.list_comment_child.addAll(list_comment_child);
	}
	public interface IreplyFlow {
		public void replyFlow(View view, int position);
	}

	/**
	 * Receives the reply button's view and the row position, and is set through setIreplyFlow.
	 */
	private IreplyFlow ireplyFlow;

	public void setIreplyFlow(IreplyFlow ireplyFlow) {
		this.ireplyFlow = ireplyFlow;
	}

	public final class ViewHolder {
		private TextView wf_userName;// 姓名
		private TextView wf_readDate;// 已读日期
		private TextView wf_result;// 评论内容
		private MyListView lv_user_comment_replys;
		private ImageButton reply_btn;// 评论回复按钮
	}

}
