/*
 * Shows one paged list of internal mails or system messages, chosen by the isSys extra, and in
 * dustbin mode when the from extra is "dustbin". createView builds the views and listeners, and
 * onResume loads page one. Scrolling to the bottom loads more pages into the same mailList that
 * MailAdapter shows. Search and filter choices live in extraParams and go with every list request.
 * A tap marks a row read and opens its detail, and a long press deletes or restores it. The
 * options menu drives a batch mode whose choices are held in selectedIds and selectedMails, both
 * handed to the adapter.
 */
package com.alvavel.oaclient.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.MailAdapter;
import com.alvavel.oaclient.bean.Mail;
import com.alvavel.oaclient.bean.MailDetail;
import com.alvavel.oaclient.bean.MailList;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.RootModel;
import com.alvavel.oaclient.http.HttpClient;
import com.alvavel.oaclient.parser.DetailParser;
import com.alvavel.oaclient.parser.ListParser;
import com.alvavel.oaclient.task.CommonTaskCallBack;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.task.SimpleTaskCallBack;
import com.alvavel.oaclient.ui.widget.DialogBuilder;
import com.alvavel.oaclient.util.SessionUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收件箱和内部信、系统消息都可以用这个
 */
public class InBoxActivity extends BaseActivity{

	private Spinner filterSpinner;
	private TextView titleView;
	private ImageButton leftButton;
	EditText searchInput;
	private Button commitButton;
	private TopBar topBar;
	
	ListView mailListView;
	
	/**
	 * Filter fields fieldName and fieldValue, set by the spinner or the search button.
	 * loadMailList writes pagenum, pagesize, skey, type and dustbin into whatever map it gets, so
	 * after the first load this map carries them too. markAsRead also starts its parameters from
	 * it.
	 */
	HashMap<String, String> extraParams = new HashMap<String, String>();
	/**
	 * 1-based page to request next; reset to 1 before every fresh load and raised by the scroll
	 * listener.
	 */
	int pageNum = 1;
	/**
	 * Rows per page; the scroll listener treats a list size that is not a multiple of this as a
	 * finished last page.
	 */
	static int pageSize = 10;
	String unusedText;
	/**
	 * Spinner labels; positions 0 to 3 are the cases of both filter switches below.
	 */
	String[] searchFields = new String[]{"标题", "内容", "发送者", "系统消息"};
	
	/**
	 * Latest date among read mails, in the "yyyy-MM-dd HH:mm" form that findLatestDate parses,
	 * stored under a key that depends on isSysMail.
	 */
	private String lastDate;
	/**
	 * Rows behind MailAdapter; cleared and refilled in place so the adapter keeps seeing the same
	 * list, except when loadMailList replaces an empty one.
	 */
	List<Mail> mailList;
	
	String fromSource;
	
	Map<String, String> cachedValues = new HashMap<String, String>();
	Map<String, Object> unusedMap;
	Map<String, Object> unusedValues;
	
	SharedPreferences loginPrefs;
	MailAdapter mailAdapter;
	
	//是否开启批量处理模式
	boolean editMode =false;
	/**
	 * Ids and Mail objects of the current selection, kept side by side: each add or remove touches
	 * both lists, and a successful delete or restore removes selectedMails from mailList.
	 */
	ArrayList<String> selectedIds = new ArrayList<String>();
	ArrayList<Mail> selectedMails = new ArrayList<Mail>();
	/**
	 * Parameters for delete and restore requests; its ids entry is the selectedIds list itself,
	 * not a snapshot, so clearing selectedIds also empties it.
	 */
	HashMap<String, ArrayList<String>> deleteParams = new HashMap<String, ArrayList<String>>();
	MailDetail mailDetail;
	
	/**
	 * Read from the isSys extra; picks the title text, the prefs key for lastDate, the type
	 * request value and the screen the back actions open.
	 */
	boolean isSysMail = false;
	/**
	 * Number shown in parentheses after the title; markAsRead lowers it by one for each mark that
	 * succeeds.
	 */
	int unusedCount;
	
	
	/**
	 * Fetches the detail of the row at idx and opens MailDetailActivity with it; idx is read again
	 * when the response arrives, so it indexes mailList as it stands at that moment.
	 */
	private void loadMailDetail(final int idx) {
	    final RequestVo requestVo = new RequestVo();
        requestVo.context = this;
        requestVo.requestUrl = "/public/android/messages/getdetail?";
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", mailList.get(idx).getId());
        params.put("skey", SessionUtil.getSkey(this));
        requestVo.requestDataMap = params;
        
       RequestTask.create(InBoxActivity.this, new CommonTaskCallBack(requestVo){
           @Override
           public void taskFinish(RootModel resultModel) {
               mailDetail = new DetailParser().parseMailDetail(resultModel);
               
               //查看时,同步读取状态
               if(mailDetail.getStatus() != null && !mailDetail.getStatus().equals(mailList.get(idx).getStatus())) {
                   mailList.get(idx).setStatus(mailDetail.getStatus());
                   mailAdapter.notifyDataSetChanged();
               }
               
               Intent intent = new Intent(InBoxActivity.this, MailDetailActivity.class);
               // The parsed detail travels as an extra, and from passes dustbin mode on to the
               // detail screen.
               intent.putExtra("mail_detail", mailDetail);
               intent.putExtra("from", fromSource);
               startActivity(intent);
           }
           
           @Override
           public void error() {
            Log.i("error", "任务失败:"+requestVo.requestUrl);
           }
       }).start();
	    
	}
	
	/**
	 * 更新标记为已读
	 * @param mail
	 */
	private void markAsRead(final Mail mail){
		// Posts to the full server URL through HttpClient instead of RequestTask; the parameters
		// start from the entries of extraParams, then skey and the mail id are added.
		String url = SessionUtil.getServerUrl(this)+"/public/android/messages/changeReadStatus";
		com.loopj.android.http.RequestParams params;
		if(extraParams != null){
			params = new com.loopj.android.http.RequestParams(extraParams);
		}else{
			params = new com.loopj.android.http.RequestParams();
		}
		params.put("skey", SessionUtil.getSkey(this));
		params.put("id", mail.getId());
		
		HttpClient.post(url, params, new HttpClient.ResponseCallback(){
            @Override
            public void onSuccess(String response) {
                //标记成已读
                mail.setStatus(2);
                // Status 2 is the read value that the click handler and the date bookkeeping test
                // for. The count then drops by one: from 3 it becomes 2 and the title gets "(2)",
                // while 0 or less leaves no suffix.
                unusedCount--;
                unusedText = unusedCount>0?"("+unusedCount+")":"";
               	if(isSysMail)
               		titleView.setText("系统消息"+unusedText);
               	else
               		titleView.setText("内部邮件"+unusedText);
                mailAdapter.notifyDataSetChanged();
            }
            @Override
            public void onFailure(Throwable error) {
                // On failure only a toast appears; the row keeps its unread status, so the next
                // tap tries again.
                Toast.makeText(getApplication(), R.string.err_msg_failure, Toast.LENGTH_SHORT).show();
            }
		});
	}
	
	//这部分做数据初始化
	private void loadMailList(HashMap<String, String> requestDataMap) {
		// A first-page load empties the rows first. A non-empty list is cleared in place, while an
		// empty one is replaced by a new list and a new MailAdapter bound to the ListView.
		if(pageNum == 1){
			if(mailList != null && mailList.size() > 0){
				mailList.clear();
				mailAdapter.notifyDataSetChanged();
			}else{
				mailList = new ArrayList<Mail>();
				mailAdapter = new MailAdapter(mailList, getApplicationContext(),
						selectedIds, selectedMails);
				mailListView.setAdapter(mailAdapter);
			}
		}
		
		// The paging, session and type keys go into the caller's map, so extraParams keeps them
		// for later calls; type is "true" or "false" from isSysMail.
		requestDataMap.put("pagenum", String.valueOf(pageNum));
		// Captured now because pageNum may already have moved on when the response arrives; it
		// decides whether the response replaces the rows or appends to them.
		final int requestPage = pageNum;
		requestDataMap.put("pagesize", String.valueOf(pageSize));
		requestDataMap.put("skey", SessionUtil.getSkey(InBoxActivity.this));
		requestDataMap.put("type", String.valueOf(isSysMail));
		//如果从垃圾箱进入
		if(fromSource.equals("dustbin")){
			// Dustbin mode is sent only as an added key; outside the dustbin the key is absent
			// rather than false.
			requestDataMap.put("dustbin", String.valueOf(true));
		}

		
		final RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		requestVo.requestUrl = "/public/android/messages/getsysorinnerinbox?";
		requestVo.requestDataMap = requestDataMap;
		
		RequestTask.create(InBoxActivity.this, new CommonTaskCallBack(requestVo){
			@Override
			public void taskFinish(RootModel resultModel) {
				MailList unusedList = new ListParser().parseMailList(resultModel);
				// Page one clears again here, dropping any rows that arrived between the request
				// and this response; later pages append.
				if(requestPage == 1){
					mailList.clear();
				}
				mailList.addAll(unusedList.getData());
				
				// This runs when pageNum is 1 at response time and the page had rows. Dates of
				// read rows (status 2) are gathered, the stored lastDate is added, and
				// findLatestDate keeps the newest. With no read row, lastDate stays as it was but
				// is still written back.
				if(pageNum == 1 && unusedList.getData().size() > 0){
					//记录已读邮件中最近的日期
					List<String> title = new ArrayList<String>();
					for(Mail mail : mailList){						
						if(mail.getStatus().intValue() == 2){
							title.add(mail.getDate());
						}
					}
					
					if(title.size()>0)
					{
						title.add(lastDate);
						lastDate=InBoxActivity.this.findLatestDate(title);
					}		
					// Internal mail and system messages use separate keys in login_info, so each
					// list tracks its own latest read date.
					if(isSysMail){
						loginPrefs.edit().putString("sysMaillastdate", lastDate).commit();
					}
					else{						
						loginPrefs.edit().putString("maillastdate", lastDate).commit();
					}
				}
				// The batch flag is applied again because a first-page load may have created a new
				// adapter without it.
				mailAdapter.setEditMode(editMode);
				mailAdapter.notifyDataSetChanged();
			}
			@Override
			public void error() {
				 Log.i("error", "任务失败:"+requestVo.requestUrl);
			}
		}).start();
	}
	
	/**
	 * 删除提示
	 */
	private void confirmDelete(final int idx){
	    
	    // The dialog cannot be dismissed with back or an outside touch; only the confirm button
	    // calls deleteMail, and cancel does nothing.
	    DialogBuilder dialog = new DialogBuilder(this);
	    dialog.setCancelable(false);
	    dialog.setTitle("提示");
	    dialog.setMessage("您确定要删除文件吗?");
	    dialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	             deleteMail(idx);
	            }
	    });
	    dialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        }
	    });
	    dialog.create().show();
	    
	}
	
	/**
	 * Unticks every Mail in the given list; each caller clears the selection lists separately.
	 */
	private void clearChecked(List<Mail> arraylist){
		for(Mail mail : arraylist){
			mail.setChecked(false);
		}
	}
	
	//批量删除选中条目,在垃圾箱中为彻底删除
	final void deleteSelected(){
		// Sends the whole batch selection; skey and the optional dustbin flag go in as one-element
		// lists because deleteParams maps each name to a list.
		ArrayList<String> skey = new ArrayList<String>();
		skey.add(SessionUtil.getSkey(InBoxActivity.this));
		deleteParams.put("skey", skey);
		deleteParams.put("ids", selectedIds);
		
		if(fromSource.equals("dustbin")){
			ArrayList<String> dustbin = new ArrayList<String>();
			dustbin.add(String.valueOf(true));
			deleteParams.put("dustbin", dustbin);
		}
		
		final String requestUrl = SessionUtil.getServerUrl(InBoxActivity.this)+"/public/android/messages/delete?";		
		
		RequestTask.create(InBoxActivity.this, new SimpleTaskCallBack(requestUrl){
			@Override
			public void taskFinish(RootModel rootModel) {
                // Removal uses the Mail objects collected during selection, which is then cleared.
                mailList.removeAll(selectedMails);
                selectedIds.clear();
                selectedMails.clear();
                mailAdapter.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(), R.string.remove_ok, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void error(){
				// On failure the selection is kept, so the delete can be retried from the menu.
				Log.i("error", "任务失败:"+requestUrl);
			}
		}).start();
	}
	
	/**
	 * 恢复提示
	 */
	final void confirmRestore(final int idx){
	    
	    // Same non-cancelable dialog as confirmDelete, but confirm calls restoreMail.
	    DialogBuilder dialog = new DialogBuilder(this);
	    dialog.setCancelable(false);
	    dialog.setTitle("提示");
	    dialog.setMessage("您确定要恢复文件吗？");
	    dialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	             restoreMail(idx);
	            }
	    });
	    dialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        }
	    });
	    
	    dialog.create().show();
	        
	}
	
	/**
	 * 元素绑定初始化监听
	 */
	private void bindListeners(){
		// The activity itself is the text watcher; afterTextChanged switches the commit button
		// between search and cancel.
		searchInput.addTextChangedListener(InBoxActivity.this);
		mailListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				//垃圾箱中长按恢复,其他情况长按删除
				if(fromSource.equals("dustbin")){
					confirmRestore(position);
				}else{
					confirmDelete(position);
				}
				//返回true,避免触发条目点击监听
				return true;
			}
		});
		//监听滑动
		mailListView.setOnScrollListener(new AbsListView.OnScrollListener(){
			//上一次加载下一页时最后一个可见条目的位置
			private int lastVisibleIdx;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			 
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: rows 5 to 9 visible out of 10 give lastIdx 10, which equals
				// totalItemCount, so the bottom has been reached.
				int lastIdx = firstVisibleItem+visibleItemCount;
				
				//条目数不是pagesize的整数倍,说明已是最后一页
				if(mailList == null || mailList.size()%pageSize != 0 || visibleItemCount == 0){
					// An empty list passes the remainder test (0 % 10 is 0) but is stopped by
					// visibleItemCount being 0; 23 rows leave a remainder of 3 and end paging.
					return;
				}
				//滚动到底部时加载下一页
				if(lastIdx == totalItemCount && (lastVisibleIdx != lastIdx || pageNum == 1)){
					// Remembering lastIdx stops repeated scroll events at the same bottom position
					// from asking for the same page twice. On page 1 the check is skipped, so a
					// refreshed list can page again even when lastIdx matches an older value.
					lastVisibleIdx = lastIdx;
					// pageNum is raised before the load, so page 2 is requested once the first 10
					// rows are seen.
					pageNum++;
					loadMailList(extraParams);
				}
			}
		});
		mailListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In batch mode a tap only toggles the row in both selection lists. Otherwise an
				// unread row is marked read and its detail is opened.
				final Mail mail = mailList.get(position);
				
				//编辑模式下只切换选中状态
				if(editMode){
					boolean isChecked = mail.isChecked();
					if(isChecked){
						mail.setChecked(false);
						selectedIds.remove(mail.getId());
						selectedMails.remove(mail);
					}else{
						mail.setChecked(true);
						selectedIds.add(mail.getId());
						selectedMails.add(mail);
					}
					mailAdapter.notifyDataSetChanged();
					return;
				}
				
				//未读时标记为已读
				if(mail.getStatus() != null && mail.getStatus().intValue() != 2){
					// Marking read and loading the detail are two separate requests; neither waits
					// for the other.
					markAsRead(mail);
				}
				loadMailDetail(position);
			}
		});
		leftButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// In batch mode this button only leaves batch mode and drops the selection.
				// Otherwise it opens the mail or system-message screen and finishes this one.
				if(editMode){
					editMode = false;
					clearChecked(mailList);
					selectedIds.clear();
					selectedMails.clear();
					mailAdapter.setEditMode(editMode);
					mailAdapter.notifyDataSetChanged();
					//退出编辑模式,不返回上级界面
					return;
				}
				if(isSysMail){
					InBoxActivity.this.startActivity(new Intent(InBoxActivity.this, MailSysActivity.class));
					InBoxActivity.this.finish();
				}else{
					InBoxActivity.this.startActivity(new Intent(InBoxActivity.this, MailActivity.class));
					InBoxActivity.this.finish();
				}
			}
		});
		//更新过滤项
		filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				//先还原初始值
				clearChecked(mailList);
				// The rows are emptied before the reload so old results do not stay on screen
				// while the filtered page loads.
				mailList.clear();
				
				//搜索项设置
				String searchText = searchInput.getText().toString();
				if(searchText != null){
					ArrayList<String> fieldName = new ArrayList<String>();
					ArrayList<String> fieldData = new ArrayList<String>();
					// Each choice starts from an empty filter map, which drops the earlier paging
					// keys too; loadMailList adds them again.
					extraParams.clear();
					// Position 3 ignores the typed text and filters on type=false; position 2 also
					// leaves batch mode first.
					switch(position){
					//标题
					case 0 :
						fieldName.add("title");
						fieldData.add(searchText);
						break;
					//内容
					case 1 :
						fieldName.add("contents");
						fieldData.add(searchText);
						break;
					//发送者
					case 2 :
						if(editMode){
							editMode = false;
							clearChecked(mailList);
							selectedIds.clear();
							selectedMails.clear();
							mailAdapter.setEditMode(editMode);
							mailAdapter.notifyDataSetChanged();
						}
						fieldName.add("sendusername");
						fieldData.add(searchText);
						break;
					//系统消息
					case 3 :
						fieldName.add("type");
						fieldData.add(false+"");
						break;
					}
					
					// Each list holds one value, so the joined strings have no comma. For example,
					// position 0 with text abc gives fieldName title and fieldValue abc.
					extraParams.put("fieldName", TextUtils.join(",", fieldName));
					extraParams.put("fieldValue", TextUtils.join(",", fieldData));
				}
				
				pageNum = 1;
				loadMailList(extraParams);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		commitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//搜索内容为空时为取消，刷新列表
				if(commitButton.getText().toString().equals(getResources().getString(R.string.cancel))){
					pageNum = 1;
					extraParams.clear();
					loadMailList(extraParams);
					return;
				}
				mailList.clear();
				// Positions 0 to 3 map to the same fields as in the spinner listener above.
				Integer selected = filterSpinner.getSelectedItemPosition();
				selectedIds.clear();
				selectedMails.clear();
				String searchText = searchInput.getText().toString();
				pageNum = 1;
				if(searchText != null && selected != null){
					ArrayList<String> fieldName = new ArrayList<String>();
					ArrayList<String> fieldData = new ArrayList<String>();
					extraParams.clear();
					
					switch(selected){
					//标题
					case 0 :
						fieldName.add("title");
						fieldData.add(searchText);
						break;
					//内容
					case 1 :
						fieldName.add("contents");
						fieldData.add(searchText);
						break;
					//发送者
					case 2 :
						if(editMode){
							editMode = false;
							clearChecked(mailList);
							selectedIds.clear();
							selectedMails.clear();
							mailAdapter.setEditMode(editMode);
							mailAdapter.notifyDataSetChanged();
						}
						fieldName.add("sendusername");
						fieldData.add(searchText);
						break;
					//系统消息
					case 3 :
						fieldName.add("type");
						fieldData.add(false+"");
						break;
					}
					extraParams.put("fieldName", TextUtils.join(",", fieldName));
					extraParams.put("fieldValue", TextUtils.join(",", fieldData));
					loadMailList(extraParams);
				}else{
					loadMailList(new HashMap<String, String>());
				}
			}
		});
	}

	/**
	 * 删除单个条目
	 */
	final void deleteMail(int idx){
	    // The row joins the shared selection and is deleted with the same request shape as
	    // deleteSelected; in batch mode any rows already selected are sent with it.
	    final String id = mailList.get(idx).getId();
	    final Mail target = mailList.get(idx);
        selectedIds.add(id);   
	   
		Mail mail = mailList.get(idx);
		selectedMails.add(mail);
		
		ArrayList<String> skey = new ArrayList<String>();
		skey.add(SessionUtil.getSkey(InBoxActivity.this));
		deleteParams.put("skey", skey);
		deleteParams.put("ids", selectedIds);
		
		if(fromSource.equals("dustbin")){
			ArrayList<String> dustbin = new ArrayList<String>();
			dustbin.add(String.valueOf(true));
			deleteParams.put("dustbin", dustbin);
		}
		
		String requestUrl = SessionUtil.getServerUrl(InBoxActivity.this)+"/public/android/messages/delete?";		
		
		RequestTask.create(InBoxActivity.this, new SimpleTaskCallBack(requestUrl){
			@Override
			public void taskFinish(RootModel rootModel) {
				// The selection lists are cleared so the next action starts empty.
				mailList.removeAll(selectedMails);
				selectedIds.clear();
				selectedMails.clear();
                mailAdapter.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(), R.string.remove_ok, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void error() {
				// On failure only this row's id and Mail are taken out again, so any earlier
				// selection stays as it was.
				selectedIds.remove(id);
				selectedMails.remove(target);
				Toast.makeText(getApplicationContext(), R.string.err_msg_failure, Toast.LENGTH_SHORT).show();
			}
		}).start();
	}
	
	/**
	 * 从垃圾箱管理恢复条目
	 * @param idx
	 */
	final void restoreMail(int idx){
		// Restore uses the delete endpoint with restore=true; on success the row leaves this list.
		String id = mailList.get(idx).getId();
		
		selectedIds.add(id);
		Mail mail = mailList.get(idx);
		selectedMails.add(mail);
		
		ArrayList<String> skey = new ArrayList<String>();
		skey.add(SessionUtil.getSkey(InBoxActivity.this));
		deleteParams.put("skey", skey);
		deleteParams.put("ids", selectedIds);
		
		//恢复键
		ArrayList<String> restore = new ArrayList<String>();
		restore.add(String.valueOf(true));
		deleteParams.put("restore", restore);
		
		final String requestUrl = SessionUtil.getServerUrl(InBoxActivity.this)+"/public/android/messages/delete?";		
		
		RequestTask.create(InBoxActivity.this, new SimpleTaskCallBack(requestUrl){
			@Override
			public void taskFinish(RootModel rootModel) {
			    
			    mailList.removeAll(selectedMails);
			    selectedIds.clear();
			    selectedMails.clear();
	            mailAdapter.notifyDataSetChanged();
	            
			    Toast.makeText(getApplicationContext(), R.string.restore_ok, Toast.LENGTH_SHORT).show();				
			}
			@Override
			public void error() {
				 // On failure the row stays in both selection lists.
				 Log.i("RequestTask", "任务失败:"+requestUrl);
			}
		}).start();
	}

	@Override
	public View createView() {
		// Views, prefs and the adapter are set up before bindListeners, which needs every view.
		// fromSource is read after it, which works because the listeners read it only when they
		// fire.
		View view = getLayoutInflater().inflate(R.layout.activity_inbox, null);
		loginPrefs = getSharedPreferences("login_info", MODE_PRIVATE);
		filterSpinner = (Spinner) view.findViewById(R.id.spinner);
		searchInput = (EditText) view.findViewById(R.id.edit_input);
		commitButton = (Button) view.findViewById(R.id.btn_commit);
		topBar = (TopBar) view.findViewById(R.id.topbar_inbox);
		
		titleView = topBar.getTitle();
		leftButton = topBar.getLeftBtn();
		
		ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, searchFields);
		filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filterSpinner.setAdapter(filterAdapter);
		mailListView = (ListView) view.findViewById(R.id.lv_inbox_list);
		mailList = new ArrayList<Mail>();
		// The adapter gets the same selection lists the activity edits, so both see one selection.
		mailAdapter = new MailAdapter(mailList, this, selectedIds, selectedMails);
		mailAdapter.setEditMode(editMode);
		mailListView.setAdapter(mailAdapter);
		
		bindListeners();
		
		// The caller must pass a from extra: fromSource.equals is called on it here and in several
		// handlers, and a missing extra gives null and a NullPointerException.
		fromSource = getIntent().getStringExtra("from");
		isSysMail = getIntent().getBooleanExtra("isSys", false);
		if(fromSource.equals("dustbin")){
		    titleView.setText("垃圾箱");
		}
		// Without a stored value, a placeholder string in the same pattern is used.
		if(isSysMail)
			lastDate = loginPrefs.getString("sysMaillastdate", "0000-00-00 00:00");
		else
			lastDate = loginPrefs.getString("maillastdate", "0000-00-00 00:00");

		return view;
	}
	
	@Override
	 protected void onResume() {
		    // Each return to this screen reloads page one with the current filters, so the rows
		    // match the server again after coming back from the detail screen.
		    pageNum = 1;
		    loadMailList(extraParams);
            super.onResume();
        }
	
	 /**
	  * Walks the given strings and keeps in the lastDate field whichever one parses to the later
	  * time, then returns that field, so the field is both read and changed. An entry that fails
	  * to parse is skipped after its stack trace is printed, and if lastDate itself fails to
	  * parse, no entry can replace it. Example: if lastDate is later than one read mail's date but
	  * earlier than another's, only the second replaces it.
	  */
	 public String findLatestDate(List<String> title) 
	 { 
		 // The pattern must match the stored strings; HH is the 24-hour field of SimpleDateFormat.
		 DateFormat formatter= new SimpleDateFormat("yyyy-MM-dd HH:mm");
		 for(int i=0;i<title.size();i++)
     	 {
		 	try{
			 	Date date1=formatter.parse(lastDate);
			 	Date date2=formatter.parse(title.get(i));
			 	if(date1.getTime()<date2.getTime())
			 		lastDate=title.get(i);
		 	}
		 	catch(Exception e)
		 	{
		 		e.printStackTrace();
		 	}
     		
     	 }
		 return lastDate;
	 } 
	 
	//textWatcher
	@Override
	public void afterTextChanged(Editable s) {
		// Whitespace-only input counts as blank and turns the button into cancel.
		String searchText = searchInput.getText().toString();
		if(searchText != null && !searchText.trim().equals("")){
			commitButton.setText(getResources().getString(R.string.search));
		}else{
			commitButton.setText(getResources().getString(R.string.cancel));
		}
	}
	 
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 // Item ids 0, 1 and 2 are the cases in onOptionsItemSelected: batch toggle, select all
		 // and delete.
		 menu.add(0, 0, 0, "批量处理");
		 menu.add(0, 1, 0, "全选");
		 menu.add(0, 2, 0, "删除");
		 return super.onCreateOptionsMenu(menu);
	 }
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Back always leaves for the mail or system-message screen and drops batch mode first if
		 // it is on, while the top-left button in batch mode only leaves batch mode.
		 if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			 if(editMode){
					editMode = false;
					clearChecked(mailList);
					selectedIds.clear();
					selectedMails.clear();
					mailAdapter.setEditMode(editMode);
					mailAdapter.notifyDataSetChanged();
				}
			 if(isSysMail){
				 	startActivity(new Intent(this, MailSysActivity.class));
				 	finish();
			 }else{
					startActivity(new Intent(this, MailActivity.class));
					finish();
			 }
			 return true;
		 }
		 return super.onKeyDown(keyCode, event);
	 }
	 
	 @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			//每次点击都会改变editMode状态
			case 0:
				if(editMode){
					editMode = false;
					clearChecked(mailList);
					selectedIds.clear();
					selectedMails.clear();
				}else{
					editMode = true;
				}
				mailAdapter.setEditMode(editMode);
				mailAdapter.notifyDataSetChanged();
				break;
				
			case 1:
				// Select all ticks only the check boxes of rows currently laid out as ListView
				// children, each read as a LinearLayout holding cb_mail_checkBox; this code
				// changes neither off-screen rows nor the selection lists.
				if(editMode){
					for(int i=0; i<mailListView.getChildCount(); i++){
						CheckBox checkBox = (CheckBox)((LinearLayout)mailListView.getChildAt(i)).findViewById(R.id.cb_mail_checkBox);
						checkBox.setChecked(true);
					}
				}
				break;
			case 2:
				Log.i("idlist", selectedIds.toString());
				// Delete runs only on a non-empty selection; otherwise a toast asks the user to
				// choose rows.
				if(selectedIds.size() > 0){
					deleteSelected();
				}else{
					Toast.makeText(getApplicationContext(), "请选择删除项", Toast.LENGTH_SHORT).show();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	 }
}
