/*
 * Edits either the user's profile details or the password, chosen by the boolean extra flag, in
 * one layout whose other section is hidden. createView inflates and binds the views, then starts a
 * POST for the current profile that ProfileLoadCallback handles. Each watched field is checked
 * when it loses focus: the check sets that field's validity flag and, on failure, shows an error
 * on the field. Save re-runs the three password checks when that section is shown, and submits
 * through RequestTask with SubmitCallback only if every flag is true. collectFormData builds the
 * server field map from the trimmed inputs, profileInfo and the session key.
 */
package com.alvavel.oaclient.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.bean.ProfileInfo;
import com.alvavel.oaclient.net.HttpClient;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives focus changes from the watched fields; clicks arrive through BaseActivity's onClick,
 * which this class overrides.
 */
public class ModifyPasswordActivity extends BaseActivity implements
		OnFocusChangeListener {

	private TopBar topBar;
	private TextView titleView;
	private ImageButton leftButton;
	private EditText newPassword;
	private EditText confirmPassword;
	private Button saveButton;
	private EditText qqView;
	private EditText idCardView;
	private EditText mobileView;
	private EditText phoneView;
	private EditText emailView;
	private EditText realNameView;
	private TextView nickView;
	EditText oldPassword;
	String placeholder = "";
	/**
	 * One shared span that colors each whole error message black.
	 */
	private ForegroundColorSpan errorSpan = new ForegroundColorSpan(Color.BLACK);
	/**
	 * Flags start true and only onFocusChange changes them; Save submits only when all seven are
	 * true, so a field that was never checked keeps passing.
	 */
	private boolean emailValid = true;
	private boolean mobileValid = true;
	private boolean qqValid = true;
	private boolean idCardValid = true;
	private boolean oldPasswordValid = true;
	private boolean newPasswordValid = true;
	private boolean confirmPasswordValid = true;
	/**
	 * Null until set; onFocusChange treats null as having no stored password to compare, while
	 * collectFormData calls its getters, so it must be set before that runs.
	 */
	ProfileInfo profileInfo;
	private LinearLayout detailLayout;
	private LinearLayout passwordLayout;

	/**
	 * Called from createView on the freshly inflated view, before that view becomes the content;
	 * the nick field is disabled, so it is for display only.
	 */
	private void bindViews(View view) {
		detailLayout = (LinearLayout) view.findViewById(R.id.edit_detail_info);
		passwordLayout = (LinearLayout) view.findViewById(R.id.edit_pwd_info);
		this.topBar = (TopBar) view.findViewById(R.id.topbar_editProfile);
		this.leftButton = this.topBar.getLeftBtn();
		this.titleView = this.topBar.getTitle();
		oldPassword = (EditText) view.findViewById(R.id.oldpwd);
		newPassword = (EditText) view.findViewById(R.id.newpwd);
		confirmPassword = (EditText) view.findViewById(R.id.new2pwd);
		this.nickView = (TextView) view.findViewById(R.id.nick);
		this.nickView.setEnabled(false);
		this.realNameView = (EditText) view.findViewById(R.id.realName);
		this.emailView = (EditText) view.findViewById(R.id.email);
		this.phoneView = (EditText) view.findViewById(R.id.phone);
		this.mobileView = (EditText) view.findViewById(R.id.mobile);
		this.qqView = (EditText) view.findViewById(R.id.qq);
		this.idCardView = (EditText) view.findViewById(R.id.idcard);
		this.saveButton = (Button) view.findViewById(R.id.btn_edit);
		this.saveButton.setOnClickListener(this);
		this.leftButton.setOnClickListener(this);
		this.oldPassword.setOnFocusChangeListener(this);
		this.newPassword.setOnFocusChangeListener(this);
		this.confirmPassword.setOnFocusChangeListener(this);
		this.emailView.setOnFocusChangeListener(this);
		this.phoneView.setOnFocusChangeListener(this);
		this.mobileView.setOnFocusChangeListener(this);
		this.idCardView.setOnFocusChangeListener(this);
	}

	/**
	 * Overwrites the profile's nick with the username saved in login_info, then shows each value,
	 * with null shown as empty text.
	 */
	private void fillProfile(ProfileInfo p) {
		SharedPreferences sp = this.getSharedPreferences("login_info",
				Context.MODE_PRIVATE);
		String username = sp.getString("username", "");
		p.setNick(username);
		nickView.setText(nullToEmpty(p.getNick()));
		realNameView.setText(nullToEmpty(p.getRealName()));
		emailView.setText(nullToEmpty(p.getEmail()));
		phoneView.setText(nullToEmpty(p.getPhone()));
		mobileView.setText(nullToEmpty(p.getMobile()));
		qqView.setText(nullToEmpty(p.getQQ()));
		idCardView.setText(nullToEmpty(p.getIDCard()));

	}

	private boolean isEmailValid(String email) {
		Pattern p = Pattern
				.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
		Matcher m = p.matcher(email);
		return m.matches();
	}

	/**
	 * Keys are the server's field names and every input is trimmed; profileInfo must be non-null
	 * here.
	 */
	final HashMap<String, String> collectFormData() {
		HashMap<String, String> formData = new HashMap<String, String>();
		formData.put("RealName", this.realNameView.getText().toString().trim());
		formData.put("Email", this.emailView.getText().toString().trim());
		formData.put("phone", this.phoneView.getText().toString().trim());
		formData.put("mobile", this.mobileView.getText().toString().trim());
		formData.put("QQ", this.qqView.getText().toString().trim());
		formData.put("IDcard", this.idCardView.getText().toString().trim());
		formData.put("oldPwd",
				this.oldPassword.getText().toString().trim());
		formData.put("Password",
				this.newPassword.getText().toString().trim());
		formData.put("Password2",
				this.confirmPassword.getText().toString().trim());
		formData.put("name", profileInfo.getNick());
		formData.put("isValid", profileInfo.getIsValid());
		formData.put("skey", SessionUtil.getSkey(this));
		return formData;
	}

	/**
	 * Accepts exactly 11 digits that start with 13x, with 15 and any digit but 4, or with 180 or
	 * 185 to 189. Example: 15812345678 passes, while 15412345678 and 18112345678 fail.
	 */
	private boolean isMobileValid(String mobile) {
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
		Matcher m = p.matcher(mobile);
		return m.matches();
	}

	final void submit() {
		// Runs the request task with SubmitCallback bound to this activity.
		RequestTask rt = RequestTask.create(this, new SubmitCallback(this));
		rt.start();
	}

	private boolean isIdCardValid(String idCard) {
		// Accepts 15 digits, 18 digits, or 17 digits ending in x or X; any other length or
		// character fails.
		return idCard.matches("[0-9]{17}[xX]") || idCard.matches("[0-9]{15}")
				|| idCard.matches("[0-9]{18}");
	}

	private boolean isPasswordValid(String password) {
		// One or more ASCII letters or digits and nothing else; empty text fails.
		Pattern p = Pattern.compile("^[A-Za-z0-9]+$");
		Matcher m = p.matcher(password);
		return m.matches();
	}

	@Override
	public View createView() {
		View view = this.getLayoutInflater().inflate(
				R.layout.activity_edit_profile_info, null);
		this.bindViews(view);
		// A true flag shows the detail section; a false or missing flag shows the password
		// section.
		boolean flag = getIntent().getBooleanExtra("flag", false);
		if (flag) {
			titleView.setText("个人信息");
			detailLayout.setVisibility(View.VISIBLE);
			passwordLayout.setVisibility((View.GONE));
		} else {
			titleView.setText("密码修改");
			passwordLayout.setVisibility((View.VISIBLE));
			detailLayout.setVisibility(View.GONE);
		}

		// The request starts on every createView; until profileInfo is set, the old-password check
		// cannot pass.
		this.loadProfile();
		return view;
	}

	public String nullToEmpty(String str) {
		return str == null ? "" : str;
	}

	public void loadProfile() {
		// POSTs the session key to the myinfo getlist endpoint; ProfileLoadCallback for this
		// activity handles the reply.
		String url = SessionUtil.getServerUrl(this)
				+ "/public/android/myinfo/getlist";
		RequestParams params = new RequestParams();
		params.put("skey", SessionUtil.getSkey(this));
		HttpClient.post(url, params, new ProfileLoadCallback(this));
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == this.saveButton) {
			// Moving focus to the button makes the field being edited, if any, lose focus and run
			// its check.
			this.saveButton.requestFocus();
			// Password checks are forced only while that section is shown; in the detail view the
			// password flags keep their values, true unless set before.
			if (passwordLayout.getVisibility() == View.VISIBLE) {
				onFocusChange(this.oldPassword, false);
				onFocusChange(this.newPassword, false);
				onFocusChange(this.confirmPassword, false);
			}
			// Flags for hidden or untouched fields are still true, so they do not block the
			// submit.
			if (this.emailValid && this.idCardValid && this.confirmPasswordValid
					&& this.mobileValid && this.newPasswordValid && this.oldPasswordValid && this.qqValid) {
				submit();
			} else {
				Toast.makeText(ModifyPasswordActivity.this, "信息填写有误",
						Toast.LENGTH_SHORT).show();
			}
		} else if (v == this.leftButton) {
			Intent i = new Intent(ModifyPasswordActivity.this,
					PersonSettingActivity.class);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Each field is checked only when it loses focus, except mobile, which also shows a warning
	 * when it gains focus; a check sets the field's flag and, on failure, sets the black error
	 * text.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == this.oldPassword) {
			if (!hasFocus) {
				String txt = this.oldPassword.getText().toString().trim();
				// txt1 is null when no profile is loaded; a null stored password becomes empty
				// text.
				String txt1 = profileInfo == null ? null : nullToEmpty(profileInfo.getPassword()).trim();
				// Empty input fails, and a loaded password that differs fails; otherwise the field
				// passes only if a profile is loaded. Example: stored abc123 and typed abc123
				// passes, but with no profile it stays invalid and shows no message.
				if (txt == null || "".equals(txt)) {
					oldPasswordValid = false;
					String error = "请输入原密码";
					SpannableStringBuilder ssb = new SpannableStringBuilder(error);
					ssb.setSpan(this.errorSpan, 0, error.length(), 0);
					this.oldPassword.setError(ssb);

				} else if (txt1 != null && !txt1.equals(txt)) {
					oldPasswordValid = false;
					String error = "密码与原密码不符";
					SpannableStringBuilder ssb = new SpannableStringBuilder(error);
					ssb.setSpan(this.errorSpan, 0, error.length(), 0);
					this.oldPassword.setError(ssb);
				} else
					oldPasswordValid = txt1 != null;
			}

		} else if (v == this.newPassword) {
			if (!hasFocus) {
				String txt = this.newPassword.getText().toString().trim();
				String txt1 = profileInfo == null ? null : nullToEmpty(profileInfo.getPassword()).trim();
				// Equality with the stored password is tested first, so empty input against an
				// empty stored password gets the same-password message, not the empty one.
				if (txt != null && txt.equals(txt1)) {
					newPasswordValid = false;
					String error = "新密码不能与原密码一样";
					SpannableStringBuilder ssb = new SpannableStringBuilder(error);
					ssb.setSpan(this.errorSpan, 0, error.length(), 0);
					this.newPassword.setError(ssb);
				} else if (txt == null || "".equals(txt)) {
					newPasswordValid = false;
					String error = "请输入新密码";
					SpannableStringBuilder ssb = new SpannableStringBuilder(error);
					ssb.setSpan(this.errorSpan, 0, error.length(), 0);
					this.newPassword.setError(ssb);

				} else if (!isPasswordValid(txt)) {
					newPasswordValid = false;
					String error = "密码格式不正确";
					SpannableStringBuilder ssb = new SpannableStringBuilder(error);
					ssb.setSpan(this.errorSpan, 0, error.length(), 0);
					this.newPassword.setError(ssb);
				} else {
					newPasswordValid = true;
				}
			}

		} else if (v == this.confirmPassword) {
			if (!hasFocus) {
				String txt = this.confirmPassword.getText().toString().trim();
				String etxt = this.newPassword.getText().toString().trim();
				// A mismatch is tested before emptiness, so an empty confirmation gets the
				// mismatch message unless the new password is empty too.
				if (txt != null && !txt.equals(etxt)) {
					confirmPasswordValid = false;
					String error = "两次密码不一致";
					SpannableStringBuilder ssb = new SpannableStringBuilder(error);
					ssb.setSpan(this.errorSpan, 0, error.length(), 0);
					this.confirmPassword.setError(ssb);
				} else if (txt == null || "".equals(txt)) {
					confirmPasswordValid = false;
					String error = "请输入新密码";
					SpannableStringBuilder ssb = new SpannableStringBuilder(error);
					ssb.setSpan(this.errorSpan, 0, error.length(), 0);
					this.confirmPassword.setError(ssb);

				} else if (txt != null && txt.equals(etxt)) {
					confirmPasswordValid = true;
				}
			}

		} else if (v == this.emailView) {
			if (!hasFocus) {
				String txt = this.emailView.getText().toString().trim();
				// Email is optional: empty text passes.
				if (txt == null || "".equals(txt)) {
					emailValid = true;
				} else if (!isEmailValid(txt)) {
					emailValid = false;
					String error = "邮箱格式错误";
					SpannableStringBuilder ssb = new SpannableStringBuilder(
							error);
					ssb.setSpan(this.errorSpan, 0, error.length(), 0);
					this.emailView.setError(ssb);
				} else {
					emailValid = true;
				}
			}
		} else if (v == this.mobileView) {
			if (!hasFocus) {
				String txt = this.mobileView.getText().toString().trim();
				// Mobile is required: empty text fails.
				if (txt == null || "".equals(txt)) {
					mobileValid = false;
					String error = "不能为空";
					SpannableStringBuilder ssb = new SpannableStringBuilder(
							error);
					ssb.setSpan(this.errorSpan, 0, error.length(), 0);
					this.mobileView.setError(ssb);
				} else if (!isMobileValid(txt)) {
					mobileValid = false;
					String error = "格式错误";
					SpannableStringBuilder ssb = new SpannableStringBuilder(
							error);
					ssb.setSpan(this.errorSpan, 0, error.length(), 0);
					this.mobileView.setError(ssb);
				} else {
					mobileValid = true;
				}
			} else {
				// On gaining focus the field shows a warning that the number is tied to the login
				// account; its flag is left as it was.
				String error = "与客户端登录帐号关联，谨慎修改";
				SpannableStringBuilder ssb = new SpannableStringBuilder(error);
				ssb.setSpan(this.errorSpan, 0, error.length(), 0);
				this.mobileView.setError(ssb);
			}
		} else if (v == this.idCardView) {
			if (!hasFocus) {
				String txt = this.idCardView.getText().toString().trim();
				// The ID card is optional: empty text passes.
				if (txt == null || "".equals(txt)) {
					idCardValid = true;
				} else if (!isIdCardValid(txt)) {
					idCardValid = false;
					String error = "格式错误";
					SpannableStringBuilder ssb = new SpannableStringBuilder(
							error);
					ssb.setSpan(this.errorSpan, 0, error.length(), 0);
					this.idCardView.setError(ssb);
				} else {
					idCardValid = true;
				}
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to PersonSettingActivity and finishes this screen, consuming the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(ModifyPasswordActivity.this,
					PersonSettingActivity.class);
			startActivity(i);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
