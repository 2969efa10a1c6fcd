/*
 * Shows a list of attachments, each with its name, an icon chosen from the file-name ending and a
 * download button. getView matches the part of the name around the last dot against file-ending
 * string arrays from the app resources. For attachments with a nonzero id, it wires the button to
 * post a message to the Handler supplied at construction, and whoever owns that Handler does the
 * download. If a file named "<id>_<name>" already exists under the download folder on the SD card,
 * the button is shown in a second style and stops accepting clicks. With no SD card present, the
 * button keeps its download style but also stops accepting clicks.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.FileUtils;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.visual.Attachment;

import java.util.List;

public class VisualAttachAdapter extends BaseAdapter {
	private Context mContext = null;
	private LayoutInflater listInflater = null;
	private List<Attachment> attachs;
	private ViewHolder holder = null;
	/**
	 * May be null, in which case button clicks do nothing.
	 */
	public Handler handler = null;

	public VisualAttachAdapter(Context context, List<Attachment> attachs,
			Handler handler) {
		this.attachs = attachs;
		mContext = context;
		this.handler = handler;
		listInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		// The list must not be null; unlike the user adapter there is no null guard here.
		return attachs.size();
	}

	public Object getItem(int position) {
		return attachs.get(position);
	}

	public long getItemId(int position) {		
		return position;
	}

	/**
	 * Holds the looked-up subviews of one row together with an attachment id, which starts at -1.
	 */
	private class ViewHolder {
		private boolean isdown;
		public Button mButton;
		public TextView username;
		public TextView filename;
		public TextView fileid;
		public TextView datatime;
		public TextView filesize;
		public ImageView mImageView;
		public ProgressBar mProgressBar;
		private RelativeLayout pLayout;
		private int id = -1;

		public Button getmButton() {
			return mButton;
		}

		public void setmButton(Button mButton) {
			this.mButton = mButton;
		}

		public TextView getUsername() {
			return username;
		}

		public void setUsername(TextView username) {
			this.username = username;
		}

		public TextView getFilename() {
			return filename;
		}

		public void setFilename(TextView filename) {
			this.filename = filename;
		}

		public TextView getFileid() {
			return fileid;
		}

		public void setFileid(TextView fileid) {
			this.fileid = fileid;
		}

		public TextView getDatatime() {
			return datatime;
		}

		public void setDatatime(TextView datatime) {
			this.datatime = datatime;
		}
		
		public TextView getFilesize() {
			return filesize;
		}

		public void setFilesize(TextView filesize) {
			this.filesize = filesize;
		}

		public ImageView getmImageView() {
			return mImageView;
		}

		public void setmImageView(ImageView mImageView) {
			this.mImageView = mImageView;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = null;
		}
		final Attachment attach = attachs.get(position);
		// A new row is inflated when there is no view, no holder tag, or the attachment id differs
		// from the id stored in the holder.
		if ((convertView == null) || (holder == null)
				|| (attach.getId() != holder.id)) {
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_visual_attch, null);
			holder.mImageView = (ImageView) convertView
					.findViewById(R.id.filelist_item_img);
			holder.username = (TextView) convertView
					.findViewById(R.id.filelist_item_username);
			holder.fileid = (TextView) convertView
					.findViewById(R.id.filelist_item_id);
			holder.filename = (TextView) convertView
					.findViewById(R.id.filelist_item_filename);
			holder.datatime = (TextView) convertView
					.findViewById(R.id.filelist_item_datatime);
			holder.mButton = (Button) convertView.findViewById(R.id.operateBtn);
			holder.filesize = (TextView) convertView
					.findViewById(R.id.filelist_item_size);
			holder.mProgressBar = (ProgressBar) convertView
					.findViewById(R.id.received_progress);
			holder.pLayout = (RelativeLayout) convertView
					.findViewById(R.id.received_progressBar_layout);			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
			
		String fileName=attach.getName();
		//显示图片		
		int hAhead = fileName.lastIndexOf(".");
		if(hAhead!=-1){
			// Takes from one character before the last dot to the end. For "report.pdf" the dot is
			// at 6, so this gives "t.pdf"; the extra character does not affect the suffix tests
			// below. Math.max covers a leading dot: ".bashrc" gives the whole name.
			String  tempfileType = fileName.substring(Math.max(hAhead-1, 0), fileName.length());
			holder.filename.setText(fileName);
			// This only makes the button visible for now; the id check further down decides
			// whether it is finally shown or hidden.
			holder.mButton.setVisibility(View.VISIBLE);
			// The arrays are tested in this order and the first match wins, so an ending found in
			// several arrays gets the earlier icon; a name matching none gets the generic icon.
			if (checkEndsWithInStringArray(tempfileType,
					mContext.getResources().getStringArray(
							R.array.fileEndingWebHtml))) {
				holder.mImageView
						.setImageResource(R.drawable.ico_sprite35_html);
			} else if (checkEndsWithInStringArray(tempfileType,
					mContext.getResources().getStringArray(
							R.array.fileEndingPackage))) {
				holder.mImageView.setImageResource(R.drawable.ico_sprite35_zip);
			} else if (checkEndsWithInStringArray(tempfileType, mContext
					.getResources().getStringArray(R.array.fileEndingAudio))) {
				holder.mImageView
						.setImageResource(R.drawable.ico_sprite35_music);
			} else if (checkEndsWithInStringArray(tempfileType, mContext
					.getResources().getStringArray(R.array.fileEndingVideo))) {
				holder.mImageView.setImageResource(R.drawable.ico_sprite35_vio);
			} else if (checkEndsWithInStringArray(tempfileType, mContext
					.getResources().getStringArray(R.array.fileEndingWorld))) {
				holder.mImageView.setImageResource(R.drawable.ico_sprite35_doc);
			} else if (checkEndsWithInStringArray(tempfileType, mContext
					.getResources().getStringArray(R.array.fileEndingExcel))) {
				holder.mImageView.setImageResource(R.drawable.ico_sprite35_exl);
			} else if (checkEndsWithInStringArray(tempfileType, mContext
					.getResources().getStringArray(R.array.fileEndingText))) {
				holder.mImageView.setImageResource(R.drawable.ico_sprite35_txt);
			} else if (checkEndsWithInStringArray(tempfileType, mContext
					.getResources().getStringArray(R.array.fileEndingPdf))) {
				holder.mImageView.setImageResource(R.drawable.ico_sprite35_pdf);
			} else if (checkEndsWithInStringArray(tempfileType, mContext
					.getResources().getStringArray(R.array.fileEndingPpt))) {
				holder.mImageView.setImageResource(R.drawable.ico_sprite35_ppt);
			} else if (checkEndsWithInStringArray(tempfileType, mContext
					.getResources().getStringArray(R.array.fileEndingapk))) {
				holder.mImageView.setImageResource(R.drawable.ico_sprite35_apk);
			} else if (checkEndsWithInStringArray(tempfileType, mContext
					.getResources().getStringArray(R.array.fileEndingImage))) {
				holder.mImageView
						.setImageResource(R.drawable.ico_sprite35_images);
			} else {
				holder.mImageView
						.setImageResource(R.drawable.ico_sprite35_other);
			}
		}else{
			// A name with no dot cannot be classified, so it gets the generic icon.
			holder.filename.setText(fileName);
			holder.mImageView.setImageResource(R.drawable.ico_sprite35_other);
		}
		// An id of 0 means the attachment has no download button at all.
		if (attach.getId()!=0) {
			holder.mButton.setVisibility(View.VISIBLE);
			// A relative SD-card path built from the id and name, so id 42 with name "a.pdf" gives
			// "139cloudoa/download/42_a.pdf".
			String path = "139cloudoa/download/" + attach.getId() + "_"
					+ attach.getName();
			// The download style is set first, and the existence check below replaces it when the
			// file is already present.
			holder.mButton.setBackgroundResource(R.drawable.download_a_38);
			holder.mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler != null) {
						// The message uses what 0 and carries the id, the row position and the
						// download URL, so the handler can start the download and know which row
						// to update.
						Message m = new Message();
						m.what = 0;
						Bundle b = new Bundle();
						b.putInt("fileid", attach.getId());
						b.putInt("fileposition", position);
						b.putString("downUrl",attach.getDownloadUrl());						
						m.setData(b);
						handler.sendMessage(m);
					}

				}
			});
			FileUtils.getFileUtil();
			FileUtils.SDCardFileUtil sdUtil = FileUtils.getSDCard();
			// setClickable(false) comes after setOnClickListener because setting a click listener
			// makes a view clickable again; in the other order the button would stay active.
			if (FileUtils.ExistSDCard()) {
				if (sdUtil.isFileExists(path)) {// 判断本地目录是否存在同名文件
					holder.mButton.setBackgroundResource(R.drawable.download_b_38);
					holder.mButton.setClickable(false);
				}
			} else {
				holder.mButton.setClickable(false);
			}

		} else {
			holder.mButton.setVisibility(View.GONE);
		}

		// The holder is stored on every bind so the next getView for this view can find it.
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Tests case-sensitively whether the string ends with any entry of the array, for example
	 * "t.pdf" against an entry "pdf". The first match returns true, and an empty array gives
	 * false.
	 */
	private boolean checkEndsWithInStringArray(String checkItsEnd,
			String[] fileEndings) {
		for (String aEnd : fileEndings) {
			if (checkItsEnd.endsWith(aEnd))
				return true;
		}
		return false;
	}

}
