/*
 * Lets the user write a new note or change an existing one and send it to the server. initViews
 * reads the launching Intent: from selects add or edit mode, content prefills the editor in edit
 * mode, id names the note to change, and isMain decides where back returns. On submit, onClick
 * rejects blank text and otherwise builds content and session key, adding the id only in edit
 * mode, then submitRequest starts a RequestTask with NoteSubmitCallback.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.HashMap;
import java.util.Map;

public class NotesEditActivty extends BaseActivity {

	private Button submitButton;
	EditText contentEdit;
	private TopBar topBar;
	private ImageButton leftButton;
	String from;
	private String content;
	private String noteId;
	Map<String, String> extraParams;
	/**
	 * True when the editor was opened with isMain=true; back then returns to MainActivity instead
	 * of the notes list.
	 */
	boolean fromMain;
	SeekBar seekBar;
	private TextView titleView;
	
	private void initViews(View view) {
		this.topBar = (TopBar) view
				.findViewById(R.id.topbar_editNotes);
		this.leftButton = this.topBar.getLeftBtn();
		this.contentEdit = (EditText) view
				.findViewById(R.id.notes_edit_et);
		this.submitButton = (Button) view
				.findViewById(R.id.notes_edit_btn);
		this.seekBar = (SeekBar) view.findViewById(R.id.note_seekbar);
		this.titleView = this.topBar.getTitle();
		
		Intent intent = getIntent();
		fromMain = intent.getBooleanExtra("isMain", false);
		from = intent.getStringExtra("from");
		content = intent.getStringExtra("content");
		noteId = intent.getStringExtra("id");
		
		// Only from values add and edit change the title; any other value leaves the layout's
		// title and an empty editor.
		if (this.from != null && "add".equals(this.from)) {
			this.titleView.setText("日报");
				
		} else if (this.from != null && "edit".equals(this.from)) {
			this.titleView.setText("修改");
			// Edit mode prefills the editor with the note text passed in the content extra.
			this.contentEdit.setText(content + "");
		}

	}

	@Override
	public View createView() {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.activity_editnotes, null);
		// Views and Intent extras must be read before bindListeners, which uses leftButton,
		// submitButton and seekBar.
		this.initViews(view);
		this.bindListeners();
		return view;
	}

	public void submitRequest(String url, HashMap<String, String> map) {

		RequestVo requestVo1 = new RequestVo();
		requestVo1.context = this;
		requestVo1.requestUrl = url;
		requestVo1.requestDataMap = map;
		// The url and map are passed to the callback as well as in the request.
		RequestTask.create(this, new NoteSubmitCallback(this, requestVo1,
				url, map)).start();

	}

	public void bindListeners() {
		this.leftButton.setOnClickListener(new EditBackClickListener(this));
		this.submitButton.setOnClickListener(this);
		this.seekBar.setOnSeekBarChangeListener(new EditSeekBarListener(this));
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		if (view == this.submitButton) {

			String content = this.contentEdit.getText().toString();
			// Whitespace-only input such as two spaces trims to length 0 and only shows the
			// empty-content toast; nothing is sent.
			if ((content == null) || "".equals(content)
					|| content.trim().length() <= 0) {

				Toast.makeText(NotesEditActivty.this, "内容不能为空",
						Toast.LENGTH_SHORT).show();

			} else {

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("content", this.contentEdit.getText().toString());
					map.put("skey", SessionUtil.getSkey(this));

				// Edit mode adds the note id and posts to the edit endpoint; add mode posts
				// without an id; any other from value sends nothing.
				if (this.from != null && "edit".equals(this.from)) {

					map.put("id", noteId);
					this.submitRequest("/public/android/mywork/edit?", map);

				} else if (this.from != null && "add".equals(this.from)) {
					this.submitRequest("/public/android/mywork/add?", map);
				}

			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Any back key event, down or up, opens the screen chosen by fromMain and finishes this
		// one before the base class sees the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (fromMain) {
				startActivity(new Intent(this, MainActivity.class));
				finish();
			}else{
				startActivity(new Intent(this, NotesActivity.class));
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
