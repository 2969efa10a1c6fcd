/*
 * Feeds a ListView with contact rows built from a list of ContactSortModel. Each row shows the
 * name, department and post, owning customer and a call button, plus a check box in selection
 * mode. getView binds each row, wires a single-choice check box that reports the chosen contact
 * through MyCheckedChangeListener, opens the detail screen on a row tap, and shows a letter header
 * above the first row of each letter group when no customer is fixed. Header placement relies on
 * getPositionForSection finding the first row with a given sort letter, so rows sharing a letter
 * need to sit together. The call button opens a bottom dialog from contactPhoneOp, whose buttons
 * are handled by MyClickListener reading the number stored in each button's tag.
 */
package com.alvavel.oaclient.adapter.crm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.crm.CrmContactDetailActivity;
import com.alvavel.oaclient.bean.crm.Contact;
import com.alvavel.oaclient.bean.crm.ContactSortModel;

import java.util.HashMap;
import java.util.List;

public class CrmContactAdapter extends BaseAdapter implements SectionIndexer {
	private List<ContactSortModel> sortContacts;
	private Context mContext;
	private LayoutInflater listInflater;
	private ViewHolder holder = null;
	/**
	 * Static, so every CrmContactAdapter instance and every caller of getSelectedMap share one
	 * map. Its keys are list positions, not contact ids, so it only lines up with rows while the
	 * list order stays the same.
	 */
	private static HashMap<Integer, Boolean> isSelected = new HashMap<>();
	/**
	 * When true, rows show the check box and a row tap no longer opens the detail screen.
	 */
	private boolean isShow = false;// 显示CheckBox
	/**
	 * Id of the customer the list is scoped to; 0 means no customer, which turns on the letter
	 * headers and leaves cusId out of the detail intent.
	 */
	private long cusId;
	
	/**
	 * Called from the check box click handler without a null check, so it has to be set before a
	 * box can be ticked.
	 */
	private MyCheckedChangeListener myCheckedChangeListener;

	// 弹出菜单
    private Dialog menuDialog;

	/**
	 * The given list is kept by reference, so later changes to it show once the list view is
	 * redrawn.
	 */
	public CrmContactAdapter(Context mContext, List<ContactSortModel> sortContacts, long cusId) {
		this.cusId = cusId;
		this.sortContacts = sortContacts;
		this.mContext = mContext;
		this.listInflater = LayoutInflater.from(mContext);
	}
	
	public void setMyCheckedChangeListener(MyCheckedChangeListener myCheckedChangeListener) {
		this.myCheckedChangeListener = myCheckedChangeListener;
	}

	@Override
	public int getCount() {
		return this.sortContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return this.sortContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Only takes effect when getView next runs, so visible rows change only after the data set is
	 * redrawn.
	 */
	public void setIsShow(boolean isShow) {
		this.isShow = isShow;
	}
	
	public static void setSelectedMap(
			HashMap<Integer, Boolean> isSelected) {
	}
	
	/**
	 * Exposes the shared selection map so the caller can read which position is checked.
	 */
	public static HashMap<Integer, Boolean> getSelectedMap() {
		return isSelected;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ContactSortModel contactSort = sortContacts.get(position);
		// 当View重用并且被回收的元素为此元素时，复用
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = null;
		}
		// A recycled row is kept only when its holder last showed the same contact id; otherwise a
		// fresh layout is inflated and its views are looked up into a new holder.
		if (convertView != null && holder != null && contactSort.getContact().getId() == holder.getContactId()) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = listInflater.inflate(
					R.layout.item_crm_contact, null);
			holder.contact_ck = (CheckBox) convertView.findViewById(R.id.crm_contact_ck);
			holder.tvLetter = (TextView) convertView.findViewById(R.id.catalog);
			holder.contact_detail_real = (LinearLayout) convertView.findViewById(R.id.contact_detail_real);
			holder.contact_user_head = (ImageView) convertView.findViewById(R.id.contact_user_head);
			holder.contact_name = (TextView) convertView.findViewById(R.id.contact_name);
			holder.contact_dept_postPriv = (TextView) convertView
					.findViewById(R.id.contact_dept_postPriv);
			holder.contact_cus_name = (TextView) convertView.findViewById(R.id.contact_cus_name);
			holder.contact_user_head = (ImageView) convertView.findViewById(R.id.contact_user_head);
			holder.contact_phone = (Button) convertView.findViewById(R.id.contact_phone);
		}
		
		// Stored so the reuse check at the top of this method can match the row to its contact
		// next time.
		holder.setContactId(contactSort.getContact().getId());
		// 联系人姓名
		String contactName = StrUtil.getNullStr(sortContacts.get(position).getContact().getName());
		holder.contact_name.setText(contactName);
		
		//	职位和部门
		String deptName = StrUtil.getNullStr(sortContacts.get(position).getContact().getDept());
		String postName = StrUtil.getNullStr(sortContacts.get(position).getContact().getPostPriv());
		// With no post, only the department shows; otherwise the two are joined by a hyphen, e.g.
		// "Sales" and "Manager" become "Sales-Manager".
		if (postName.equals("")){
			holder.contact_dept_postPriv.setText(deptName);
		}else{
			holder.contact_dept_postPriv.setText(deptName + "-"+ postName);
		}
		//所属客户
		String contactCusName = StrUtil.getNullStr(sortContacts.get(position).getContact().getCustomer().getName());
		
		// 显示checkBox
		if (isShow) {
			holder.contact_ck.setVisibility(View.VISIBLE);
			// A position missing from the map leaves the box's checked state as it was.
			if(isSelected.containsKey(position)){
				holder.contact_ck.setChecked(isSelected.get(position));
			}
			holder.contact_ck.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Single choice: the clicked value is flipped, every key in the map is set to
					// false, then only this position gets the new value. For example, {0:true,
					// 3:false} becomes {0:false, 3:true} when box 3 is tapped. The listener hears
					// only about a newly checked contact, and notifyDataSetChanged redraws the
					// other rows so their boxes show unchecked.
					boolean is_check = !isSelected.get(position);
					for(Integer p : isSelected.keySet()) {
						isSelected.put(p, false);
					}
					isSelected.put(position, is_check);
					if (is_check) {
						myCheckedChangeListener.getChooseContact(contactSort.getContact());
					}
					notifyDataSetChanged();
				}
			});
		}else{
			holder.contact_ck.setVisibility(View.GONE);
		}
		
		holder.contact_cus_name.setText(contactCusName);
		// The section is the character code of this row's first sort letter, used below to find
		// the first row of its group.
		int section = getSectionForPosition(position);
		String mobileTel = contactSort.getContact().getMobile();
		String workTel = contactSort.getContact().getTelNoWork();
		// 判断是否有电话号码
		if (((mobileTel == null || mobileTel.trim().equals("")) && (workTel == null || workTel.trim().equals("")) )) {
			holder.contact_phone.setBackgroundResource(R.drawable.contect_off_1280_800);
		}else {
			holder.contact_phone.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					contactPhoneOp(contactSort);
				}
			});
		}
		holder.contact_detail_real.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In selection mode a row tap does nothing, so selection changes only through the
				// check box.
				if (!isShow){
					// 跳转到客户联系人详情页
					Intent intent = new Intent(mContext, CrmContactDetailActivity.class);
					intent.putExtra("contactId", contactSort.getContact().getId());
					if (cusId != 0) {
						intent.putExtra("cusId", cusId);
					}
					// The context is cast to Activity and finished right after launching, so this
					// adapter must be built with an Activity context, and the list screen closes
					// as the detail screen opens.
					mContext.startActivity(intent);
					((Activity)mContext).finish();
				}
			}
		});
		// 未指定客户时，在每组首项显示字母分组
		if (cusId == 0) {
			// The header shows only on the first row whose sort letter matches this one. For sort
			// letters A, A, B, headers appear above positions 0 and 2 only.
			if (position == getPositionForSection(section)) {
				holder.tvLetter.setVisibility(View.VISIBLE);
				holder.tvLetter.setText(sortContacts.get(position).getSortLetters());
			} else {
				holder.tvLetter.setVisibility(View.GONE);
			}
		}else {
			holder.tvLetter.setVisibility(View.GONE);
		}
		
		// Tagging the view with its holder is what lets the reuse check at the top of getView find
		// it next time.
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Caches one row's views plus the id of the contact it last showed; contactId stays -1 until
	 * setContactId is called.
	 */
	public class ViewHolder{
		private TextView contact_name;
		private TextView contact_dept_postPriv;
		private TextView contact_cus_name;
		private ImageView contact_user_head;
		private Button contact_phone;
		private TextView tvLetter;
		private LinearLayout contact_detail_real;
		private CheckBox contact_ck;// 客户联系人复选框
		private long contactId = -1;

		public long getContactId() {
			return contactId;
		}

		public void setContactId(long contactId) {
			this.contactId = contactId;
		}
	}

	/**
	 * 根据位置获取分组（首字母）
	 */
	@Override
	public int getSectionForPosition(int position) {
		// Returns the first character of the sort-letter string as an int code, e.g. "B" gives 66.
		// The sort string must be non-empty, since charAt(0) throws on an empty string.
		return sortContacts.get(position).getSortLetters().charAt(0);
	}

	/**
	 * 获取字母索引的位置
	 */
	@Override
	public int getPositionForSection(int section) {
		// Linear scan for the first row whose upper-cased first sort letter equals the section
		// code; returns -1 when no row matches.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = sortContacts.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
	
	// 回调方法
	public interface MyCheckedChangeListener {  
	    void getChooseContact(Contact contact);  
	}  
	
	// 选择通话方式（打电话和发送短信）
	public void contactPhoneOp(final ContactSortModel contactSort) {
		// 弹出Dialog
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// The mobile row is shown only for a non-blank mobile number and the work-call button only
		// for a non-blank work number. Each visible button carries its number in its tag for
		// MyClickListener.
		View btnlayout = inflater.inflate(R.layout.activity_crm_contact_dialog,null);
		final String cellTel = contactSort.getContact().getMobile();
		final String workTel = contactSort.getContact().getTelNoWork();
		Button crm_contact_call_tel = (Button) btnlayout
				.findViewById(R.id.callTelPhone);
		Button crm_contact_send_tel = (Button) btnlayout
				.findViewById(R.id.sendMsgTelPhone);
		Button crm_contact_cancel = (Button) btnlayout
				.findViewById(R.id.crm_contact_cancel);
		Button crm_contact_save = (Button) btnlayout
				.findViewById(R.id.crm_contact_save);
		crm_contact_cancel.setOnClickListener(new MyClickListener());
		crm_contact_save.setOnClickListener(new MyClickListener());
		// The save button is tagged with the mobile number whether or not that number is blank, so
		// saving passes only the mobile number.
		crm_contact_save.setTag(contactSort.getContact().getMobile());
		
		LinearLayout contactMobileLayout=(LinearLayout) btnlayout.findViewById(R.id.contactMobileLinear);
		Button crm_contact_call_work = (Button) btnlayout.findViewById(R.id.callWorkPhone);
		//判断联系人电话手机是否为空
		if(cellTel!=null&&!cellTel.trim().equals("")){
			contactMobileLayout.setVisibility(View.VISIBLE);
			crm_contact_call_tel.setText("打电话"+contactSort.getContact().getMobile());
			crm_contact_send_tel.setText("发短信"+contactSort.getContact().getMobile());
			crm_contact_call_tel.setOnClickListener(new MyClickListener());
			crm_contact_call_tel.setTag(contactSort.getContact().getMobile());
			crm_contact_send_tel.setOnClickListener(new MyClickListener());
			crm_contact_send_tel.setTag(contactSort.getContact().getMobile());
		}else{
			contactMobileLayout.setVisibility(View.GONE);
		}
		//判断联系人座机是否为空
		if(workTel!=null&&!workTel.trim().equals("")){
			crm_contact_call_work.setVisibility(View.VISIBLE);
			crm_contact_call_work.setText("打电话"+contactSort.getContact().getTelNoWork());
			crm_contact_call_work.setOnClickListener(new MyClickListener());
			crm_contact_call_work.setTag(contactSort.getContact().getTelNoWork());
		}else{
			crm_contact_call_work.setVisibility(View.GONE);
		}
		WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		menuDialog = new Dialog(mContext,
				R.style.transparentFrameWindowStyle);
		// The dialog width is the screen width minus 10 pixels, e.g. 1270 on a display 1280 pixels
		// wide, and its height fits the content.
		menuDialog.setContentView(btnlayout, new ViewGroup.LayoutParams(
				windowManager.getDefaultDisplay().getWidth() - 10,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = menuDialog.getWindow();
		window.setWindowAnimations(R.style.main_menu_animstyle);

		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		wl.y = windowManager.getDefaultDisplay().getHeight();
		// 设置窗口位置被固定在低部
		menuDialog.onWindowAttributesChanged(wl);
		// 触摸外面消失
		menuDialog.setCanceledOnTouchOutside(true);
		menuDialog.show();
	}

	// 点击事件
	public class MyClickListener implements View.OnClickListener {

		// 点击事件
		@Override
		public void onClick(View v) {
			// Every button this listener serves carries its number as a String tag; the cancel
			// button has no tag and does not use it.
			String telNum = (String) v.getTag();
			switch (v.getId()) {
			// 拨打电话
			case R.id.callTelPhone:
				Uri uri = Uri.parse("tel:" + telNum);
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call, and the dialog stays open afterwards.
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				mContext.startActivity(intent);
				break;
			// 拨打工作电话
			case R.id.callWorkPhone:
				Intent workIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + telNum));
				mContext.startActivity(workIntent);
				break;
				
			// 发送短信
			case R.id.sendMsgTelPhone:
				Uri uri2 = Uri.parse("smsto:" + telNum);
				// The smsto: URI with ACTION_SENDTO opens a messaging app addressed to the number.
				Intent intent2 = new Intent(Intent.ACTION_SENDTO, uri2);
				mContext.startActivity(intent2);
				break;
			case R.id.crm_contact_cancel:
				menuDialog.dismiss();
				break;
			case R.id.crm_contact_save://保存客户电话
				
				// Opens the system screen for inserting a new contact, with the phone field
				// pre-filled.
				Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
				addContactIntent.setType("vnd.android.cursor.dir/person");
				addContactIntent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, telNum);
				mContext.startActivity(addContactIntent);
			
			}
		}
	}
}
