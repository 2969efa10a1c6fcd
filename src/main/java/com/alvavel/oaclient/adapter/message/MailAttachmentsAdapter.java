/*
 * Lists mail attachments, each with a type icon, its name, a download-or-preview button and an
 * open button. getView encodes each row's position into the two buttons' view ids, and the click
 * listeners subtract the matching base to find the attachment again. A download runs through
 * HttpFileDownTool with a progress dialog and reports back to myHandler by message code. On
 * success the handler refreshes the list and starts FileOpenActivity on the file named in
 * downName. Because downName is one shared field, the handler opens the name of the most recently
 * started download.
 */
package com.alvavel.oaclient.adapter.message;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.bpa.commonutils.file.FileUtil;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.network.HttpFileDownTool;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.file.FileOpenActivity;
import com.alvavel.oaclient.activity.flow.AttWbActivity;
import com.alvavel.oaclient.bean.Attachment;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * 邮件附件显示列表绑定
 */
public class MailAttachmentsAdapter extends BaseAdapter {
	private List<Attachment> items;
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Base added to the position to form each open button's id; the open listener subtracts it
	 * again.
	 */
	int openItemBase = 10000;
	/**
	 * Base for download button ids, e.g. position 3 gives id 1003, and the download listener
	 * recovers 1003 - 1000 = 3.
	 */
	private int idBase = 1000;
	/**
	 * Local file name of the last started download, written by the download click and read by the
	 * handler when the download finishes.
	 */
	private String downName;
	/**
	 * Created with the no-argument Handler constructor, so it runs handleMessage on the looper of
	 * the thread that builds the adapter.
	 */
	private Handler myHandler;

	public MailAttachmentsAdapter(List<Attachment> items, Context context) {
		this.items = items;
		this.context = context;
		myHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == Constant.DOWNLOAD_FILE_SUCESS) {
					Toast.makeText(context, "文件下载成功", 0).show();
					notifyDataSetChanged(); // the downloaded file's row shows its open button
					Intent intent = new Intent(context, FileOpenActivity.class);
					intent.putExtra("fileName", FileUtil.createNewFile()+downName);
					context.startActivity(intent);
				} else if (msg.what == Constant.DOWNLOAD_FILE_ERROR) {
					Toast.makeText(context, "文件下载失败", 0).show();
				}
			}
		};
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		return items == null ? 0 : (Serializable) items.get(position);
	}

	public long getItemId(int position) {
		return items == null ? 0 : position;
	}

	/**
	 * Takes the text after the last dot and lowercases it, e.g. "Report.PDF" gives "pdf". With no
	 * dot, lastIndexOf returns -1, so the whole name is returned, e.g. "README" gives "readme". A
	 * null name gives "".
	 */
	public static String getFileExt(String fileName) {
		if (fileName == null) {
			return "";
		}
		return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (items != null) {
			mInflater = LayoutInflater.from(context);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_attachmentlist_show, null);
				holder.img = (ImageView) convertView.findViewById(R.id.im_attachment_icon);
				holder.filename = (TextView) convertView.findViewById(R.id.tv_attachment_name);
				holder.download = (ImageButton) convertView.findViewById(R.id.download);
				holder.open = (ImageButton) convertView.findViewById(R.id.open);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Ids are set on every bind, so a recycled row carries the ids of the position it now
			// shows. Download ids start at 1000 and open ids at 10000, so the two ranges stay apart
			// while position is below 9000.
			holder.download.setId(idBase + position);
			holder.open.setId(openItemBase + position);
			// The path is the prefix returned by FileUtil.createNewFile() plus the reduced name
			// from localFileName. It matches the path the download writes to, so a finished
			// download shows its open button on the next bind.
			File file = new File(FileUtil.createNewFile() + localFileName(items.get(position).getName()));
			// Open is shown only when the file is on disk.
			holder.open.setVisibility(file.exists() ? View.VISIBLE : View.INVISIBLE);
			// An empty preview string gives a download icon; any preview value gives a view icon,
			// and the click then opens AttWbActivity instead of downloading.
			if (StrUtil.getNullStr(items.get(position).getPreview()).equals("")) {
				holder.download.setBackgroundResource(R.drawable.download_a_38);
			} else {
				holder.download.setBackgroundResource(R.drawable.flow_see);
			}
			// The suffix arrays are tried in this fixed order and the first match wins, so an
			// extension that fits more than one array gets the earlier icon.
			String fileExt = getFileExt(items.get(position).getName());
			if (checkEndsWithInStringArray(fileExt, context.getResources().getStringArray(R.array.imageSuffix))) {
				holder.img.setImageResource(R.drawable.ico_sprite35_images);
			} else if (checkEndsWithInStringArray(fileExt, context.getResources().getStringArray(R.array.webSuffix))) {
				holder.img.setImageResource(R.drawable.ico_sprite35_html);
			} else if (checkEndsWithInStringArray(fileExt, context.getResources().getStringArray(R.array.packSuffix))) {
				holder.img.setImageResource(R.drawable.ico_sprite35_zip);
			} else if (checkEndsWithInStringArray(fileExt, context.getResources().getStringArray(R.array.audioSuffix))) {
				holder.img.setImageResource(R.drawable.ico_sprite35_music);
			} else if (checkEndsWithInStringArray(fileExt, context.getResources().getStringArray(R.array.videoSuffix))) {
				holder.img.setImageResource(R.drawable.ico_sprite35_vio);
			} else if (checkEndsWithInStringArray(fileExt, context.getResources().getStringArray(R.array.textSuffix))) {
				holder.img.setImageResource(R.drawable.ico_sprite35_txt);
			} else if (checkEndsWithInStringArray(fileExt, context.getResources().getStringArray(R.array.pdfSuffix))) {
				holder.img.setImageResource(R.drawable.ico_sprite35_pdf);
			} else if (checkEndsWithInStringArray(fileExt, context.getResources().getStringArray(R.array.wordSuffix))) {
				holder.img.setImageResource(R.drawable.ico_sprite35_doc);
			} else if (checkEndsWithInStringArray(fileExt, context.getResources().getStringArray(R.array.excelSuffix))) {
				holder.img.setImageResource(R.drawable.ico_sprite35_exl);
			} else if (checkEndsWithInStringArray(fileExt, context.getResources().getStringArray(R.array.pptSuffix))) {
				holder.img.setImageResource(R.drawable.ico_sprite35_ppt);
			} else if (checkEndsWithInStringArray(fileExt, context.getResources().getStringArray(R.array.apkSuffix))) {
				holder.img.setImageResource(R.drawable.ico_sprite35_apk);
			} else {
				holder.img.setBackgroundResource(R.drawable.ico_sprite35_other);
			}
			holder.filename.setText(items.get(position).getName());
			holder.download.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String preview = StrUtil.getNullStr(items.get(position).getPreview());
					if (preview.equals("")) {
						// The index comes from the clicked view's id rather than the captured
						// position, so it relies on the ids set during this bind.
						final int index = v.getId() - idBase;
						Toast.makeText(context, "正在下载此文件，文件下载存放的地址是/sdcard/" + FileUtil.getDataDir(), Toast.LENGTH_LONG).show();
						downName = localFileName(items.get(index).getName());
						final ProgressDialog mDialog = new ProgressDialog(context);
						mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mDialog.setMessage("正在下载");
						mDialog.show();
						// The request URL is the configured web address, a slash, the attachment's
						// stored URL, and the session key appended as an &skey parameter.
						String url = MethodUtil.readWebUrl(context) + "/" + items.get(index).getUrl() + "&skey=" + MethodUtil.readSkey(context);
						// Saves into the same directory prefix under downName, which is the path
						// the handler and the open check use later.
						HttpFileDownTool httpFileDownTool = new HttpFileDownTool(url, FileUtil.createNewFile(), downName, myHandler, mDialog);
						httpFileDownTool.start();
					} else {
						Intent intent = new Intent(context, AttWbActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("preview", preview);
						intent.putExtras(bundle);
						((Activity) context).startActivityForResult(intent, 9995);
					}
				}
			});
			holder.open.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					// For example, id 10003 gives index 3.
					int index = v.getId() - openItemBase;
					Intent intent = new Intent(context, FileOpenActivity.class);
					intent.putExtra("fileName", FileUtil.createNewFile() + localFileName(items.get(index).getName()));
					context.startActivity(intent);
				}
			});
		}
		return convertView;
	}

	/**
	 * Keeps only the last path segment of the attachment name, so the local file sits directly in
	 * the download directory. For example, "a/b/report.doc" gives "report.doc". A bare "." or ".."
	 * becomes "_", and null stays null.
	 */
	private static String localFileName(String name) {
		if (name == null) {
			return null;
		}
		String baseName = new File(name).getName();
		if (baseName.equals("..") || baseName.equals(".")) {
			return "_";
		}
		return baseName;
	}

	/**
	 * True when the extension ends with any entry of the array, so an entry counts even if it is
	 * only the tail of a longer extension.
	 */
	private boolean checkEndsWithInStringArray(String checkItsEnd, String[] fileEndings) {
		for (String aEnd : fileEndings) {
			if (checkItsEnd.endsWith(aEnd))
				return true;
		}
		return false;
	}

	public final class ViewHolder {
		public ImageView img;
		public TextView filename;
		public ImageButton download;
		public ImageButton open;
	}
}
