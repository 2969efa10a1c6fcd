/*
 * Shows the user's notes as a paged list fetched from the server, with a search box, an add button
 * and delete on long press. createView builds the shared notes list and its adapter, requests page
 * 1 and then binds the listeners. loadNotes is the path for every list request started here: it
 * clears the list when fetching page 1 and starts a RequestTask with NotesLoadCallback. The search
 * button rebuilds queryParams either as a plain page-1 query or as a search for the typed text.
 * Deletion runs from showDeleteDialog through a confirm listener to deleteNote.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.NoteAdapter;
import com.alvavel.oaclient.bean.Note;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.ui.widget.DialogBuilder;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotesActivity extends BaseActivity {

	/**
	 * Page currently requested; the search button resets it to 1 whenever it starts a new query.
	 */
	int pageNum = 1;
	private static int pageSize = 10;
	ListView notesListView;
	NoteAdapter noteAdapter;
	private Button commitButton;
	private ImageButton leftButton;
	private ImageButton rightButton;
	private TopBar topBar;
	/**
	 * Backing list shared with noteAdapter; loadNotes clears it in place on page 1 so the adapter
	 * stays bound to the same list.
	 */
	List<Note> notes;
	Map<String, Object> extraParams;
	private EditText searchInput;
	int unusedIndex;
	Map<String,String> pendingParams = new HashMap<String, String>();
	/**
	 * Parameters of the latest query started in this class; both createView and the search button
	 * replace it with the map they are about to send.
	 */
	HashMap<String, String> queryParams = new HashMap<String, String>();

	
	@Override
	public View createView() {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.activity_notes, null);
		this.notesListView = (ListView) view.findViewById(R.id.notes_mylist);
		this.topBar = (TopBar) view.findViewById(R.id.topbar_notes);
		this.leftButton = this.topBar.getLeftBtn();
		this.rightButton = this.topBar.getRightBtn();
		
		this.searchInput = (EditText) view.findViewById(R.id.edit_input);
		this.commitButton = (Button) view.findViewById(R.id.btn_commit);
		this.commitButton.setOnClickListener(this);

		this.notes = new ArrayList<Note>();
		this.noteAdapter = new NoteAdapter(this.notes, this);
		this.notesListView.setAdapter(this.noteAdapter);
		
		// First request: page from pageNum (1 on creation), page size 10 and the session key.
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("pagenum", String.valueOf(pageNum));
		param.put("pagesize", String.valueOf(pageSize));
		param.put("skey", SessionUtil.getSkey(this));
		// On first creation queryParams is still the empty field map, so the else branch simply
		// adopts param.
		if (this.queryParams != null && this.queryParams.size() > 0) {
			// 清空之前的筛选记录
			this.queryParams.clear();
			this.queryParams = param;
		} else {
			this.queryParams = param;
		}
		loadNotes(param,pageNum);
		this.bindListeners();
		return view;
	}

	/**
	 * num is the page to fetch and overwrites the pagenum entry of param, so the caller's map is
	 * changed before it is sent.
	 */
	public void loadNotes(HashMap<String, String> param,final int num) {

		// 加载第一页时先清空列表
		if(num == 1){
			// A non-empty list is cleared in place; an empty or missing one is replaced together
			// with a new adapter bound to the list view.
			if (this.notes != null && this.notes.size() > 0) {
	
				notes.clear();
	
			} else {
	
				this.notes = new ArrayList<Note>();
				this.noteAdapter = new NoteAdapter(this.notes, this);
				this.notesListView.setAdapter(this.noteAdapter);
			}
		}

		RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		requestVo.requestUrl = "/public/android/mywork/getlist?";
		param.put("pagenum", ""+num);
		requestVo.requestDataMap = param;
		// The method returns once the task is started; handling of the reply, with the params and
		// page number, is left to NotesLoadCallback.
		RequestTask.create(this, new NotesLoadCallback(this, requestVo,
				param, num)).start();
	}

	public void bindListeners() {
		this.searchInput.addTextChangedListener(this);
		this.leftButton.setOnClickListener(this);
		this.rightButton.setOnClickListener(this);

		this.notesListView
				.setOnItemLongClickListener(new NoteLongClickListener(this));
		this.notesListView
				.setOnItemClickListener(new NoteItemClickListener(this));
		
		this.rightButton.setOnClickListener(this);
		this.notesListView.setOnScrollListener(new NoteScrollListener(this));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// after is the length of text about to be inserted: typing one character gives 1 and shows
		// the search label, a backspace gives 0 and shows the cancel label.
		if (after == 0) {
			this.commitButton.setText(getResources().getString(
					R.string.cancel));
		} else {
			this.commitButton.setText(getResources().getString(
					R.string.search));
		}
	}

	@Override
	public void onClick(View v) {

		// The base class handles the click first; the branches below only add this screen's
		// buttons.
		super.onClick(v);
		if (v == this.leftButton) {

			// The left top-bar button reopens MainActivity and closes this screen.
			startActivity(new Intent(this,MainActivity.class));
			finish();
		} else if (v == this.commitButton) {

			String what = this.searchInput.getText().toString();
			// Text that trims to nothing, such as three spaces, runs an unfiltered page-1 query
			// instead of a search.
			if ("".equals(what) || what.trim().length() == 0) {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("pagenum", "1");
				param.put("pagesize", String.valueOf(pageSize));
				param.put("skey", SessionUtil.getSkey(this));
				if (this.queryParams != null && this.queryParams.size() > 0) {
					// 清空之前的筛选记录
					this.queryParams.clear();
					this.queryParams = param;
				} else {
					this.queryParams = param;
				}
				this.pageNum = 1;
				loadNotes(param,this.pageNum);

			} else {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("pagenum", "1");
				param.put("pagesize", String.valueOf(pageSize));
				param.put("skey", SessionUtil.getSkey(this));
				// A search sends op=search and the raw typed text as what, again starting at page
				// 1.
				param.put("op", "search");
				param.put("what",what);

				if (this.queryParams != null && this.queryParams.size() > 0) {
					// 清空之前的筛选记录
					this.queryParams.clear();
					this.queryParams = param;
				} else {
					this.queryParams = param;
				}
				this.pageNum = 1;
				loadNotes(param,this.pageNum);
			}

		}else if(v == this.rightButton){
			// The right top-bar button opens the editor with from=add, so it shows a blank note.
			Intent intent2 = new Intent(this, NotesEditActivty.class);
			intent2.putExtra("from","add");
			startActivity(intent2);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Adds a single item with group 0, id 1 and order 1, labelled for adding a note.
		menu.add(0, 1, 1, "增加");
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on key-down reopens MainActivity and finishes, then still passes the event to the
		// base class.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			
			startActivity(new Intent(this,MainActivity.class));
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The item is not checked, so any menu selection opens the editor in add mode.
		Intent intent = new Intent(this, NotesEditActivty.class);
		intent.putExtra("from","add");
		startActivity(intent);
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * The dialog cannot be dismissed by back or outside taps, so only its two buttons close it;
	 * index is the list position handed to the confirm listener.
	 */
	final void showDeleteDialog(final int index) {
		DialogBuilder builder = new DialogBuilder(this);
		builder.setCancelable(false);
		builder.setTitle("提示");
		builder.setMessage("您确定要删除该记事吗?");
		builder.setPositiveButton("确定", new DeleteConfirmListener(this,index));
		builder.setNegativeButton("取消", new DeleteCancelListener(this));
		builder.create().show();
	}

	// 访问私有方法 deleteNote
	static void access$900(NotesActivity activity, String id, int index) {
		activity.deleteNote(id, index);
	}
	
	/**
	 * The server request carries only the note id and session key; the list index travels with the
	 * callback so the reply can be matched to its row.
	 */
	private void deleteNote(final String id,final int index) {

		RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		requestVo.requestUrl = "/public/android/mywork/delete?";
		HashMap<String,String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("skey", SessionUtil.getSkey(this));
		requestVo.requestDataMap = map;

		RequestTask.create(this, new NoteDeleteCallback(this, requestVo,index,id)).start();

	}
}
