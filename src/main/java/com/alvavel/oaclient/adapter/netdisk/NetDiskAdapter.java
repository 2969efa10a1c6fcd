/*
 * Feeds a list of NetDisk entries to a ListView, one row per entry with an icon, title, size and
 * creation date. getView takes the entry at the position and reuses the recycled row only when the
 * ViewHolder in its tag carries the same id; otherwise it inflates a new row. Folders get a folder
 * icon and their title. Files get an icon chosen by matching the text around the last dot against
 * extension string arrays from resources, via checkEndsWithInStringArray, in a fixed order where
 * the first match wins. setData only swaps the list reference and does not call
 * notifyDataSetChanged.
 */
package com.alvavel.oaclient.adapter.netdisk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.DateUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.netdisk.NetDiskListActivity;
import com.alvavel.oaclient.bean.NetDisk;

import java.util.List;

public class NetDiskAdapter extends BaseAdapter{
	
	/**
	 * May be null, in which case getCount reports 0. getView indexes it directly, so it must only
	 * be asked for positions below getCount.
	 */
	private List<NetDisk> netDisks;
	/**
	 * Kept as the activity so its Resources can supply the extension arrays.
	 */
	private NetDiskListActivity mContext;
	private LayoutInflater listInflater;
	/**
	 * Scratch reference reassigned at the start of every getView call; it carries nothing from one
	 * row to the next.
	 */
	private ViewHolder holder = null;

	public NetDiskAdapter(NetDiskListActivity netdisk, List<NetDisk> items) {
		this.mContext = netdisk;
		this.netDisks = items;
		this.listInflater = LayoutInflater.from(netdisk);
	}
	
	public void setData(List<NetDisk> data){
		this.netDisks = data;
	}
	
	/**
	 * Caches a row's child views. id records which entry the row was last bound to, and getView
	 * compares it to decide whether the row can be reused.
	 */
	public final class ViewHolder {
		private TextView title;
		private TextView size;
		private TextView createDate;
		private ImageView mark;
		private String id = "-1";
	}
	
	@Override
	public int getCount() {
		return (netDisks == null ? 0 : netDisks.size());
	}
	
	@Override
	public Object getItem(int i) {
		// When the list is null this returns the boxed Integer 0 rather than a NetDisk.
		return netDisks == null ? 0 :netDisks.get(i);
	}

	@Override
	public long getItemId(int j) {
		// The row id is just the position, so it follows the slot rather than the entry.
		return j;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row without a ViewHolder tag is treated as unusable.
		if(convertView != null && convertView.getTag() != null)
		{
			holder = (ViewHolder) convertView.getTag();
		}else {
			holder = null;
		}
		
		NetDisk tempNetDisk = netDisks.get(position);
		// Reuse needs the trimmed entry id to equal the stored holder id. For example, a row last
		// bound to "12" is reused for entry "12", but for entry "13" it is dropped and a fresh row
		// is inflated.
		if (convertView == null || holder == null
				|| !tempNetDisk.getId().trim().equals(holder.id) ) {
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.activity_netdisk_list_item, null);	
			holder.mark = (ImageView)convertView.findViewById(R.id.mark);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.size = (TextView)convertView.findViewById(R.id.size);
			holder.createDate = (TextView)convertView.findViewById(R.id.createdate);
		}
		
		// Stores the id untrimmed, while the reuse check above compares the trimmed form.
		holder.id = tempNetDisk.getId();
		
		// Folders set only the icon and title; the size and date views keep whatever the row
		// already held.
		if(tempNetDisk.isFold()){
			holder.mark.setImageResource(R.drawable.ico_sprite35_folder);
			holder.title.setText(StrUtil.getNullStr(tempNetDisk.getTitle()));
		}else {
			//根据文件后缀给出文件类型图标
			String title = StrUtil.getNullStr(tempNetDisk.getTitle());
			// A blank title skips icon selection entirely, leaving the icon as it was.
			if (!title.trim().equals("")) {
				//获取后缀名前的分隔符"."在文件名中的位置。
        		int dot = title.lastIndexOf(".");
        		if (dot != -1) {
        			// Keeps one character before the dot plus the extension. For example,
        			// "report.docx" (dot at 6) gives "t.docx", and ".bashrc" (dot at 0) gives the
        			// whole ".bashrc"; array entries are then matched with endsWith.
        			String fileName = title.substring(Math.max(dot - 1, 0),title.length());
        			// The arrays are checked in this order, so an ending listed in two arrays gets
        			// the earlier array's icon.
        			if(checkEndsWithInStringArray(fileName, mContext.getResources().getStringArray(
        					R.array.fileEndingWebHtml))){
        				holder.mark.setImageResource(R.drawable.ico_sprite35_html);
        			} else if (checkEndsWithInStringArray(fileName, mContext.getResources().getStringArray(
        					R.array.fileEndingPackage))){
        				holder.mark.setImageResource(R.drawable.ico_sprite35_zip);
        			} else if (checkEndsWithInStringArray(fileName, mContext.getResources().getStringArray(
        					R.array.fileEndingAudio))){
        				holder.mark.setImageResource(R.drawable.ico_sprite35_music);
        			} else if (checkEndsWithInStringArray(fileName, mContext.getResources().getStringArray(
        					R.array.fileEndingVideo))){
        				holder.mark.setImageResource(R.drawable.ico_sprite35_vio);
        			} else if (checkEndsWithInStringArray(fileName, mContext.getResources().getStringArray(
        					R.array.fileEndingWorld))){
        				holder.mark.setImageResource(R.drawable.ico_sprite35_doc);
        			} else if (checkEndsWithInStringArray(fileName, mContext.getResources().getStringArray(
        					R.array.fileEndingExcel))){
        				holder.mark.setImageResource(R.drawable.ico_sprite35_exl);
        			} else if (checkEndsWithInStringArray(fileName, mContext.getResources().getStringArray(
        					R.array.fileEndingText))){
        				holder.mark.setImageResource(R.drawable.ico_sprite35_txt);
        			} else if (checkEndsWithInStringArray(fileName, mContext.getResources().getStringArray(
        					R.array.fileEndingPdf))){
        				holder.mark.setImageResource(R.drawable.ico_sprite35_pdf);
        			} else if (checkEndsWithInStringArray(fileName, mContext.getResources().getStringArray(
        					R.array.fileEndingPpt))){
        				holder.mark.setImageResource(R.drawable.ico_sprite35_ppt);
        			} else if (checkEndsWithInStringArray(fileName, mContext.getResources().getStringArray(
        					R.array.fileEndingapk))){
        				holder.mark.setImageResource(R.drawable.ico_sprite35_apk);
        			} else if (checkEndsWithInStringArray(fileName, mContext.getResources().getStringArray(
        					R.array.fileEndingImage))){
        				holder.mark.setImageResource(R.drawable.ico_sprite35_images);
        			} else {
        				// The title has a dot but its ending is in none of the arrays.
        				holder.mark.setImageResource(R.drawable.ico_sprite35_other);
        			}
        		} else {
        			// The title has no dot at all.
        			holder.mark.setImageResource(R.drawable.ico_sprite35_other);
        		}
			}
			holder.title.setText(StrUtil.getNullStr(tempNetDisk.getTitle()));
			holder.size.setText(StrUtil.getNullStr(tempNetDisk.getSize()));
			
			String createDate = StrUtil.getNullStr(tempNetDisk.getCreatedate());
			// An empty date leaves the date view untouched.
			if(!createDate.equals("")) {
				holder.createDate.setText(DateUtil.parseDate(createDate));
			}
		}
		
		// Tagging the row lets the next getView call recover this holder and its id.
		convertView.setTag(holder);
		return convertView;
	}
	
	/**
	 * 遍历文件扩展名数组
	 * @param checkItsEnd  需要判断的文件扩展名
	 * @param fileExtensions  扩展名集
	 * @return true OR false
	 */
	private boolean checkEndsWithInStringArray(String checkItsEnd,
											   String[] fileExtensions) {
		// Linear scan that returns on the first endsWith hit; an empty array yields false.
		for (String aEnd : fileExtensions) {
			if (checkItsEnd.endsWith(aEnd))
				return true;
		}
		return false;
	}
}
