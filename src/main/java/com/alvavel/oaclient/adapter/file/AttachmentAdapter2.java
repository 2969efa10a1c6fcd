/*
 * Lists Attach objects, each with a type icon, a file name and a delete button. The icon is chosen
 * from the ending of the attachment's url, which is compared in turn against a series of
 * string-array resources, each mapped to its own drawable; the first match wins. Image files are
 * loaded from the local path through Universal Image Loader with rounded corners, and anything
 * unmatched gets a generic icon. Tapping delete removes the entry at the bound position and
 * redraws the list.
 */
package com.alvavel.oaclient.adapter.file;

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
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.Attach;

import java.io.Serializable;
import java.util.List;

public class AttachmentAdapter2 extends BaseAdapter {

	private Context mContext;
	private List<Attach> items;
	/**
	 * Shared across calls; overwritten on each getView call.
	 */
	private ViewHolder holder = null;
	private LayoutInflater listInflater;
	private LayoutInflater mInflater;
	/**
	 * The loader is a process-wide singleton and must be initialised with a configuration before
	 * displayImage runs.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	public AttachmentAdapter2(Context mContext, List<Attach> items) {
		this.items = items;
		this.mContext = mContext;
		listInflater = LayoutInflater.from(mContext);
		// These options apply only to image attachments: an empty icon while loading or for an
		// empty uri, an error icon on failure, RGB_565 bitmaps with no alpha channel, subsampling
		// by an integer factor, caching on disk but not in memory, and corners rounded with a
		// radius of 10.
		options = new DisplayImageOptions.Builder()
	    .showStubImage(R.drawable.ic_empty)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT) 
		.cacheInMemory(false)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(10))
		.build();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// A null list returns the boxed integer 0 instead of an item.
		return items == null ? 0 : (Serializable) items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items == null ? 0 : position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// There is no null check here; with a null list, getCount returns 0, so this is not
		// reached for rows.
		final Attach attach = items.get(position);
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = null;
		}
		// A new row is inflated when there is no recycled view, no holder, or the holder's id
		// differs from the attachment's id.
		if (convertView == null || holder == null || attach.getId() != holder.id) {
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_attachmentlist, null);
			holder.mImageView = (ImageView) convertView.findViewById(R.id.im_attachment_icon);
			holder.filename = (TextView) convertView.findViewById(R.id.tv_attachment_name);
			holder.delete = (ImageView) convertView.findViewById(R.id.delete);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Remembering the id lets later calls check whether this view already belongs to this
		// attachment.
		holder.id=attach.getId();
		
		String imgUrl = StrUtil.getNullStr(attach.getImgUrl());
		// The icon and the name are set only when the url is not blank after trimming.
		if(!imgUrl.trim().equals("")){
			String filename = imgUrl.substring(imgUrl.lastIndexOf("/")+1);
			int index = filename.lastIndexOf(".");
			if(index!=-1){
				// fileEnding keeps one character before the dot, if any: "report.pdf" gives index 6 and
				// "t.pdf". Matching uses endsWith, so the extra character does not stop a match on
				// ".pdf".
				String fileEnding = filename.substring(Math.max(index-1, 0), filename.length());
				// Order matters: the first array with a matching ending decides the icon, so an
				// ending listed in two arrays gets the earlier icon.
				if (checkEndsWithInStringArray(fileEnding,mContext.getResources().getStringArray(R.array.fileEndingWebHtml))) {
					holder.mImageView.setImageResource(R.drawable.ico_sprite35_html);
				} else if (checkEndsWithInStringArray(fileEnding,mContext.getResources().getStringArray(R.array.fileEndingPackage))) {
					holder.mImageView.setImageResource(R.drawable.ico_sprite35_zip);
				} else if (checkEndsWithInStringArray(fileEnding,mContext.getResources().getStringArray(R.array.fileEndingAudio))) {
					holder.mImageView.setImageResource(R.drawable.ico_sprite35_music);
				} else if (checkEndsWithInStringArray(fileEnding,mContext.getResources().getStringArray(R.array.fileEndingVideo))) {
					holder.mImageView.setImageResource(R.drawable.ico_sprite35_vio);
				} else if (checkEndsWithInStringArray(fileEnding,mContext.getResources().getStringArray(R.array.fileEndingWorld))) {
					holder.mImageView.setImageResource(R.drawable.ico_sprite35_doc);
				} else if (checkEndsWithInStringArray(fileEnding,mContext.getResources().getStringArray(R.array.fileEndingExcel))) {
					holder.mImageView.setImageResource(R.drawable.ico_sprite35_exl);
				} else if (checkEndsWithInStringArray(fileEnding,mContext.getResources().getStringArray(R.array.fileEndingText))) {
					holder.mImageView.setImageResource(R.drawable.ico_sprite35_txt);
				} else if (checkEndsWithInStringArray(fileEnding,mContext.getResources().getStringArray(R.array.fileEndingPdf))) {
					holder.mImageView.setImageResource(R.drawable.ico_sprite35_pdf);
				} else if (checkEndsWithInStringArray(fileEnding,mContext.getResources().getStringArray(R.array.fileEndingPpt))) {
					holder.mImageView.setImageResource(R.drawable.ico_sprite35_ppt);
				} else if (checkEndsWithInStringArray(fileEnding,mContext.getResources().getStringArray(R.array.fileEndingapk))) {
					holder.mImageView.setImageResource(R.drawable.ico_sprite35_apk);
				} else if (checkEndsWithInStringArray(fileEnding,mContext.getResources().getStringArray(R.array.fileEndingImage))) {
				    imageLoader.displayImage("file://"+imgUrl, holder.mImageView,options);
				}else{
					holder.mImageView.setImageResource(R.drawable.ico_sprite35_other);
				}
			}else{
				// A name with no dot has no extension, so the generic icon is shown.
				holder.mImageView.setImageResource(R.drawable.ico_sprite35_other);
			}
			holder.filename.setText(filename);
		}
		
		// The listener captures this bind's position and is reset on every bind, so the removal
		// hits the row currently shown.
		holder.delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				items.remove(position);
				notifyDataSetChanged();
			}
		});

		convertView.setTag(holder);
		return convertView;
	}
	
	/**
	 * Scans the endings in order and returns true as soon as one is a suffix of the checked text;
	 * an empty array gives false. The match is case-sensitive, so ".JPG" does not match ".jpg".
	 */
	private boolean checkEndsWithInStringArray(String checkItsEnd,String[] fileEndings) {
		for (String aEnd : fileEndings) {
			if (checkItsEnd.endsWith(aEnd))
				return true;
		}
		return false;
	}

	public class ViewHolder {
		public ImageView mImageView;
		public ImageView delete;
		public TextView filename;
		private long id;
	}
}
