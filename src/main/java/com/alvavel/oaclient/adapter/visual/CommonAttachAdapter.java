/*
 * Lists Attachment rows with a type icon and name, and splits them by id. A nonzero id gets a
 * download button; id 0 gets a delete icon instead. Download clicks are posted to the caller's
 * Handler as what=0, with "fileid" and "fileposition" in the message data. Delete clicks go to
 * IdeleteAttClicklistener.deleteAttachs with the row position. The download button switches to its
 * downloaded look and is disabled when a file at upfilePath plus the attachment name exists on the
 * SD card; it is also disabled when no SD card is present.
 */
package com.alvavel.oaclient.adapter.visual;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.file.OpenFiles;
import com.alvavel.bpa.commonutils.others.FileUtils;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.visual.Attachment;

import java.util.List;

public class CommonAttachAdapter extends BaseAdapter {
	private String upfilePath;
	private Context mContext;
	private List<Attachment> attachs;// 原始数据列表
	private LayoutInflater listInflater;
	private ViewHolder holder = null;
	/**
	 * May be null, in which case download clicks do nothing.
	 */
	public Handler handler = null;
	private IdeleteAttClicklistener ideleteAttClicklistener;

	public String getUpfilePath() {
		return upfilePath;
	}

	public void setUpfilePath(String upfilePath) {
		this.upfilePath = upfilePath;
	}

	public IdeleteAttClicklistener getIdeleteAttClicklistener() {
		return ideleteAttClicklistener;
	}

	public void setIdeleteAttClicklistener(
			IdeleteAttClicklistener ideleteAttClicklistener) {
		this.ideleteAttClicklistener = ideleteAttClicklistener;
	}

	public interface IdeleteAttClicklistener {
		void deleteAttachs(int position);
	}

	public CommonAttachAdapter(Context mContext, List<Attachment> attachs,
			Handler handler, String upfilePath) {
		super();
		this.attachs = attachs;
		this.mContext = mContext;
		this.handler = handler;
		this.upfilePath = upfilePath;
		listInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return attachs.size();
	}

	@Override
	public Object getItem(int arg0) {
		return attachs.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder = (convertView != null && convertView.getTag() != null) ? (ViewHolder) convertView
				.getTag() : null;
		final Attachment attach = attachs.get(position);
		// A recycled view is reused only when it was last bound to an attachment with the same
		// name.
		if (convertView == null || holder == null
				|| !attach.getName().equals(((ViewHolder) holder).id)) {
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_commonl_attch,
					null);
			holder.mImageView = (ImageView) convertView
					.findViewById(R.id.filelist_item_img);
			holder.file_del_iv = (ImageView) convertView
					.findViewById(R.id.file_del_iv);
			holder.filename = (TextView) convertView
					.findViewById(R.id.filelist_item_filename);
			holder.file_del_iv = (ImageView) convertView
					.findViewById(R.id.file_del_iv);

			holder.mButton = (Button) convertView
					.findViewById(R.id.operateBtn);
			holder.filesize = (TextView) convertView
					.findViewById(R.id.filelist_item_size);
			holder.mProgressBar = (ProgressBar) convertView
					.findViewById(R.id.received_progress);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final String name = attachs.get(position).getName();
		// Names with an extension get an icon chosen by OpenFiles from the file type; names
		// without a dot get the generic icon.
		if (name.lastIndexOf(".") != -1) {
			holder.filename.setText(name);
			holder.mButton.setVisibility(View.VISIBLE);
			holder.mImageView.setImageResource(OpenFiles.getImageIdByType(
					mContext, name));// 设置图标
		} else {
			holder.filename.setText(name);
			holder.mImageView.setImageResource(R.drawable.ico_sprite35_other);
		}
		holder.id = attach.getName();
		// The id decides the row kind: nonzero rows offer download, id 0 rows offer delete.
		if (attach.getId() != 0) {
			holder.file_del_iv.setVisibility(View.GONE);
			holder.mButton.setVisibility(View.VISIBLE);
			// upfilePath is concatenated without a separator, so it must end with one, e.g.
			// "/sdcard/oa/" + "a.pdf".
			String fp = upfilePath + attach.getName();
			// Reset to the download look and made clickable on every bind, because a recycled view
			// may still carry the downloaded state.
			holder.mButton.setBackgroundResource(R.drawable.download_a_38);
			holder.mButton.setClickable(true);
			holder.mButton.setFocusable(true);
			holder.mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (handler != null) {

						// The message is handled on the Handler's own thread, so the caller does
						// the download work there, not in this adapter.
						Message msg = new Message();
						msg.what = 0;
						Bundle data = new Bundle();
						data.putInt("fileid", attach.getId());
						data.putInt("fileposition", position);
						msg.setData(data);
						handler.sendMessage(msg);

					}
				}
			});

			FileUtils.getFileUtil();
			FileUtils.SDCardFileUtil sd = FileUtils.getSDCard();
			// With no SD card the button keeps its download look but is made unclickable.
			if (FileUtils.ExistSDCard()) {
				if (sd.isFileExists(fp)) {
					holder.mButton.setBackgroundResource(R.drawable.download_b_38);
					// setOnClickListener makes a view clickable, so this call must come after the
					// listener is attached for the button to stay disabled.
					holder.mButton.setClickable(false);
				}
			} else {

				holder.mButton.setClickable(false);
			}
		} else {
			holder.file_del_iv.setVisibility(View.VISIBLE);

			holder.file_del_iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// The listener must have been set before a delete icon is tapped.
					ideleteAttClicklistener.deleteAttachs(position);
				}
			});

			// Rows with id 0 hide the download button, and every bind resets its visibility so a
			// reused view doesn't keep it.
			holder.mButton.setVisibility(View.GONE);
		}

		convertView.setTag(holder);
		return convertView;
	}

	private class ViewHolder {
		private String id = "-1";
		public TextView filename;// 文件名
		public TextView filesize;// 文件大小
		public ProgressBar mProgressBar;
		public Button mButton;// 下载操作的按钮
		public ImageView mImageView;
		public ImageView file_del_iv;

		public void setId(String id) {
			this.id = id;
		}

		public TextView getFilename() {
			return filename;
		}

		public void setFilename(TextView filename) {
			this.filename = filename;
		}

		public TextView getFilesize() {
			return filesize;
		}

		public void setFilesize(TextView filesize) {
			this.filesize = filesize;
		}

	}

}
